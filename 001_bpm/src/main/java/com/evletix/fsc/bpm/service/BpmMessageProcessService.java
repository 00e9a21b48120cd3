package com.evletix.fsc.bpm.service;

import com.evletix.fsc.bpm.po.BpmMessageProcess;

import java.util.Optional;

/**
 * bpm事务事项业务处理
 *
 */

public interface BpmMessageProcessService {

    /**
     * 创建流程消息
     * @param bpmMessageProcess 新建BPM_部分新增消息
     * @param creatorCode 用户名
     */
    void createNewMessage(BpmMessageProcess bpmMessageProcess, String creatorCode);

    /**
     * 查询
     * @param msgId ID主键
     * @return 查询BPM_部分新增消息
     */
    Optional<BpmMessageProcess> findById(Integer msgId);

    /**
     * 跟新
     * @param bpmMessageProcess 跟新BPM_部分新增消息
     * @param updaterCode 用户名
     */
    void updateById(BpmMessageProcess bpmMessageProcess, String updaterCode);
}
