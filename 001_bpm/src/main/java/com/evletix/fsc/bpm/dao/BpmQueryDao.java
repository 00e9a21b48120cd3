package com.evletix.fsc.bpm.dao;

import com.evletix.fsc.bpm.po.BpmTask;
import com.evletix.fsc.bpm.vo.BpmMainVo;
import com.evletix.fsc.bpm.vo.BpmProcessInstanceVo;
import com.evletix.fsc.bpm.vo.BpmTaskReqVo;
import com.evletix.fsc.bpm.vo.BpmTaskResVo;
import com.evletix.fsc.bpm.vo.BpmTaskVo;
import com.evletix.fsc.bpm.vo.BpmTransferLogVo;
import com.evletix.fsc.core.model.Page;
import com.evletix.fsc.core.model.Pageable;
import com.evletix.sg.tpsgi.system.rule.po.DroolsRuleConfig;
import com.evletix.sg.tpsgi.system.sysuser.vo.SysUserVo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 描述: BpmQueryDao
 *
 */
@Mapper
public interface BpmQueryDao {

    /**
     * 查询历史意见
     * @param processInstanceIds workItemIds
     * @return List
     */
    List findHistoryOpinions(@Param("list") List<Long> processInstanceIds);

    /**
     * 分页查询待办列表
     * @param map
     * @param pageable
     * @return
     */
    Page<BpmTaskVo> findTasksList(Map<String, Object> map, Pageable pageable);

    /**
     * 查询待办列表
     * @param map
     * @return
     */
    List<BpmTaskVo> findTasksList(Map<String, Object> map);

    /**
     * 查询待办历史
     * @param processInstanceId
     * @param pageable
     * @return
     */
    Page<BpmTaskResVo> findTaskHistory(@Param("processInstanceId") Long processInstanceId, Pageable pageable);


    /**
     * 查询待办事宜列表
     *
     * @param processInstanceId 流程实例命名
     * @return 待办事宜列表
     */
    List<BpmTask> findTaskListByProcessInstanceId(Long processInstanceId);

    /**
     * 查询业务待办
     * @param workItemId
     * @return
     */
    List<BpmTask> findTaskById(Long workItemId);

    /**
     * 查询需要补偿的任务事件ID
     * @param workItemId
     * @return
     */
    List<BpmTask> findCompensationTaskById(Long workItemId);

    /**
     * 查询错误节点重新流转的任务ID
     * @param workItemIds
     * @return
     */
    List<Long> findErrorFlowTaskList(List<Long> workItemIds);

    /**
     * 获取提交人
     * @param groupIds
     * @return
     */
    String findLeastTasksActor(List<String> groupIds);


    /**
     * 查询原dasDroolsRuleConfig
     * @param ruleTaskId
     * @return
     */
    DroolsRuleConfig findDroolsRuleConfigByRuleCode(@Param("droolsRuleCode") String ruleTaskId);

    /**
     * 查询dasDroolsRuleConfig
     * @param artifactId artifactId
     * @param ksession ksession
     * @param agendaGroup agendaGroup
     * @return
     */
    List<DroolsRuleConfig> findDroolsRuleConfig(@Param("artifactId") String artifactId, @Param("ksession") String ksession,@Param("agendaGroup") String agendaGroup);


    /**
     * 根据当前任务获取当前任务对应的LogId
     * @param workItemId
     * @return
     */
    Map<String,Object> findNodeInstanceLogByTaskId(Long workItemId);

    /**
     * 查询下一步任务lOG
     * @param nodeName
     * @param processInstanceId
     * @return
     */
    List<Map<String,Object>> findNextNodeInstanceLog(@Param("connection") String nodeName, @Param("processInstanceId") Long processInstanceId);

    /**
     * 查询下一步任务lOG
     * @param params
     * @return
     */
    Map<String,Object> findOutflowNodeInstanceLog(Map<String,Object> params);

    /**
     * findNextTaskIdByNodeInstanceLog
     * @param processInstanceId processInstanceId
     * @param thisWorkItemId thisWorkItemId
     * @return
     */
    Long findNextTaskIdByNodeInstanceLog(@Param("processInstanceId") Long processInstanceId, @Param("workItemId") Long thisWorkItemId);

