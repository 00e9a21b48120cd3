/*
 * Transfer form of the node configuration row, without its id: process and node code, entry, exit
 * and after-end method names, and the approval indicator.
 */
package com.evletix.fsc.bpm.vo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程节点配置
 */
@Getter
@Setter
public class BpmNodeConfigVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String processId;
    private String nodeCode;
    private String onEntryMethod;
    private String onExitMethod;
    private String afterEndMethod;
    private String approveInd;
}
