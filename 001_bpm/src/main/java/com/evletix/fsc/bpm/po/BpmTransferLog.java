/*
 * Row type recording a task handover: the task and instance, a user id, the previous handler code,
 * and who created the entry and when.
 */
package com.evletix.fsc.bpm.po;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 任务转办/委托日志(bpm_transfer_log)
 */
@Getter
@Setter
public class BpmTransferLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Long taskId;
    private Long processInstanceId;
    private String userId;
    private String preHandlerCode;
    private String creatorCode;
    private Date createTime;
}
