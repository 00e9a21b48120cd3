package com.evletix.fsc.bpm.service;

import com.evletix.fsc.bpm.vo.BpmMainVo;
import com.evletix.fsc.bpm.vo.BpmProcessInstanceVo;
import com.evletix.fsc.bpm.vo.BpmTaskReqVo;
import com.evletix.fsc.bpm.vo.BpmTaskResVo;
import com.evletix.fsc.bpm.vo.BpmTaskVo;
import com.evletix.fsc.bpm.vo.BpmTransferLogVo;
import com.evletix.fsc.core.model.Page;
import com.evletix.fsc.core.model.Pageable;
import com.evletix.sg.tpsgi.system.sysuser.vo.SysUserVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.kie.server.api.model.instance.ProcessInstance;
import org.kie.server.api.model.instance.TaskSummary;

/**
 * 流程查询相关接口
 *
 */
public interface BpmQueryService{

    /**
     * 通过流程实例Id查找流程实例
     *
     * @param processInstanceId 流程实例Id
     * @return 流程实例
     */
    BpmProcessInstanceVo findProcessInstanceById(Long processInstanceId);

    /**
     * 通过 容器Id，流程Id查找流程图片路径
     *
     * @param containerId 容器ID
     * @param processId   流程Id
     * @return 流程图片路径
     */
    String getProcessImage(String containerId, String processId);

    /**
     * 通过流程实例ID创建流程图片路径
     *
     * @param processInstanceId 流程实例ID
     * @return 流程图片路径
     */
    String getProcessInstanceImage(Long processInstanceId);

    /**
     * 通过容器Id，流程实例ID创建流程图片路径
     *
     * @param containerId       容器Id
     * @param processInstanceId 流程实例ID
     * @return 流程图片路径
     */
    String getProcessInstanceImage(String containerId, Long processInstanceId);

    /**
     * 查找流程实例列表
     *
     * @param initiator 发起人
     * @param page      开始页码
     * @param pagesize  页面大小
     * @param sortOrder 排序
     * @param orderBy   排序列
     * @return 流程实例列表
     */
    List<ProcessInstance> findProcessInstances(String initiator, Integer page, Integer pagesize, String sortOrder, boolean orderBy);

    /**
     * 查询存在的流程
     *
     * @param businessId   业务ID
     * @param businessType 业务类型
     * @return 流程信息
     */
    List<BpmMainVo> findActiveBpmMain(String businessId, String businessType);

    /**
     * 查询存在的流程--根据打包编号
     *
     * @param businessId   业务ID
     * @param businessType 业务类型
     * @return 流程信息
     */
    List<BpmMainVo> findActiveBpmMainByCondition(String businessId, String businessType);

    /**
     * 根据业务ID查询流程状态
     *
     * @param businessType 业务类型
     * @param businessId   业务ID
     * @return 流程实例状态
     */
    String findProcessInstanceStatus(String businessType, String businessId);

    /**
     * 根据任务Id查找任务
     *
     * @param taskId 任务ID
     * @return 任务对象
     */
    BpmTaskVo findTaskById(Long taskId);

    /**
     * 根据任务Id查找补偿任务  扩展任务
     *
     * @param taskId 任务ID
     * @return 任务对象
     */
    BpmTaskVo findCompensationTaskById(Long taskId);

    /**
     * 查找待办列表
     *
     * @param userCode  用户code
     * @param page      页码
     * @param pagesize  页数
     * @param sortOrder 排序
     * @param orderBy   排序列
     * @return 任务列表
     */
    List<TaskSummary> findTasksOwned(String userCode, List<String> status, Integer page, Integer pagesize, String sortOrder, boolean orderBy);

    /**
     * 条件查询待办列表
     *
     * @param bpmTaskReqVo 查询代办参数
     * @return 任务列表
     */
    Page<BpmTaskResVo> findTasksList(BpmTaskReqVo bpmTaskReqVo, Pageable pageable);

    /**
     * 条件查询待办列表(不分页)
     *
     * @param bpmTaskReqVo 查询代办参数
     * @return 任务列表
     */
    List<BpmTaskResVo> findTasksList(BpmTaskReqVo bpmTaskReqVo);

    /**
     * 查询流程实例下全部待办列表
     *
     * @param processInstanceId 流程实例ID
     * @return 任务列表
     */
    List<BpmTaskVo> findTaskListByProcessInstanceId(Long processInstanceId);

