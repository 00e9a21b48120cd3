/*
 * Row type with Lombok accessors recording one workflow call. It holds the invoked method, its
 * JSON parameters, and the process, container, instance and task involved. It also has a user, a
 * flag, a remark, and audit user and time columns.
 */
package com.evletix.fsc.bpm.po;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 工作流接口调用日志(bpm_interface_log)
 */
@Getter
@Setter
public class BpmInterfaceLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String invokeMethod;
    private String paramJson;
    private String processId;
    private String containerId;
    private Long processInstanceId;
    private Long taskId;
    private String userCode;
    private String flag;
    private String remark;
    private String creatorCode;
    private Date createTime;
    private String updaterCode;
    private Date updateTime;
}
