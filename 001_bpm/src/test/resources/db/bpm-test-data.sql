delete from processinstancelog; delete from audittaskimpl; delete from peopleassignments_potowners; delete from nodeinstancelog;
delete from taskevent; delete from sys_user; delete from bpm_main; delete from bpm_node_config; delete from bpm_transfer_log;
delete from bpm_interface_log; delete from bpm_message_process; delete from bpm_transfer_factory;
insert into processinstancelog (processinstanceid, processid, externalid, correlationkey, parentprocessinstanceid, status, user_identity) values
 (101, 'claim', 'claim_1.0', 'B1', -1, 1, 'starter'), (102, 'sub', 'claim_1.0', 'B1:sub', 101, 1, 'starter'),
 (103, 'claim', 'claim_1.0', 'B2', -1, 2, 'starter');
insert into audittaskimpl (taskid, name, status, processid, processinstanceid, deploymentid, actualowner, workitemid, createdon) values
 (1001, 'Register', 'Completed', 'claim', 101, 'claim_1.0', 'u1', 5001, now()), (1002, 'Review', 'Reserved', 'claim', 101, 'claim_1.0', 'u2', 5002, now()),
 (1003, 'Check', 'Ready', 'sub', 102, 'claim_1.0', null, 5003, now()), (1004, 'Review', 'Error', 'claim', 103, 'claim_1.0', 'u2', 5004, now());
insert into peopleassignments_potowners values (1002, 'u2'), (1003, 'u1'), (1003, 'grpA');
insert into sys_user values ('u1', 'User One', null), ('u2', 'User Two', 'grpA'), ('u3', 'User Three', 'grpA');
insert into nodeinstancelog (processinstanceid, nodeinstanceid, nodename, nodetype, connection, type, workitemid) values
 (101, '1', 'Register', 'HumanTaskNode', 'c1', 1, 5001), (101, '2', 'Gate', 'Split', 'c1', 0, null),
 (101, '2', 'Gate', 'Split', 'c2', 1, null), (101, '3', 'Review', 'HumanTaskNode', 'c2', 0, 5002);
insert into taskevent (taskid, processinstanceid, type, userid, message, logtime) values
 (1001, 101, 'COMPLETED', 'u1', 'looks fine', now() - interval '1 hour'), (1002, 101, 'CLAIMED', 'u2', null, now());
insert into bpm_main (business_id, inner_ref_no, product_code, platform_code, process_id, container_id, process_instance_id, process_desc, valid_ind) values
 ('B1', 'CLM001-A', 'P01', 'EBOC', 'claim', 'claim_1.0', 101, 'claim B1', true), ('B2', 'CLM002', 'P02', 'XX', 'claim', 'claim_1.0', 103, 'claim B2', true);
insert into bpm_node_config (process_id, node_code, on_entry_method, on_exit_method, after_end_method, approve_ind) values
 ('claim', 'Review', 'entryBean.entry', 'exitBean.exit', 'endBean.end', '1');
insert into bpm_transfer_log (task_id, process_instance_id, user_id, pre_handler_code, creator_code, create_time) values
 (1002, 101, 'u2', 'u1', 'admin', now() - interval '2 day'), (1002, 101, 'u3', 'u2', 'admin', now());
insert into bpm_interface_log (invoke_method, task_id, process_instance_id, flag) values ('completeTask', 1001, 101, '0');
-- the first task of the next process instance the KIE stand-in starts (it has no process logic)
insert into audittaskimpl (taskid, name, status, processid, processinstanceid, deploymentid, actualowner, workitemid, createdon) values
 (1005, 'Register', 'Ready', 'claim', 104, 'claim_1.0', null, 5005, now());
insert into peopleassignments_potowners values (1005, 'u1');
insert into bpm_node_config (process_id, node_code, on_entry_method, on_exit_method, after_end_method, approve_ind) values
 ('claim', 'Start', null, 'claimBpmService.checkOut', 'claimBpmService.afterEnd', '0'),
 ('claim', 'Register', 'claimBpmService.entry', 'claimBpmService.checkOut', 'claimBpmService.afterEnd', '1');
insert into bpm_transfer_factory (process_id, node_code, factor_code, factor_value, next_process_id, next_node_code, dispatch_rule_code) values
 ('claim', 'Start', 'transFlag', '00', 'claim', 'Register', 'R1'), ('claim', 'Register', 'transFlag', '00', 'claim', 'Review', 'R2'),
 ('claim', 'Review', 'transFlag', '1', 'claim', 'Register', 'R1'), ('claim', 'Review', 'transFlag', '1', 'claim', 'End', null);
