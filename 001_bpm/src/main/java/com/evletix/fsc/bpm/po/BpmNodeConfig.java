/*
 * Row type keyed by process and node code, naming methods for entry, exit and after-end handling
 * plus an approval indicator.
 */
package com.evletix.fsc.bpm.po;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程节点配置(bpm_node_config)
 */
@Getter
@Setter
public class BpmNodeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String processId;
    private String nodeCode;
    private String onEntryMethod;
    private String onExitMethod;
    private String afterEndMethod;
    private String approveInd;
}
