/*
 * Serializable type that declares no fields beyond its serial version id.
 */
package com.evletix.fsc.bpm.po;

import java.io.Serializable;

/**
 * 节点分配配置(bpm_assign_config)
 */
public class BpmAssignConfig implements Serializable {

    private static final long serialVersionUID = 1L;
}
