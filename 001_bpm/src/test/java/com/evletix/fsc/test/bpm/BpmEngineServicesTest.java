/*
 * Spring Boot tests of the engine-facing BPM services (process, task, query and reflect services)
 * and of the aspect around a demo business service, with rows loaded from bpm-test-data.sql. Each
 * operation returns a JSON string; in these tests resCode 0000 marks success and 1000 marks
 * failure. The helpers read task status from the engine's audit table and the newest interface log
 * flag, which is 1 after a logged success and 0 after a logged failure. claim builds the BpmMainVo
 * that every test starts from.
 */
package com.evletix.fsc.test.bpm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evletix.fsc.bpm.exception.BpmException;
import com.evletix.fsc.bpm.service.BpmProcessService;
import com.evletix.fsc.bpm.service.BpmQueryService;
import com.evletix.fsc.bpm.service.BpmReflectService;
import com.evletix.fsc.bpm.service.BpmTaskService;
import com.evletix.fsc.bpm.vo.BpmMainVo;
import com.evletix.fsc.bpm.vo.BpmNodeVariableVo;
import com.evletix.fsc.bpm.vo.BpmTaskReqVo;
import com.evletix.fsc.bpm.vo.BpmTaskResVo;
import com.evletix.fsc.core.model.Pageable;
import com.evletix.sg.tpsgi.demo.ClaimBpmServiceImpl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.kie.server.api.model.admin.OrgEntities;
import org.kie.server.api.model.instance.ProcessInstance;
import org.kie.server.api.model.instance.TaskSummary;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.jdbc.Sql;

@SpringBootTest
@Sql("classpath:db/bpm-test-data.sql")
class BpmEngineServicesTest {

    @Autowired
    private BpmProcessService processService;

    @Autowired
    private BpmTaskService taskService;

    @Autowired
    private JdbcTemplate jdbc;

    private static String code(String result) {
        // Pulls resCode out of the JSON string that the service operations return.
        return JSON.parseObject(result).getString("resCode");
    }

    private String status(long taskId) {
        // Reads a task's status directly from the engine's audit table, so the effect is checked
        // apart from the service's own reply.
        return jdbc.queryForObject("select status from audittaskimpl where taskid = ?", String.class, taskId);
    }

    private String lastLogFlag(String method) {
        // Ordering by descending id with limit 1 picks the newest log row for the method.
        return jdbc.queryForObject("select flag from bpm_interface_log where invoke_method = ? order by id desc limit 1", String.class, method);
    }

    /**
     * Minimal claim request: process claim, inner reference CLM009, user u1 and an empty dispatch
     * object; each test sets the business id and may change other fields.
     */
    private static BpmMainVo claim(String businessId) {
        BpmMainVo vo = new BpmMainVo();
        vo.setProcessId("claim");
        vo.setBusinessId(businessId);
        vo.setInnerRefNo("CLM009");
        vo.setUserCode("u1");
        vo.setDispatchVo(new JSONObject());
        return vo;
    }

