/*
 * Serializable type that declares no fields beyond its serial version id.
 */
package com.evletix.sg.tpsgi.system.rule.po;

import java.io.Serializable;

/**
 * 调用方系统的规则配置
 */
public class DroolsRuleConfig implements Serializable {

    private static final long serialVersionUID = 1L;
}