    /**
     * 查找流程实例下指定状态的待办列表
     *
     * @param processInstanceId 流程实例ID
     * @param status            流程实例下指定状态
     * @param page              页码
     * @param pagesize          页数
     * @param sortOrder         排序
     * @param orderBy           排序列
     * @return 任务列表
     */
    List<TaskSummary> findTasksByStatusByProcessInstanceId(Long processInstanceId, List<String> status, Integer page, Integer pagesize, String sortOrder, boolean orderBy);

    /**
     * 查找错误流程任务
     *
     * @param taskIds 待办任务主键列表
     * @return 任务列表
     */
    List<Long> findErrorFlowTaskList(List<Long> taskIds);

    /**
     * 查找所有任务中最少任务的actor
     *
     * @param actorIds actor列表
     * @return actor名称
     */
    String findLeastTasksActor(List<String> actorIds);

    /**
     * 通过任务Id查找下一节点任务Id
     *
     * @param taskId 任务ID
     * @return 下一节点任务ID
     */
    List<Long> findNextTaskIdByNodeInstanceLog(Long taskId);

    /**
     * 通过流程实例ID和当前节点查找下一节点任务Id
     *
     * @param taskId 流程实例ID
     * @return 任务ID
     */
    List<Long> findNextTaskId(Long taskId);

    /**
     * 通过任务Id查找上一节点Id
     *
     * @param taskId 任务ID
     * @return 上一节点任务ID
     */
    Long findPreviousTaskId(Long taskId);

    /**
     * 通过taskId查询待领用人名单
     *
     * @param taskId 任务ID
     * @return 类别单信息列表
     */
    List<SysUserVo> findPotentialOwnerByTaskId(Long taskId);

    /**
     * 通过taskId查询待领用人名单
     *
     * @param taskId 任务ID
     * @return 类别单信息列表
     */
    Page<SysUserVo> findPotentialOwnerOnlyByTaskId(Long taskId, Pageable pageable);

    /**
     * 通过taskId查询任务历史记录
     *
     * @param taskId 任务ID
     * @return 任务信息列表
     */
    Page<BpmTaskResVo> findTaskHistory(Long taskId, Pageable pageable);

    /**
     * 通过业务ID和业务类型查询任务历史记录
     *
     * @param businessId   业务ID（如：投保单号）
     * @param businessType 业务类型（系统之间固定字段 如：渠道需要专线和格式规范定义）
     * @return 任务信息列表
     */
    Page<BpmTaskResVo> findTaskHistory(String businessId, String businessType, Pageable pageable);

    /**
     * 根据 status 和 processInstanceId 查询普通任务列表
     *
     * @param bpmTaskVo 任务所需条件
     * @return 普通任务列表
     */
    List<BpmTaskVo> findTaskListByCondition(BpmTaskVo bpmTaskVo);

    /**
     * 根据实例ID查询任务事件列表
     *
     * @param processInstanceId 流程实例ID
     * @return 任务事件列表
     */
    List<BpmTaskVo> findTaskEventListByProcessInstanceId(Long processInstanceId);

    /**
     * 根据 TaskId 查询流转日志
     *
     * @param bpmTransferLogVo 流转日志
     * @param pageable         分页条件
     * @return 流转日志分页
     */
    Page<BpmTransferLogVo> findTaskTransferHistory(BpmTransferLogVo bpmTransferLogVo, Pageable pageable);

    /**
     * 根据 innerRefNo 查询 补偿任务有效实例
     *
     * @param innerRefNo innerRefNo流水号
     * @param pageable   分页参数
     * @return 任务列表
     */
    Page<BpmTaskResVo> findTastByInnerRefNo(String innerRefNo, Pageable pageable);

    /**
     * 根据 innerRefNo 查询 补偿任务有效实例
     *
     * @param innerRefNo innerRefNo流水号
     * @return 任务列表
     */
    List<BpmTaskResVo> findTastByInnerRefNo(@Param("innerRefNo") String innerRefNo);

    /**
     * 根据 innerRefNo 批量 查询 补偿任务有效实例
     *
     * @param bpmTaskReqVo 查询代办参数
     * @param pageable     页码参数
     * @return 任务分页对象
     */
    Page<BpmTaskResVo> findTastByInnerRefNos(BpmTaskReqVo bpmTaskReqVo, Pageable pageable);

    /**
     * 根据 流程实例Id 批量 查询 发起人
     *
     * @param processInstanceId 流程实例Id
     * @return 任务列表
     */
    List<BpmTaskResVo> findInitiatorByProcessInstanceId(Long processInstanceId);

    /**
     * 批量 根据innerRefNos 查询
     *
     * @param bpmTaskReqVo 查询参数
     * @return 任务列表
     */
    List<BpmTaskVo> findTastByInnerRefNosNoPage(BpmTaskReqVo bpmTaskReqVo);
}
