package com.evletix.fsc.bpm.service;

import com.evletix.fsc.bpm.vo.BpmMainVo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.kie.server.api.model.admin.OrgEntities;

/**
 * 任务相关操作接口
 *
 */

public interface BpmTaskService{

    /**
     * 接收任务
     *
     * @param taskId 任务ID
     * @param userId 用户code
     * @return 任务ID
     */
    String acceptTask(Long taskId, String userId);

    /**
     * 委派任务
     *
     * @param taskId       任务Id
     * @param userId       用户 code
     * @param targetUserId 待委派用户code
     * @param comment      备注
     * @return 任务ID
     */
    String delegateTask(Long taskId, String userId, String targetUserId, String comment);

    /**
     * 流转任务
     *
     * @param taskId       任务ID
     * @param userId       用户code
     * @param targetUserId 待流转用户code
     * @return 任务ID
     */
    String forwardTask(Long taskId, String userId, String targetUserId);

    /**
     * 完成任务
     *
     * @param taskId    任务ID
     * @param userId    用户code
     * @param variables 变量
     * @param bpmMainVo 审核信息
     * @return 任务ID
     */
    String completeTask(Long taskId, String userId, Map<String, Object> variables, BpmMainVo bpmMainVo);

    /**
     * 释放任务
     *
     * @param taskId 任务ID
     * @param userId 用户code
     * @return 任务ID
     */
    String releaseTask(Long taskId, String userId);

    /**
     * 增加 待被处理人 信息
     * @param taskId  任务ID
     * @param add     ADD
     * @param sysUserVo 用户列表
     * @return 任务id
     */
    String addPotentialOwners(Long taskId, boolean add, OrgEntities sysUserVo );

    /**
     * 在不完成的情况下挂起任务，它不会完成流程。待处理任务以前被发布，流程如果没有被手动改变，仍处于暂停状态。当任务暂停时，只能由任务的潜在所有者开始。恢复任务，只需执行完成任务操作。
     *
     * @param taskId 任务ID
     * @param userId 用户code
     * @return 任务Id
     */
    String suspendTask(Long taskId, String userId);

    /**
     * 在不完成的情况下恢复任务，它不会完成流程。待处理任务以前被发布，流程如果没有被手动改变，仍处于暂停状态。当任务暂停时，只能由任务的潜在所有者开始。恢复任务，只需执行完成任务操作。
     *
     * @param taskId 任务ID
     * @param userId 用户code
     * @return 任务Id
     */
    String resumeTask(Long taskId, String userId);

    /**
     * 指定 任务ID 待领用人名单
     *
     * @param taskId 待领用ID
     * @param userId 用户code
     * @param ownerIds 待领用人名单
     * @return 成功信息
     */
    String nominateTask(Long taskId, String userId, List<String> ownerIds);

    /**
     * 通过 流程关键字查找第一次自动到达的任务节点并做处理
     * @param bpmMainVo 流程主数据
     * @return 变量
     */
    Map<String, Object> dispatch(BpmMainVo bpmMainVo);

    /**
     * 设置任务优先级
     *
     * @param taskId 任务ID
     * @param priority 优先级
     * @return 设置成功
     */
    String setTaskPriority(Long taskId, Integer priority);

    /**
     * 设置任务描述
     *
     * @param taskId 任务ID
     * @param desc 描述
     * @return 设置成功
     */
    String updateTaskDescription(Long taskId, String desc);

    /**
     * 流转合法性校验
     *
     * @param bpmMainVo 审核单主数据
     */
    void bpmTransferValidation(BpmMainVo bpmMainVo);

    /**
     * 设置任务过期时间
     *
     * @param taskId 任务ID
     * @param date 过期时间
     * @return 任务ID
     */
    String setTaskExpirationDate(Long taskId, Date date);
}
