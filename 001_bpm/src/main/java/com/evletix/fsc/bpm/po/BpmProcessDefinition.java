package com.evletix.fsc.bpm.po;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程定义(bpm_process_definition)
 */
@Getter
@Setter
public class BpmProcessDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String processId;
    private String containerId;
    private String processName;
}
