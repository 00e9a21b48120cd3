/*
 * Runs rules from the notification_1.0.0 container through DroolsService and checks the RuleResult
 * it returns. The tests cover the changed fact, the globals collected in the result map, batch
 * runs over several facts, which rule group fires, and the failure answer for an unknown
 * container.
 */
package com.evletix.fsc.test.drools;

import static org.assertj.core.api.Assertions.assertThat;

import com.evletix.fsc.drools.model.Notification;
import com.evletix.fsc.drools.model.RuleResult;
import com.evletix.fsc.drools.service.DroolsService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class DroolsServiceTest {

    @Autowired
    private DroolsService droolsService;

    private static Notification notification(String businessClass, double sumPremium) {
        Notification notification = new Notification();
        notification.setBusinessClass(businessClass);
        notification.setSumPremium(sumPremium);
        return notification;
    }

    @Test
    void executeRuleReturnsTheChangedObjectAndGlobals() {
        // The second argument picks the rule group: "level" here and "audit" further down. The
        // MOTOR fact with a sum premium of 20000 is the input.
        RuleResult result = droolsService.executeRule("notification_1.0.0", "level", "ksession", notification("MOTOR", 20000d));
        assertThat(result.getResponseType()).isEqualTo(RuleResult.SUCCESS);
        assertThat(((Notification) result.getInsertObject()).getLevel()).isEqualTo("HIGH");
        // Globals come back by name: resultMap maps the business class to its level, and
        // resultList holds the class.
        assertThat(result.getResultMap()).containsEntry("resultMap", Map.of("MOTOR", "HIGH")).containsEntry("resultList", List.of("MOTOR"));
    }

    @Test
    void executeRulesBatchReturnsEveryObjectAndOnlyTheFocusedGroupFires() {
        RuleResult result = droolsService.executeRulesBatch("notification_1.0.0", "level", "ksession",
                List.of(notification("A", 20000d), notification("B", 10d)));
        assertThat(result.getInsertList()).extracting("businessClass", "level").containsExactly(
                org.assertj.core.groups.Tuple.tuple("A", "HIGH"), org.assertj.core.groups.Tuple.tuple("B", "LOW"));
        // Both facts get a level (20000 gives HIGH, 10 gives LOW), but only A appears in the
        // resultMap global.
        assertThat(result.getResultMap().get("resultMap")).isEqualTo(Map.of("A", "HIGH"));
        // An empty batch still succeeds and returns an empty insert list rather than null.
        RuleResult empty = droolsService.executeRulesBatch("notification_1.0.0", "level", "ksession", List.of());
        assertThat(empty.getResponseType()).isEqualTo(RuleResult.SUCCESS);
        assertThat(empty.getInsertList()).isEmpty();

        // With the "audit" group, the level rules do not fire, so level stays null, and the global
        // records "audited" against the class.
        RuleResult audited = droolsService.executeRule("notification_1.0.0", "audit", "ksession", notification("C", 1d));
        assertThat(((Notification) audited.getInsertObject()).getLevel()).isNull();
        assertThat(audited.getResultMap()).containsEntry("resultMap", Map.of("audited", "C"));
    }

    @Test
    void failureAnswerGivesTypeAndMessageWithoutObject() {
        // For an unknown container, the type is FAILURE, the message is the server's reason, and
        // no fact is returned.
        RuleResult result = droolsService.executeRule("unknown_1.0.0", "level", "ksession", notification("A", 1d));
        assertThat(result.getResponseType()).isEqualTo("FAILURE");
        assertThat(result.getResponseMsg()).isEqualTo("Container unknown_1.0.0 is not instantiated.");
        assertThat(result.getInsertObject()).isNull();
        // A failed batch leaves the insert list null, which differs from the empty list of a
        // successful empty batch.
        assertThat(droolsService.executeRulesBatch("unknown_1.0.0", "level", "k", List.of(notification("A", 1d))).getInsertList()).isNull();
    }
}
