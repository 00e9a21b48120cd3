package com.evletix.fsc.bpm.service;

import com.evletix.fsc.bpm.vo.BpmMainVo;

import java.util.Map;

/**
 * 流程实例相关操作接口
 *
 */
public interface BpmProcessService{

    /**
     * 创建Kie容器
     *
     * @param containerId      kie容器Id
     * @param containerName    kie容器名称
     * @param releaseId        RELASE Id
     * @param serverTemplateId server template Id
     * @return kie容器名称
     */
    String createContainer(String containerId, String containerName, String releaseId, String serverTemplateId);

    /**
     * 删除 Kie 容器
     *
     * @param containerId kie容器Id
     * @return kie容器名称
     */
    String deleteContainer(String containerId);

    /**
     * 开启流程实例
     *
     * @param containerId 容器id
     * @param processId   流程定义id
     * @param variables   流程关联参数
     * @param bpmMainVo   审核主表
     * @return 流程实例名称
     */
    String startProcess(String containerId, String processId, Map<String, Object> variables, BpmMainVo bpmMainVo);

    /**
     * 开启流程实例
     *
     * @param processId 流程定义id
     * @param variables 流程关联参数
     * @param bpmMainVo 审核信息主工程
     * @return 流程实例名称
     */
    String startProcess(String processId, Map<String, Object> variables, BpmMainVo bpmMainVo);

    /**
     * 终止流程实例
     *
     * @param processInstanceId 流程实例Id
     * @param userId            用户code
     * @return 流程实例ID
     */
    String abortProcessInstance(Long processInstanceId, String userId);

    /**
     * 给容器发送信号 容器全名 容器ID
     *
     * @param processInstanceId 流程实例Id
     * @param signalName        信号名称
     * @param signalData        信号数据
     * @return 信号名称
     */
    String signalContainer(Long processInstanceId, String signalName, Object signalData);

    /**
     * 给容器发送信号 容器全名 容器ID
     *
     * @param containerId 容器id
     * @param signalName  信号名称
     * @param signalData  信号数据
     * @return 信号名称
     */
    String signalContainer(String containerId, String signalName, Object signalData);

    /**
     * 给容器发送信号 容器ID
     *
     * @param processInstanceId 流程实例Id
     * @param signalName        信号名称
     * @param signalData        信号数据
     * @return 信号名称
     */
    String signalProcessInstance(Long processInstanceId, String signalName, Object signalData);

    /**
     * 给容器发送信号
     *
     * @param containerId       容器id
     * @param processInstanceId 流程实例Id
     * @param signalName        信号名称
     * @param signalData        信号数据
     * @return 信号名称
     */
    String signalProcessInstance(String containerId, Long processInstanceId, String signalName, Object signalData);

    /**
     * 设置一个变量新的值 流程实例ID 流程实例ID
     *
     * @param processInstanceId 流程实例Id
     * @param variableName      变量名称
     * @param value             变量值
     * @return 变量名称
     */
    String setProcessVariable(Long processInstanceId, String variableName, Object value);

    /**
     * 设置一个变量新的值
     *
     * @param containerId       容器Id
     * @param processInstanceId 流程实例Id
     * @param variableName      变量名称
     * @param value             变量值
     * @return 变量名称
     */
    String setProcessVariable(String containerId, Long processInstanceId, String variableName, Object value);
}
