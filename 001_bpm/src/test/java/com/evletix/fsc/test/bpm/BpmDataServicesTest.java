/*
 * Spring Boot tests of the BPM data-side services: interface logging, node configuration, message
 * records and the task and process queries of BpmQueryService. Rows from bpm-test-data.sql are
 * loaded before each test method. The shared queryService and JdbcTemplate fields let a test both
 * call a service and read or change tables directly. Many assertions rely on exact seed values,
 * such as process instance 101, tasks 1001 to 1004, users u1 to u3 and business ids B1 to B3.
 */
package com.evletix.fsc.test.bpm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evletix.fsc.bpm.exception.BpmException;
import com.evletix.fsc.bpm.po.BpmInterfaceLog;
import com.evletix.fsc.bpm.po.BpmMessageProcess;
import com.evletix.fsc.bpm.service.BpmLogService;
import com.evletix.fsc.bpm.service.BpmMessageProcessService;
import com.evletix.fsc.bpm.service.BpmNodeConfigService;
import com.evletix.fsc.bpm.service.BpmQueryService;
import com.evletix.fsc.bpm.vo.BpmMainVo;
import com.evletix.fsc.bpm.vo.BpmTaskReqVo;
import com.evletix.fsc.bpm.vo.BpmTaskResVo;
import com.evletix.fsc.bpm.vo.BpmTaskVo;
import com.evletix.fsc.bpm.vo.BpmTransferLogVo;
import com.evletix.fsc.core.model.Page;
import com.evletix.fsc.core.model.Pageable;
import com.evletix.sg.tpsgi.system.sysuser.vo.SysUserVo;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
@Sql("classpath:db/bpm-test-data.sql")
class BpmDataServicesTest {

    @Autowired
    private BpmQueryService queryService;

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void interfaceLogIsSavedInItsOwnTransactionFoundAndFlagged(@Autowired BpmLogService logService, @Autowired TransactionTemplate tx) {
        BpmInterfaceLog log = new BpmInterfaceLog();
        log.setInvokeMethod("startProcess");
        log.setParamJson("{\"businessId\":\"B1\"}");
        log.setProcessInstanceId(101L);
        log.setFlag("0");
        // The insert runs inside an outer transaction that is then marked rollback-only; finding
        // the log afterwards shows that insertBpmInterfaceLog commits in its own transaction.
        tx.executeWithoutResult(status -> {
            logService.insertBpmInterfaceLog(log, "0");
            status.setRollbackOnly();
        });
        BpmInterfaceLog query = new BpmInterfaceLog();
        query.setInvokeMethod("startProcess");
        query.setParamJson("{\"businessId\":\"B1\"}");
        query.setFlag("0");
        // The insert fills in the id of the log object, and the lookup by method, parameters and
        // flag must return exactly that id.
        assertThat(logService.findInterfaceLog(query)).extracting(BpmInterfaceLog::getId).containsExactly(log.getId());
        // After instance 101's bpm_main row is marked invalid, the active lookup must no longer
        // return the log, even though the plain lookup still would.
        jdbc.update("update bpm_main set valid_ind = false where process_instance_id = 101");
        assertThat(logService.findActiveInterfaceLog(query)).isEmpty();

        log.setFlag("1");
        log.setUpdaterCode("u9");
        // Setting -1 checks that the flag update writes only flag and updater, leaving
        // process_instance_id at 101 as the assertion below requires.
        log.setProcessInstanceId(-1L);
        logService.updateBpmInterfaceLogFlag(log);
        assertThat(jdbc.queryForMap("select flag, updater_code, process_instance_id from bpm_interface_log where id = ?", log.getId()))
                .containsEntry("flag", "1").containsEntry("updater_code", "u9").containsEntry("process_instance_id", 101L);
    }

    @Test
    void nodeConfigByNodeAndByTask(@Autowired BpmNodeConfigService nodeConfigService) {
        // The seed node config for claim/Review names its entry callback as a bean and method
        // pair.
        assertThat(nodeConfigService.findNodeConfigByProcessIdAndNodeCode("claim", "Review").getOnEntryMethod()).isEqualTo("entryBean.entry");
        // A lookup by task id reaches the config of task 1002's node, including its exit,
        // after-end and approve values.
        assertThat(nodeConfigService.findNodeConfigByTaskId(1002L)).extracting("onExitMethod", "afterEndMethod", "approveInd")
                .containsExactly("exitBean.exit", "endBean.end", "1");
        // An unknown node raises BpmException, and its message repeats both inputs.
        assertThatThrownBy(() -> nodeConfigService.findNodeConfigByProcessIdAndNodeCode("claim", "None")).isInstanceOf(BpmException.class)
                .hasMessage("***BPM-LOG***节点配置表中无对应节点存在！入参信息：processId=claim,nodeCode=None");
        // An unknown task id also fails instead of returning null.
        assertThatThrownBy(() -> nodeConfigService.findNodeConfigByTaskId(9999L)).isInstanceOf(BpmException.class);
    }