    @Test
    void processOperationsCallTheEngineAndWriteTheirLogs() {
        // Creating c2 succeeds and logs flag 1; creating it a second time fails with 1000 and logs
        // flag 0.
        processService.createContainer("c2", "com.evletix", "claims", "1.0");
        assertThat(lastLogFlag("createContainer")).isEqualTo("1");
        assertThat(code(processService.createContainer("c2", "com.evletix", "claims", "1.0"))).isEqualTo("1000");
        assertThat(lastLogFlag("createContainer")).isEqualTo("0");
        // Deleting succeeds once; deleting the same container again fails.
        assertThat(code(processService.deleteContainer("c2"))).isEqualTo("0000");
        assertThat(code(processService.deleteContainer("c2"))).isEqualTo("1000");

        BpmMainVo vo = claim("B9");
        vo.setNodeCode("Start");
        BpmNodeVariableVo register = new BpmNodeVariableVo();
        register.setProcessId("claim");
        register.setNodeCode("Register");
        register.setDispatchRuleCode("R1");
        // The branch entry for Register gives the start the dispatch rule code for that node.
        vo.getMultiBranchMap().put("Register", register);
        Map<String, Object> params = new HashMap<>();
        // startProcess fills the caller's params map with actors and userId taken from the
        // starting user; its result holds the new instance id 104 and the start log.
        JSONObject started = JSON.parseObject(processService.startProcess("claim_1.0", "claim", params, vo));
        assertThat(started.getString("resCode")).isEqualTo("0000");
        assertThat(started.getLong("processInstanceId")).isEqualTo(104L);
        assertThat(started.getJSONObject("startLog").getString("flag")).isEqualTo("1");
        assertThat(params).containsEntry("actors", "u1").containsEntry("userId", "u1");
        // The engine records u1 as the user identity of the new instance.
        assertThat(jdbc.queryForObject("select user_identity from processinstancelog where processinstanceid = 104", String.class)).isEqualTo("u1");
        // Starting again for business id B9 returns the existing instance 104 and adds no second
        // bpm_main row.
        assertThat(JSON.parseObject(processService.startProcess("claim_1.0", "claim", new HashMap<>(), claim("B9"))).getLong("processInstanceId"))
                .isEqualTo(104L);
        assertThat(jdbc.queryForObject("select count(*) from bpm_main where business_id = 'B9'", Long.class)).isEqualTo(1);

        assertThat(code(processService.signalContainer(104L, "go", Map.of("a", 1)))).isEqualTo("0000");
        // Signalling the unknown container none, and setting a variable on instance 999, both fail
        // with 1000.
        assertThat(code(processService.signalContainer("none", "go", null))).isEqualTo("1000");
        assertThat(code(processService.signalProcessInstance(104L, "go", "x"))).isEqualTo("0000");
        assertThat(code(processService.setProcessVariable(104L, "amount", 5))).isEqualTo("0000");
        assertThat(code(processService.setProcessVariable("claim_1.0", 999L, "amount", 5))).isEqualTo("1000");
        // Aborting with id 1005 leaves task 1005 Exited; repeating the call is answered with a
        // different message, which is checked by its fragment.
        assertThat(code(processService.abortProcessInstance(1005L, "u1"))).isEqualTo("0000");
        assertThat(status(1005)).isEqualTo("Exited");
        assertThat(JSON.parseObject(processService.abortProcessInstance(1005L, "u1")).getString("resMsg")).contains("不再调用api");
        // After the abort, signalling 104 through the container overload fails, and the failure is
        // logged with flag 0.
        assertThat(code(processService.signalProcessInstance("claim_1.0", 104L, "go", "x"))).isEqualTo("1000");
        assertThat(lastLogFlag("signalProcessInstance")).isEqualTo("0");
    }

    @Test
    void startedProcessGivesItsPlatformAndProductCodeToTheTaskLists(@Autowired BpmQueryService queryService) {
        BpmMainVo vo = claim("B4");
        vo.setPlatformCode("ETPPC");
        vo.setProductCode("P1");
        // The platform and product codes given at start are stored so that the task lists can show
        // and filter by them.
        assertThat(code(processService.startProcess("claim_1.0", "claim", new HashMap<>(), vo))).isEqualTo("0000");
        BpmTaskReqVo mine = new BpmTaskReqVo();
        mine.setUserCode("u1");
        // The list shows the display name for platform ETPPC, not the code itself.
        assertThat(queryService.findTasksList(mine)).extracting(BpmTaskResVo::getTaskId, BpmTaskResVo::getPlatformCode)
                .containsExactly(org.assertj.core.groups.Tuple.tuple(1005L, "e太平PC端"));
        // Product P1 matches the new task 1005, while P2 filters it out.
        mine.setProductCode("P1");
        assertThat(queryService.findTasksList(mine, new Pageable(0, 10)).getContent()).extracting(BpmTaskResVo::getTaskId).containsExactly(1005L);
        mine.setProductCode("P2");
        assertThat(queryService.findTasksList(mine, new Pageable(0, 10)).getContent()).isEmpty();
        // When platform_code is null, the list falls back to the Core System label.
        jdbc.update("update bpm_main set platform_code = null where business_id = 'B4'");
        BpmTaskReqVo again = new BpmTaskReqVo();
        again.setUserCode("u1");
        assertThat(queryService.findTasksList(again)).extracting(BpmTaskResVo::getPlatformCode).containsExactly("Core System");
    }

