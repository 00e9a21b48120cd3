package com.evletix.sg.tpsgi.system.rule.po;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 调用方系统的规则配置
 */
@Getter
@Setter
public class DroolsRuleConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ruleCode;
    private String artifactId;
    private String ksession;
    private String agendaGroup;
}
