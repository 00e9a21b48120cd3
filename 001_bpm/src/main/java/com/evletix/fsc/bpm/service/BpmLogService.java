package com.evletix.fsc.bpm.service;

import com.evletix.fsc.bpm.po.BpmInterfaceLog;

import java.util.List;

/**
 * Bpm日志服务
 *
 */
public interface BpmLogService{

    /**
     * 新增 接口日志--接收接口表接收接口
     *
     * @param bpmInterfaceLog 接口日志POJO
     * @param userCode        用户code
     */
    void insertBpmInterfaceLog(BpmInterfaceLog bpmInterfaceLog, String userCode);

    /**
     * 更新 接口日志--撤销 flag
     *
     * @param bpmInterfaceLog 接口日志POJO
     */
    void updateBpmInterfaceLogFlag(BpmInterfaceLog bpmInterfaceLog);

    /**
     * 接口日志--查询表里符合参数的接口
     *
     * @param bpmInterfaceLog 接口日志POJO
     * @return 接口日志POJO
     */
    List<BpmInterfaceLog> findInterfaceLog(BpmInterfaceLog bpmInterfaceLog);

    /**
     * 查询需要执行前台请求的接口记录
     *
     * @param bpmInterfaceLog 接口日志POJO
     * @return 接口日志列表
     */
    List<BpmInterfaceLog> findActiveInterfaceLog(BpmInterfaceLog bpmInterfaceLog);
}