    @Test
    void taskOperationsChangeTheTaskInTheEngine() {
        // Accepting moves 1002 to InProgress; accepting it again is answered with a different
        // message, and accepting 1004 fails.
        assertThat(code(taskService.acceptTask(1002L, "u2"))).isEqualTo("0000");
        assertThat(status(1002)).isEqualTo("InProgress");
        assertThat(JSON.parseObject(taskService.acceptTask(1002L, "u2")).getString("resMsg")).contains("不再调用api");
        assertThat(code(taskService.acceptTask(1004L, "u2"))).isEqualTo("1000");
        // A suspend and resume round trip brings 1002 back to InProgress.
        assertThat(code(taskService.suspendTask(1002L, "u2"))).isEqualTo("0000");
        assertThat(status(1002)).isEqualTo("Suspended");
        assertThat(code(taskService.resumeTask(1002L, "u2"))).isEqualTo("0000");
        assertThat(status(1002)).isEqualTo("InProgress");
        assertThat(code(taskService.releaseTask(1002L, "u2"))).isEqualTo("0000");
        // Delegation makes u3 the actual owner and writes a transfer log row for u3.
        assertThat(code(taskService.delegateTask(1002L, "u2", "u3", null))).isEqualTo("0000");
        assertThat(jdbc.queryForObject("select actualowner from audittaskimpl where taskid = 1002", String.class)).isEqualTo("u3");
        assertThat(jdbc.queryForMap("select user_id, pre_handler_code from bpm_transfer_log where task_id = 1002 order by id desc limit 1"))
                .containsEntry("user_id", "u3");
        // Forwarding 1003 from u1 to u2 leaves u2 as its only potential owner.
        assertThat(code(taskService.forwardTask(1003L, "u1", "u2"))).isEqualTo("0000");
        assertThat(jdbc.queryForList("select entity_id from peopleassignments_potowners where task_id = 1003", String.class)).containsExactly("u2");
        OrgEntities owners = OrgEntities.builder().users(List.of("u1")).groups(List.of("grpB")).build();
        // Adding user u1 and group grpB raises the owner rows to three.
        assertThat(code(taskService.addPotentialOwners(1003L, false, owners))).isEqualTo("0000");
        assertThat(jdbc.queryForList("select entity_id from peopleassignments_potowners where task_id = 1003", String.class)).hasSize(3);
        // Nominating 1003 by admin fails in this setup.
        assertThat(code(taskService.nominateTask(1003L, "admin", List.of("u1")))).isEqualTo("1000");
        assertThat(code(taskService.setTaskPriority(1003L, 5))).isEqualTo("0000");
        assertThat(code(taskService.updateTaskDescription(1003L, "urgent"))).isEqualTo("0000");
        assertThat(code(taskService.setTaskExpirationDate(1003L, new Date()))).isEqualTo("0000");
        // The unknown task 9999 fails with 1000.
        assertThat(code(taskService.setTaskPriority(9999L, 5))).isEqualTo("1000");

        assertThat(code(taskService.acceptTask(1003L, "u2"))).isEqualTo("0000");
        BpmMainVo vo = claim("B1");
        vo.setTransFlag("1");
        vo.setNodeCode("Review");
        // Validation with transFlag 1 at node Review sets the next node codes on the request, here
        // two nodes joined by a comma.
        taskService.bpmTransferValidation(vo);
        assertThat(vo.getNextNodeCode()).isEqualTo("Register,End");
        // Completing moves 1003 to Completed; a second completion is answered with a different
        // message.
        JSONObject completed = JSON.parseObject(taskService.completeTask(1003L, "u2", new HashMap<>(), vo));
        assertThat(completed.getString("resCode")).isEqualTo("0000");
        assertThat(status(1003)).isEqualTo("Completed");
        assertThat(JSON.parseObject(taskService.completeTask(1003L, "u2", new HashMap<>(), claim("B1"))).getString("resMsg")).contains("不再调用api");
    }

