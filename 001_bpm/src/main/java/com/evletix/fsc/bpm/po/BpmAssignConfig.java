package com.evletix.fsc.bpm.po;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 节点分配配置(bpm_assign_config)
 */
@Getter
@Setter
public class BpmAssignConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String innerProductCode;
    private String processId;
    private String nodeCode;
}
