/*
 * Generic mapper contract for one table. It covers single and batch lookup by key, insert, update
 * and delete by key, entity condition or column map, and counts and list queries with an optional
 * Sort or paging. The @Param names record, condition, sort and pageable are the names the mapper
 * statements must use to refer to each argument.
 */
package com.evletix.fsc.core.dao;

import com.evletix.fsc.core.model.Page;
import com.evletix.fsc.core.model.Pageable;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.data.domain.Sort;

/**
 * <p>表的标准操作接口，由mapper xml提供对应的语句</p>
 *
 * @param <T>  实体类型
 * @param <PK> 主键类型
 */
public interface BaseDao<T, PK extends Serializable> {

    T findById(PK id);

    List<T> findByIds(Collection<PK> ids);

    void save(T record);

    void saveList(List<T> records);

    /**
     * 按条件对象更新，mapper中参数名为record和condition
     */
    void update(@Param("record") T record, @Param("condition") T condition);

    void updateById(T record);

    /**
     * 按条件Map更新，mapper中参数名为record和condition
     */
    void updateByMap(@Param("record") T record, @Param("condition") Map<String, Object> condition);

    void deleteById(PK id);

    void deleteByIds(List<PK> ids);

    void deleteByMap(Map<String, Object> condition);

    Long count(T condition);

    Long countByMap(Map<String, Object> condition);

    List<T> findAll();

    List<T> findAll(Sort sort);

    /**
     * Pageable supplies a zero-based page number and a size, and its offset is pageNumber times
     * pageSize; for example, page 2 of size 20 starts at row 40.
     */
    Page<T> findAll(Pageable pageable);

    List<T> findList(@Param("condition") T condition);

    List<T> findList(@Param("condition") T condition, @Param("sort") Sort sort);

    Page<T> findList(@Param("condition") T condition, @Param("pageable") Pageable pageable);

    List<T> findListByMap(@Param("condition") Map<String, Object> condition);

    List<T> findListByMap(@Param("condition") Map<String, Object> condition, @Param("sort") Sort sort);

    Page<T> findListByMap(@Param("condition") Map<String, Object> condition, @Param("pageable") Pageable pageable);
}