    @Test
    void transferValidationAndDispatchFollowTheDispatchSignal() {
        BpmMainVo single = claim("B1");
        single.setNodeCode("Start");
        BpmNodeVariableVo signal = new BpmNodeVariableVo();
        signal.setNodeCode("Register");
        signal.setActors("u9");
        single.setDispatchSignal(signal);
        // A single BpmNodeVariableVo signal sets nextNodeCode to its node, and the actors u9 in
        // the passed params are replaced by u1.
        Map<String, Object> params = taskService.dispatch(single);
        assertThat(single.getNextNodeCode()).isEqualTo("Register");
        assertThat(((BpmNodeVariableVo) params.get("dispatchSignal")).getActors()).isEqualTo("u1");

        BpmMainVo multiInstance = claim("B1");
        multiInstance.setNodeCode("Start");
        Map<String, BpmNodeVariableVo> first = new HashMap<>();
        Map<String, BpmNodeVariableVo> second = new HashMap<>();
        // A list of maps as the signal is filled in place, here with R1 for Register in the second
        // map, and is passed on unchanged in the params.
        multiInstance.setDispatchSignal(List.of(first, second));
        params = taskService.dispatch(multiInstance);
        assertThat(second.get("Register").getDispatchRuleCode()).isEqualTo("R1");
        assertThat(params.get("dispatchSignal")).isEqualTo(List.of(first, second));

        BpmMainVo noRule = claim("B1");
        noRule.setNodeCode("Review");
        // Review without a transFlag fails validation, and the message names transFlag=null.
        assertThatThrownBy(() -> taskService.bpmTransferValidation(noRule)).isInstanceOf(BpmException.class).hasMessageContaining("transFlag=null");
        BpmMainVo noDispatch = claim("B1");
        noDispatch.setProcessId("other");
        noDispatch.getMultiBranchMap().put("X", signal);
        // signal is the same object already placed in the branch map, so setting its process and
        // node after the put still takes effect.
        signal.setProcessId("other");
        signal.setNodeCode("X");
        // Process other with branch X gives no dispatch, so dispatch raises BpmException.
        assertThatThrownBy(() -> taskService.dispatch(noDispatch)).isInstanceOf(BpmException.class);
    }

    @Test
    void queriesThroughTheEngine(@Autowired BpmQueryService queryService) {
        // The process image is SVG text that names the process; an unknown instance or container
        // gives null.
        assertThat(queryService.getProcessImage("claim_1.0", "claim")).contains("<svg").contains("claim");
        assertThat(queryService.getProcessInstanceImage(101L)).contains("101");
        assertThat(queryService.getProcessInstanceImage(999L)).isNull();
        assertThat(queryService.getProcessImage("none", "claim")).isNull();
        // Pages of size 2 sorted by instance id: page 0 holds 101 and 102, page 1 holds 103.
        assertThat(queryService.findProcessInstances("claim_1.0", 0, 2, "processInstanceId", true)).extracting(ProcessInstance::getId).containsExactly(101L, 102L);
        assertThat(queryService.findProcessInstances("claim_1.0", 1, 2, "processInstanceId", true)).extracting(ProcessInstance::getId).containsExactly(103L);
        assertThat(queryService.findTasksOwned("u2", null, 0, 10, "id", true)).extracting(TaskSummary::getId).containsExactly(1002L, 1004L);
        // A status list narrows u2's owned tasks to those in status Error.
        assertThat(queryService.findTasksOwned("u2", List.of("Error"), 0, 10, "id", true)).extracting(TaskSummary::getId).containsExactly(1004L);
        assertThat(queryService.findTasksByStatusByProcessInstanceId(101L, List.of("Completed"), 0, 10, "id", true))
                .extracting(TaskSummary::getName).containsExactly("Register");
    }

