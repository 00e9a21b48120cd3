/*
 * Lombok bean for one engine task. It holds the task's id, name, status, handler and node, and the
 * process, container, instance and parent instance it belongs to. It also carries the related
 * business identifiers and the creation time.
 */
package com.evletix.fsc.bpm.po;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 工作流引擎的任务
 */
@Getter
@Setter
public class BpmTask implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private String taskName;
    private String status;
    private String processId;
    private String containerId;
    private Long processInstanceId;
    private Long parentProcessInstanceId;
    private String handlerCode;
    private String businessId;
    private String innerRefNo;
    private String processDesc;
    private String nodeCode;
    private Date createTime;
}