    @Test
    void messagesAreCreatedFoundAndUpdated(@Autowired BpmMessageProcessService messageService) {
        BpmMessageProcess message = new BpmMessageProcess().setTitle("t1").setMsgId(99);
        // createNewMessage records u1 as user, creator and updater, sets validInd to true and
        // fills the valid date.
        messageService.createNewMessage(message, "u1");
        BpmMessageProcess saved = messageService.findById(message.getMsgId()).orElseThrow();
        assertThat(saved).extracting("validInd", "userCode", "creatorCode", "updaterCode").containsExactly(true, "u1", "u1", "u1");
        assertThat(saved.getValidDate()).isNotNull();
        // A null id gives an empty Optional, not an error.
        assertThat(messageService.findById(null)).isEmpty();
        // The setters chain and return the message itself, so the edited entity is passed straight
        // to updateById, which stamps u2 as updater.
        messageService.updateById(saved.setTitle("t2"), "u2");
        assertThat(messageService.findById(saved.getMsgId()).orElseThrow()).extracting("title", "updaterCode").containsExactly("t2", "u2");
    }

    /**
     * Builds a task request from the three switches the list queries depend on: user, isTaskAssign
     * and includeSubTask.
     */
    private static BpmTaskReqVo request(String userCode, boolean assign, boolean subTasks) {
        BpmTaskReqVo request = new BpmTaskReqVo();
        request.setUserCode(userCode);
        request.setIsTaskAssign(assign);
        request.setIncludeSubTask(subTasks);
        return request;
    }

    @Test
    void taskListsFollowTheSwitchesAndAskTheClaimsService() {
        // u2's own list, narrowed by module 1 and inner reference CLM001, gives only task 1002
        // together with its history opinions, and a total of 1.
        BpmTaskReqVo mine = request("u2", false, false);
        mine.setModule("1");
        mine.setInnerRefNo("CLM001");
        Page<BpmTaskResVo> page = queryService.findTasksList(mine, new Pageable(0, 10));
        assertThat(page.getContent()).extracting(BpmTaskResVo::getTaskId, BpmTaskResVo::getHistoryOpinions)
                .containsExactly(org.assertj.core.groups.Tuple.tuple(1002L, "looks fine"));
        assertThat(page.getTotal()).isEqualTo(1);
        // For u1, includeSubTask true gives sub task 1003, while false gives nothing.
        assertThat(queryService.findTasksList(request("u1", false, true), new Pageable(0, 10)).getContent())
                .extracting(BpmTaskResVo::getTaskId).containsExactly(1003L);
        assertThat(queryService.findTasksList(request("u1", false, false), new Pageable(0, 10)).getContent()).isEmpty();
        // The overload without a Pageable returns a plain list; in assign mode with no user it
        // gives 1002 and 1003 with sub tasks, or only 1002 without them.
        assertThat(queryService.findTasksList(request(null, true, true))).extracting(BpmTaskResVo::getTaskId).containsExactly(1002L, 1003L);
        List<BpmTaskResVo> assigned = queryService.findTasksList(request(null, true, false));
        // The platform column holds the display name for the platform code, not the code itself.
        assertThat(assigned).extracting(BpmTaskResVo::getTaskId, BpmTaskResVo::getPlatformCode)
                .containsExactly(org.assertj.core.groups.Tuple.tuple(1002L, "中银银保通"));
        BpmTaskReqVo product = request(null, true, true);
        // A comma-separated product filter that matches none of the seed tasks empties the page.
        product.setProductCode("P02,P03");
        assertThat(queryService.findTasksList(product, new Pageable(0, 10)).getContent()).isEmpty();
    }