    @Test
    void bpmAspectRunsTheProcessAroundTheBusinessService(@Autowired ClaimBpmServiceImpl claims) {
        // Creates the claim container that the aspect-driven start uses.
        processService.createContainer("claim", "com.evletix", "claims", "1.0");
        BpmMainVo start = claim("B8");
        // With auto-accept, the started task 1005 is InProgress at once, and its id is written
        // back into the request.
        start.setAutoAcceptFlag(true);
        claims.bpmStartClaim("u1", start);
        assertThat(start.getTaskId()).isEqualTo(1005L);
        assertThat(status(1005)).isEqualTo("InProgress");
        claims.bpmEntryTask(1005L, "u1", "B8");
        claims.bpmProcessTask(1005L, "u1", claim(null));
        assertThat(status(1005)).isEqualTo("Completed");
        // CALLBACKS records the hooks in order: exit and after-end for Start, entry for task 1005,
        // then exit and after-end for Register.
        assertThat(ClaimBpmServiceImpl.CALLBACKS).containsSubsequence("checkOut:Start", "afterEnd:Start", "entry:1005", "checkOut:Register", "afterEnd:Register");

        BpmMainVo signal = claim("B1");
        signal.setTransFlag("1");
        claims.bpmSignalProcess(1002L, "dispatchSignal", signal);
        claims.setTaskExpirationDate(1002L, new Date());
        claims.bpmAbortProcess(1002L, "u2");
        assertThat(status(1002)).isEqualTo("Exited");

        // Task id 0 raises BpmException, and 1003 is refused with a message about its state.
        assertThatThrownBy(() -> claims.bpmProcessTask(0L, "u1", claim(null))).isInstanceOf(BpmException.class);
        assertThatThrownBy(() -> claims.bpmProcessTask(1003L, "u1", claim(null))).hasMessageContaining("待处理状态");
        BpmMainVo denied = claim("B7");
        // The descriptions deny and failEnd steer the demo service into two different failures,
        // each checked by its message; the failed start of B6 stays logged with flag 0.
        denied.setDesc("deny");
        assertThatThrownBy(() -> claims.bpmStartClaim("u1", denied)).hasMessageContaining("业务校验不通过");
        BpmMainVo failing = claim("B6");
        failing.setDesc("failEnd");
        assertThatThrownBy(() -> claims.bpmStartClaim("u1", failing)).hasMessageContaining("回调业务系统更新文档接口异常");
        assertThat(jdbc.queryForObject("select flag from bpm_interface_log where invoke_method = 'startProcess' and param_json like '%B6%'", String.class))
                .isEqualTo("0");
    }

    @Test
    void afterNotificationEndStartsTheRegistrationProcess(@Autowired BpmReflectService reflectService) {
        BpmMainVo vo = claim("B5");
        vo.setTransFlag("1");
        vo.getMultiBranchMap().put("End", new BpmNodeVariableVo());
        // Without a registration container, afterNotificationEnd fails; once the container exists,
        // it starts exactly one registration process.
        assertThatThrownBy(() -> reflectService.afterNotificationEnd(vo)).isInstanceOf(RuntimeException.class).hasMessageContaining("启动流程失败");
        processService.createContainer("registration", "com.evletix", "registration", "1.0");
        reflectService.afterNotificationEnd(vo);
        assertThat(jdbc.queryForObject("select count(*) from processinstancelog where processid = 'registration'", Long.class)).isEqualTo(1);
    }
}
