package com.evletix.fsc.bpm.service;

import com.evletix.fsc.bpm.vo.BpmNodeConfigVo;

/**
 * 节点配置服务
 *
 */

public interface BpmNodeConfigService{
    /**
     * 通过流程ID和节点CODE查找节点配置
     *
     * @param processId 流程ID
     * @param nodeCode  节点工号
     * @return 节点配置
     */
    BpmNodeConfigVo findNodeConfigByProcessIdAndNodeCode(String processId, String nodeCode);

    /**
     * 通过任务ID查找节点配置
     *
     * @param taskId 任务ID
     * @return 节点配置
     */
    BpmNodeConfigVo findNodeConfigByTaskId(Long taskId);
}
