/*
 * Task row returned to callers, with BpmTask's identifying, status, handler and business fields
 * but no parent instance. It adds a platform code and a history-opinions string.
 */
package com.evletix.fsc.bpm.vo;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 任务查询返回结果
 */
@Getter
@Setter
public class BpmTaskResVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private String taskName;
    private String status;
    private String processId;
    private String containerId;
    private Long processInstanceId;
    private String handlerCode;
    private String businessId;
    private String innerRefNo;
    private String processDesc;
    private String nodeCode;
    private String platformCode;
    private String historyOpinions;
    private Date createTime;
}
