/*
 * Row type mapping a process node plus a factor code and value to the next process, the next node
 * and a dispatch rule code.
 */
package com.evletix.fsc.bpm.po;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 流转因子配置(bpm_transfer_factory)
 */
@Getter
@Setter
public class BpmTransferFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String processId;
    private String nodeCode;
    private String factorCode;
    private String factorValue;
    private String nextProcessId;
    private String nextNodeCode;
    private String dispatchRuleCode;
}
