package com.evletix.fsc.bpm.dao;

import com.evletix.fsc.bpm.po.BpmNodeConfig;
import com.evletix.fsc.mybatis.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * 描述: BpmNodeConfigDao
 *
 */
@Mapper
public interface BpmNodeConfigDao extends BaseDao<BpmNodeConfig, Integer> {
    /**
     * 根据节点配置
     * @param processId
     * @param nodeCode
     * @return
     */
    List<BpmNodeConfig> findNodeConfigByProcessIdAndNodeCode(String processId, String nodeCode);

    /**
     * 根据节点配置
     * @param taskId
     * @return
     */
    List<BpmNodeConfig> findNodeConfigByTaskId(Long taskId);

    /**
     * 查询流程节点配置
     * @return
     */
    List<BpmNodeConfig> findLists();

}
