package com.evletix.fsc.mybatis.plus;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.core.toolkit.sql.SqlInjectionUtils;
import com.baomidou.mybatisplus.extension.plugins.pagination.PageDTO;
import com.evletix.fsc.core.model.Page;
import com.evletix.fsc.core.model.Pageable;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.exceptions.TooManyResultsException;
import org.springframework.data.domain.Sort;

/**
 * <pre>
 * BaseDaoPlus，mybatis-plus封装
 * </pre>
 *
 */
public interface BaseDaoPlus<T> extends BaseMapper<T>, TpPlusDao {

    /**
     * Upper bound for saveInBatches; each partition of at most this many entities becomes one
     * saveList call.
     */
    Integer MAX_BATCH_SIZE = 1000;

    /**
     * 根据 ID 查询
     *
     * @param id 主键ID
     */
    default T findById(Serializable id) {
        return selectById(id);
    }

    /**
     * 查询（根据ID 批量查询）
     *
     * @param idList 主键ID列表(不能为 null 以及 empty)
     */
    default List<T> findByIds(Collection<? extends Serializable> idList) {
        return selectBatchIds(idList);
    }

    /**
     * 插入一条记录
     *
     * @param entity 实体对象
     */
    default void save(T entity) {
        insert(entity);
    }

    /**
     * 插入多条记录
     *
     * @param entities 实体对象列表
     */
    void saveList(List<T> entities);


    /**
     * 批量插入
     *
     * @param entities  实体对象
     * @param batchSize 批量大小 1<= size <= 1000
     */
    default void saveInBatches(List<T> entities, int batchSize) {
        // Checked before partitioning so a bad size fails before any insert. Example: 2500
        // entities with batchSize 1000 give partitions of 1000, 1000 and 500, so saveList runs
        // three times. An empty list runs it zero times.
        if (batchSize < 1 || batchSize > MAX_BATCH_SIZE) {
            throw new IllegalArgumentException("The batchSize must >= 1 and <= " + MAX_BATCH_SIZE);
        }
        // 分批次插入
        List<List<T>> partitions = Lists.partition(entities, batchSize);
        // Guava partitions are views over the caller's list, so that list must not be changed
        // while the batches are being saved.
        for (List<T> entityPartition : partitions) {
            saveList(entityPartition);
        }
    }

    /**
     * <p>
     * 根据 whereEntity 条件，更新记录
     * </p>
     *
     * @param updateEntity 实体对象 (set 条件值,不能为 null)
     * @param whereEntity  实体对象 (where 条件，可以为 null)
     */
    default void update(@Param("record") T updateEntity, @Param("condition") T whereEntity) {
        update(updateEntity, new UpdateWrapper<>(whereEntity));
    }

    /**
     * <p>
     * 根据 whereCondition 条件，更新记录
     * </p>
     *
     * @param updateEntity 实体对象 (set 条件值,不能为 null)
     * @param whereCondition  Map对象 (where 条件)
     */
    default void updateByMap(@Param("record") T updateEntity, @Param("condition") Map<String, Object> whereCondition) {
        // Every map entry becomes an equality condition. Under allEq's default, a null value
        // becomes IS NULL.
        UpdateWrapper<T> updateWrapper = Wrappers.<T>update().allEq(whereCondition);
        update(updateEntity, updateWrapper);
    }

    /**
     * 根据ID 批量删除
     *
     * @param idList 主键ID列表(不能为 null 以及 empty)
     */
    default void deleteByIds(List<? extends Serializable> idList) {
        deleteBatchIds(idList);
    }

    /**
     * 查询列表
     *
     * @param t 指定实体
     * @return List<T> 返回查询的结果
     */
    default List<T> findList(T t) {
        return selectList(Wrappers.query(t));
    }

    /**
     * 按实体条件排序查询列表
     * @param t 指定实体
     * @param sort 排序
     * @return List<T> 返回查询的结果
     */
    default List<T> findList(T t,Sort sort) {
        QueryWrapper<T> queryWrapper = Wrappers.query(t);
        // The sort must not be null here, because iterating a null Sort throws
        // NullPointerException.
        for (Sort.Order order :sort){
            String property = order.getProperty();
            // The property is put into ORDER BY as raw column text, not as a bind parameter, so it
            // is checked first. One rejected property aborts the whole query.
            if (SqlInjectionUtils.check(property)) {
                throw new IllegalArgumentException("Invalid sort property: " + property);
            }
            queryWrapper=queryWrapper.orderBy(true,order.isAscending(),property);
        }
        return selectList(queryWrapper);
    }

    /**
     * 按实体条件分页查询
     * @param t 指定实体
     * @param pageable 分页参数
     * @return Page<T> 返回查询的结果
     */
    default Page<T> findList(T t,Pageable pageable) {
        QueryWrapper<T> queryWrapper = Wrappers.query(t);
        queryWrapper=this.toQueryWrapper(queryWrapper,pageable);
        PageDTO<T> pageDTO=this.transformTo(pageable);
        pageDTO=selectPage(pageDTO,queryWrapper);
        List<T> list=pageDTO.getRecords();
        // The result keeps the caller's zero-based page number and page size. The total comes from
        // the count query that transformTo enables.
        Pageable page = new Pageable(pageable.getPageNumber(), pageable.getPageSize(), true, pageable.getSort());
        return new Page<>(list,page,pageDTO.getTotal());
    }