    /**
     * 查询当前任务下一步任务ID
     * @param workItemId
     * @return
     */
    List<Long> findNextTaskId(Long workItemId);

    /**
     * 查询当前流程实例
     * @param processInstanceId
     * @return
     */
    BpmProcessInstanceVo findProcessInstanceById(Long processInstanceId);

    /**
     * 查询流程主信息
     * @param processId ProcessId
     * @param innerRefNo InnerRefNo
     * @return List<BpmMainVo>
     */
    List<BpmMainVo> findActiveBpmMain(@Param("processId") String processId,@Param("innerRefNo") String innerRefNo);
    /**
     * 条件查询流程实例
     * @param processId ProcessId
     * @param innerRefNo InnerRefNo
     * @return List<BpmMainVo>
     */
    List<BpmMainVo> findActiveBpmMainByCondition(@Param("processId") String processId,@Param("innerRefNo") String innerRefNo);

    /**
     * 查询下一步潜在处理人
     * @param taskId taskId
     * @return List<SysUserVo>
     */
    List<SysUserVo> findPotentialOwnerByTaskId(Long taskId);

    /**
     * 查询当前流程实例
     * @param processId ProcessId
     * @param businessId BusinessId
     * @return BpmProcessInstanceVo
     */
    BpmProcessInstanceVo findProcessInstanceByProcessIdAndBusinessId(@Param("processId") String processId,@Param("businessId") String businessId);


    /**
     * 查询上一个任务
     * @param nodeInstanceId
     * @return
     */
    Long findPreviousTaskId(Long nodeInstanceId);

    /**
     * findUserCodeByKeys
     * @param keys
     * @return
     */
    List<String> findUserCodeByKeys(@Param("keys") List<String> keys);

    /**
     * findPotentialOwnerOnlyByTaskId
     * @param taskId
     * @param pageable
     * @return
     */
    Page<SysUserVo> findPotentialOwnerOnlyByTaskId(Long taskId, Pageable pageable);

    /**
     * 查询待办任务
     */
    List<BpmTask> findTaskListByCondition(BpmTaskVo taskVo);

    /**
     * 查询待办任务事件
     * @param processInstanceId processInstanceId
     * @return
     */
    List<BpmTask> findTaskEventListByProcessInstanceId(Long processInstanceId);

    /**
     * 查询该业务下已处理的审核人
     * @param innerRefNo innerRefNo
     * @return List<String>
     */
    List<String> findApproverListByInnerRefNo(String innerRefNo);


    /**
     * 根据流程ID查询业务号
     * @param processInstanceId
     * @return
     */
    String findInnerRefNoByProcessInstanceId(Long processInstanceId);

    /**
     * 分页查询待办移交历史
     * @param model
     * @param pageable
     * @return
     */
    Page<BpmTransferLogVo> findTaskTransferHistory(BpmTransferLogVo model, Pageable pageable);

    /**
     * 根据业务号分页查询待办事宜列表
     * @param innerRefNo innerRefNo
     * @param pageable Pageable
     * @return Page<BpmTask>
     */
    Page<BpmTask> findTastByInnerRefNo(@Param("innerRefNo") String innerRefNo, Pageable pageable);

    /**
     * 根据业务号查询待办事宜列表
     * @param innerRefNo innerRefNo
     * @return List<BpmTask>
     */
    List<BpmTask> findTastByInnerRefNo(@Param("innerRefNo") String innerRefNo);

    /**
     * 根据业务号，状态分页查询
     * @param bpmTaskReqVo bpmTaskReqVo
     * @param pageable Pageable
     * @return Page<BpmTask>
     */
    Page<BpmTask> findTastByInnerRefNos(BpmTaskReqVo bpmTaskReqVo, Pageable pageable);

    /**
     * 查询提交人
     * @param processInstanceId processInstanceId
     * @return
     */
    List<BpmTask> findInitiatorByProcessInstanceId(Long processInstanceId);

    /**
     * 条件动态查询
     * @param bpmTaskReqVo
     * @return List<BpmTaskVo>
     */
    List<BpmTaskVo> findTastByInnerRefNosNoPage(BpmTaskReqVo bpmTaskReqVo);
}
