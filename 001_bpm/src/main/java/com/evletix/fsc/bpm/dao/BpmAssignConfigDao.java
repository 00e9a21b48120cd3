/*
 * MyBatis mapper for assignment config records. It adds query-by-example counting, deleting,
 * listing, paging and updating to the BaseDao operations, plus two single-value lookups keyed by
 * node code.
 */
package com.evletix.fsc.bpm.dao;

import com.evletix.fsc.bpm.po.BpmAssignConfig;
import com.evletix.fsc.bpm.po.BpmAssignConfigExample;
import com.evletix.fsc.core.dao.BaseDao;
import com.evletix.fsc.core.model.Page;
import com.evletix.fsc.core.model.Pageable;

import java.io.Serializable;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 描述: BpmAssignConfigDao
 *
 */
@Mapper
public interface BpmAssignConfigDao extends BaseDao<BpmAssignConfig, Serializable> {
    long countByExample(BpmAssignConfigExample example);

    int deleteByExample(BpmAssignConfigExample example);

    List<BpmAssignConfig> findByExample(BpmAssignConfigExample example);

    Page<BpmAssignConfig> findByExample(BpmAssignConfigExample example, Pageable pageable);

    int updateByExample(@Param("record") BpmAssignConfig record, @Param("example") BpmAssignConfigExample example);

    int findResultByPk(@Param("innerProductCode") String innerProductCode, @Param("processId") String processId, @Param("nodeCode") String nodeCode);

    /**
     * MyBatis returns null for this single String result when no row matches.
     */
    String findLastAssignUserCode(@Param("processInstanceId") Long processInstanceId, @Param("nodeCode") String nodeCode);
}
