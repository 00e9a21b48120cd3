/*
 * Contract for running one agenda group of a KIE session in a container, against either a single
 * inserted object or a list. Either way the result comes back as a RuleResult.
 */
package com.evletix.fsc.drools.service;

import com.evletix.fsc.drools.model.RuleResult;

import java.util.List;

public interface DroolsService {

    <T> RuleResult<T> executeRule(String artifactId, String agendaGroup, String ksession, T insertObject);

    <T> RuleResult executeRulesBatch(String artifactId, String agendaGroup, String ksession, List<T> list);

}