    /**
     * 查询列表
     *
     * @param columnMap 表字段 map 对象
     * @return List<T> 返回查询的结果
     */
    default List<T> findListByMap(Map<String, Object> columnMap) {
        return selectByMap(columnMap);
    }

    /**
     * 查询列表
     *
     * @param columnMap 表字段 map 对象
     * @param sort 排序
     * @return List<T> 返回查询的结果
     */
    default List<T> findListByMap(Map<String, Object> columnMap,Sort sort) {
        QueryWrapper<T> queryWrapper = Wrappers.query();
        queryWrapper=queryWrapper.allEq(columnMap);
        if(sort!=null){
            for (Sort.Order order :sort){
                String property = order.getProperty();
                // The same check as in findList(T, Sort). Here a null sort just means no ordering.
                if (SqlInjectionUtils.check(property)) {
                    throw new IllegalArgumentException("Invalid sort property: " + property);
                }
                queryWrapper=queryWrapper.orderBy(true,order.isAscending(),property);
            }
        }
        return selectList(queryWrapper);
    }

    /**
     * 分页查询
     *
     * @param columnMap 表字段 map 对象
     * @param pageable 分页参数
     * @return Page<T> 返回查询的结果
     */
    default Page<T> findListByMap(Map<String, Object> columnMap,Pageable pageable) {
        QueryWrapper<T> queryWrapper = Wrappers.query();
        queryWrapper=queryWrapper.allEq(columnMap);
        queryWrapper=this.toQueryWrapper(queryWrapper,pageable);
        PageDTO<T> pageDTO=this.transformTo(pageable);
        pageDTO=selectPage(pageDTO,queryWrapper);
        List<T> list=pageDTO.getRecords();
        Pageable page = new Pageable(pageable.getPageNumber(), pageable.getPageSize(), true, pageable.getSort());
        return new Page<>(list,page,pageDTO.getTotal());
    }

    /**
     * 根据实体条件，查询总记录数
     *
     * @param entity 实体对象
     * @return 返回查询的对象数目
     */
    default Long count(T entity) {
        return selectCount(Wrappers.query(entity));
    }
    /**普通count
     * @param columnMap 表字段 map 对象
     * @return 返回查询的数目
     */
    default Long countByMap(Map<String, Object> columnMap) {
        return selectCount(Wrappers.<T>query().allEq(columnMap));
    }



    /**
     * 辅助函数：将Pageable转化为PageDTO
     *
     * @param pageable  pageable分页参数
     * @return 返回PageDTO
     */
    default PageDTO<T> transformTo(Pageable pageable){
        PageDTO<T> pageDTO=new PageDTO<>();
        // Both count optimizations are off, so the count query keeps the original SQL and its
        // joins. Search count is on so getTotal is filled for the returned Page.
        pageDTO.setOptimizeCountSql(false);
        pageDTO.setOptimizeJoinOfCountSql(false);
        pageDTO.setSearchCount(true);
        // The +1 turns the zero-based page number into the one-based current page PageDTO expects.
        // Example: page 0 becomes current 1, and page 2 becomes current 3.
        pageDTO.setCurrent(pageable.getPageNumber()+1);
        pageDTO.setSize(pageable.getPageSize());
        return pageDTO;
    }
    /**辅助函数：拼接QueryWrapper，加入pageable中的排序条件
     * queryWrapper：一个QueryWrapper的不为空的对象
     * pageable：分页参数，取其中的Sort对象
     * @return 返回加入排序后的QueryWrapper
     */
    default <T> QueryWrapper<T> toQueryWrapper(QueryWrapper<T> queryWrapper, Pageable pageable) {
        QueryWrapper<T> qw=queryWrapper;
        Sort sort=pageable.getSort();
        if(sort!=null){
            for (Sort.Order order :sort){
                String property = order.getProperty();
                if (SqlInjectionUtils.check(property)) {
                    throw new IllegalArgumentException("Invalid sort property: " + property);
                }
                qw=qw.orderBy(true,order.isAscending(),property);
            }
        }
        return qw;
    }

    /**
     * 根据 entity 条件，查询一条记录
     * <p/>查询一条记录，例如 qw.last("limit 1") 限制取一条记录, 注意：多条数据会报异常
     *
     * @param queryWrapper 实体对象
     */
    default T selectOne(Wrapper<T> queryWrapper) {
        return this.selectOne(queryWrapper, true);
    }

    default T selectOne(Wrapper<T> queryWrapper, boolean throwEx) {
        // At most two rows are fetched. That is enough to tell one match from several without
        // loading them all. The count query supplies the total shown in the exception message.
        com.baomidou.mybatisplus.extension.plugins.pagination.Page<T> page = this.selectPage(PageDTO.of(0L, 2L, true), queryWrapper);
        List<T> list = page.getRecords();
        int size = list.size();
        if (size == 1) {
            return list.get(0);
        } else if (size > 1) {
            if (throwEx) {
                throw new TooManyResultsException("Expected one result (or null) to be returned by selectOne(), but found :" + page.getTotal());
            } else {
                // With throwEx false, the first fetched row is returned. Which row that is depends
                // on the wrapper's ordering.
                return list.get(0);
            }
        } else {
            // No match gives null, never an exception.
            return null;
        }
    }
}