    @Test
    void databaseQueriesGiveTheRowsOfTheEngineAndTheFramework() {
        assertThat(queryService.findProcessInstanceById(101L).getContainerId()).isEqualTo("claim_1.0");
        // Status lookup by process and business id gives 1 for B1, 2 for B2 and the value -1 for
        // B3.
        assertThat(queryService.findProcessInstanceStatus("claim", "B1")).isEqualTo("1");
        assertThat(queryService.findProcessInstanceStatus("claim", "B2")).isEqualTo("2");
        assertThat(queryService.findProcessInstanceStatus("claim", "B3")).isEqualTo("-1");
        assertThat(queryService.findActiveBpmMain("claim", "CLM001-A")).extracting(BpmMainVo::getBusinessId).containsExactly("B1");
        // A blank inner reference gives null rather than an empty list.
        assertThat(queryService.findActiveBpmMain("claim", " ")).isNull();
        // A null process id with CLM002 gives an empty list.
        assertThat(queryService.findActiveBpmMainByCondition(null, "CLM002")).isEmpty();
        assertThat(queryService.findTaskById(1003L)).extracting("parentProcessInstanceId", "businessId").containsExactly(101L, "B1");
        // Only 1001 is returned as a compensation task; 1002 gives null.
        assertThat(queryService.findCompensationTaskById(1001L).getTaskName()).isEqualTo("Register");
        assertThat(queryService.findCompensationTaskById(1002L)).isNull();
        assertThat(queryService.findTaskListByProcessInstanceId(101L)).extracting(BpmTaskVo::getTaskId).containsExactly(1001L, 1002L);
        // The paged history of instance 101 holds only 1001, while the task list of the same
        // instance above holds 1001 and 1002.
        Page<BpmTaskResVo> history = queryService.findTaskHistory(101L, new Pageable(0, 5));
        assertThat(history.getContent()).extracting(BpmTaskResVo::getTaskId).containsExactly(1001L);
        assertThat(queryService.findTaskHistory("claim", "B2", new Pageable(0, 5)).getTotal()).isEqualTo(1);
        BpmTransferLogVo transfer = new BpmTransferLogVo();
        transfer.setTaskId(1002L);
        // The transfer filter combines task 1002 with a start time one hour back, which finds u3's
        // transfer; an empty filter has a total of zero.
        transfer.setsCreateTime(new Date(System.currentTimeMillis() - 3600_000));
        Page<BpmTransferLogVo> transfers = queryService.findTaskTransferHistory(transfer, new Pageable(0, 5));
        assertThat(transfers.getContent()).extracting(BpmTransferLogVo::getUserId).containsExactly("u3");
        assertThat(queryService.findTaskTransferHistory(new BpmTransferLogVo(), new Pageable(0, 5)).getTotal()).isZero();
        // Pageable(1, 1) is the second page of size one, so of the three CLM001-A tasks it holds
        // the second one, 1002.
        assertThat(queryService.findTastByInnerRefNo("CLM001-A", new Pageable(1, 1)).getContent()).extracting(BpmTaskResVo::getTaskId).containsExactly(1002L);
        assertThat(queryService.findTastByInnerRefNo("CLM001-A")).hasSize(3);
        BpmTaskReqVo refs = new BpmTaskReqVo();
        refs.setInnerRefNos(List.of("CLM001-A", "CLM002"));
        // The total counts all four matches across both references, even though a page holds only
        // 2.
        assertThat(queryService.findTastByInnerRefNos(refs, new Pageable(0, 2)).getTotal()).isEqualTo(4);
        refs.setTaskId(1002L);
        // With taskId 1002 set, the unpaged lookup gives only 1003; a request with no references
        // gives an empty list.
        assertThat(queryService.findTastByInnerRefNosNoPage(refs)).extracting(BpmTaskVo::getTaskId).containsExactly(1003L);
        assertThat(queryService.findTastByInnerRefNosNoPage(new BpmTaskReqVo())).isEmpty();
        assertThat(queryService.findInitiatorByProcessInstanceId(101L)).extracting(BpmTaskResVo::getHandlerCode).containsExactly("starter");
        BpmTaskVo condition = new BpmTaskVo();
        condition.setHandlerCode("u2");
        // A condition with only handlerCode u2 matches tasks 1002 and 1004.
        assertThat(queryService.findTaskListByCondition(condition)).extracting(BpmTaskVo::getTaskId).containsExactly(1002L, 1004L);
        assertThat(queryService.findTaskEventListByProcessInstanceId(101L)).extracting(BpmTaskVo::getStatus).containsExactly("COMPLETED", "CLAIMED");
        // All potential owners of 1003, users and group members, are u1 to u3, while the
        // owners-only paged query returns just u1.
        assertThat(queryService.findPotentialOwnerByTaskId(1003L)).extracting(SysUserVo::getUserCode).containsExactly("u1", "u2", "u3");
        Page<SysUserVo> owners = queryService.findPotentialOwnerOnlyByTaskId(1003L, new Pageable(0, 5));
        assertThat(owners.getContent()).extracting(SysUserVo::getUserCode).containsExactly("u1");
        // Of the two candidates, u3 holds the fewest tasks in the seed data.
        assertThat(queryService.findLeastTasksActor(List.of("u2", "u3"))).isEqualTo("u3");
        // Navigation works in both directions: 1001 leads to 1002 and back, through both the task
        // and the node instance logs.
        assertThat(queryService.findNextTaskId(1001L)).containsExactly(1002L);
        assertThat(queryService.findPreviousTaskId(1002L)).isEqualTo(1001L);
        assertThat(queryService.findNextTaskIdByNodeInstanceLog(1001L)).containsExactly(1002L);
        // Of the two given tasks, only 1004 is in the error flow.
        assertThat(queryService.findErrorFlowTaskList(List.of(1002L, 1004L))).containsExactly(1004L);
    }
}
