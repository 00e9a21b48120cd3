/*
 * MyBatis mapper with Integer keys for message-process records, adding query-by-example operations
 * to the generic BaseDao.
 */
package com.evletix.fsc.bpm.dao;

import com.evletix.fsc.bpm.po.BpmMessageProcess;
import com.evletix.fsc.bpm.po.BpmMessageProcessExample;
import com.evletix.fsc.core.model.Page;
import com.evletix.fsc.core.model.Pageable;
import com.evletix.fsc.mybatis.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 描述: BpmMessageProcessDao
 *
 */
@Mapper
public interface BpmMessageProcessDao extends BaseDao<BpmMessageProcess, Integer> {
    long countByExample(BpmMessageProcessExample example);

    int deleteByExample(BpmMessageProcessExample example);

    List<BpmMessageProcess> findByExample(BpmMessageProcessExample example);

    /**
     * Takes the same example criteria as the list form, with a Pageable that selects one page of
     * results.
     */
    Page<BpmMessageProcess> findByExample(BpmMessageProcessExample example, Pageable pageable);

    /**
     * The named parameters let the SQL bind record fields under the example's criteria; the int is
     * the count of affected rows.
     */
    int updateByExample(@Param("record") BpmMessageProcess record, @Param("example") BpmMessageProcessExample example);
}
