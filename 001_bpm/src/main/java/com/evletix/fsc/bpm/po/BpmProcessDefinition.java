/*
 * Serializable type that declares no fields beyond its serial version id.
 */
package com.evletix.fsc.bpm.po;

import java.io.Serializable;

/**
 * 流程定义(bpm_process_definition)
 */
public class BpmProcessDefinition implements Serializable {

    private static final long serialVersionUID = 1L;
}
