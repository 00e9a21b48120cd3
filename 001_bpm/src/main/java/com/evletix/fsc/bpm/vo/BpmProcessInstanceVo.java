/*
 * Lombok bean for a process instance: its id, process and container ids, integer status,
 * correlation key and initiator.
 */
package com.evletix.fsc.bpm.vo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 工作流引擎的流程实例
 */
@Getter
@Setter
public class BpmProcessInstanceVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long processInstanceId;
    private String processId;
    private String containerId;
    private Integer status;
    private String correlationKey;
    private String initiator;
}
