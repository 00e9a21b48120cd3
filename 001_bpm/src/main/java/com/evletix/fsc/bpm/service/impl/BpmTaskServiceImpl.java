/*
 * Drives human-task state changes in a remote process engine and prepares routing data for a
 * process transition. Each task operation first looks the task up through bpmQueryDao to get its
 * container id. It then fills a URL template such as
 * containers/{containerId}/tasks/{taskInstanceId}/states/..., sends it with the inherited put, and
 * turns the reply or any exception into a JSON string carrying resCode and resMsg. acceptTask and
 * completeTask also build an interface-log entry and look for an earlier unfinished one for the
 * same task, and they answer a task already past that step with success without calling the
 * engine. bpmTransferValidation reads transfer-factor rows to work out the next nodes and their
 * variables, and dispatch runs it before the inherited rule call.
 */
package com.evletix.fsc.bpm.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.evletix.fsc.bpm.constant.BpmConstants;
import com.evletix.fsc.bpm.dao.BpmTransferFactoryDao;
import com.evletix.fsc.bpm.dao.BpmTransferLogDao;
import com.evletix.fsc.bpm.exception.BpmException;
import com.evletix.fsc.bpm.po.BpmInterfaceLog;
import com.evletix.fsc.bpm.po.BpmTask;
import com.evletix.fsc.bpm.po.BpmTransferFactory;
import com.evletix.fsc.bpm.po.BpmTransferLog;
import com.evletix.fsc.bpm.service.BpmLogService;
import com.evletix.fsc.bpm.service.BpmTaskService;
import com.evletix.fsc.bpm.vo.BpmMainVo;
import com.evletix.fsc.bpm.vo.BpmNodeVariableVo;
import com.evletix.fsc.bpm.vo.BpmTaskReqVo;
import com.evletix.fsc.common.util.Commons;
import com.evletix.fsc.core.model.Page;
import com.evletix.fsc.core.model.Pageable;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.kie.server.api.model.admin.OrgEntities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean registered as bpmTaskService; put, invokeDispatchDrools and bpmQueryDao are
 * inherited from BaseBpmService, while the fields below supply interface logging, transfer records
 * and transfer-factor data.
 */
@Service("bpmTaskService")
public class BpmTaskServiceImpl extends BaseBpmService implements BpmTaskService{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BpmTaskServiceImpl.class);
	
	/**
	 * Reads and writes the interface-log entries that acceptTask and completeTask use to detect
	 * earlier unfinished attempts.
	 */
	@Autowired
	private BpmLogService bpmLogService;
	
	/**
	 * Source of the transfer-factor rows that bpmTransferValidation matches on process id, node
	 * code and transFlag.
	 */
	@Autowired
	private BpmTransferFactoryDao bpmTransferFactoryDao;
	/**
	 * Stores a delegation record, which delegateTask writes only after the engine accepts the
	 * delegation.
	 */
	@Autowired
	protected BpmTransferLogDao bpmTransferLogDao;

	/**
	 * Claims a task for userId. On an interface log, flag "0" marks an unfinished call and flag
	 * "1" a finished one. The method finds any earlier unfinished acceptTask entry for this task
	 * and user. It then either closes that entry, when the task is already claimed, or rewrites it
	 * with the new attempt's outcome; when no such entry exists, it inserts a fresh one.
	 */
	@Override
	public String acceptTask(Long taskId, String userId) {
		JSONObject jo = new JSONObject();
		
		// resCode and resMsg start as success and are overwritten only by the status check or the
		// catch block.
		String resCode = BpmConstants.RESPONSE_SUCCESS;
		String resMsg = "成功";
		
		BpmInterfaceLog log = new BpmInterfaceLog();
		// Declared outside the try so the error messages can still print it; it stays empty if the
		// failure happens before the task row is read.
		String containerId = "";
		
		String bpmInvokeResult = BpmConstants.INVOKE_SUCCESS; // 1-成功；0-失败
		
		log.setTaskId(taskId);
		log.setUserCode(userId);
		log.setInvokeMethod("acceptTask");
		BpmInterfaceLog bpmInterfaceLog = null;
		// Flag "0" here serves as the search filter for an earlier unfinished entry, and it also
		// remains the flag of the new entry unless the engine call succeeds.
		log.setFlag("0");
		List<BpmInterfaceLog> interfaceLogList = this.bpmLogService.findInterfaceLog(log);
		if(interfaceLogList != null && interfaceLogList.size() >0){
			bpmInterfaceLog = interfaceLogList.get(0);
		}
		
		List<BpmTask> taskList = this.bpmQueryDao.findTaskById(taskId);
		// When the lookup returns nothing, a new BpmTask is used instead, so the reads below work
		// on that object's fields rather than failing on a missing row.
		BpmTask bpmTask = taskList != null && taskList.size() > 0 ? taskList.get(0) : new BpmTask();
		String status = bpmTask.getStatus();
		
		// InProgress or Completed means the claim has already happened, so the call is treated as
		// done. Any earlier unfinished entry is flagged "1", and success is returned without
		// contacting the engine or writing a new entry.
		if("InProgress".equals(status) || "Completed".equals(status)){
			if(bpmInterfaceLog != null){
				bpmInterfaceLog.setFlag("1");
				bpmInterfaceLog.setUpdaterCode(userId);
				bpmLogService.updateBpmInterfaceLogFlag(bpmInterfaceLog);
			}
			
			jo.put("resCode", resCode);
			jo.put("resMsg", "***BPM-LOG***认领任务操作已成功，不再调用api。");
			return jo.toJSONString();
		}
		
		try {
			containerId = bpmTask.getContainerId();
			log.setProcessId(bpmTask.getProcessId());
			log.setContainerId(containerId);
			log.setProcessInstanceId(bpmTask.getProcessInstanceId());
			log.setCreatorCode(userId);
			log.setCreateTime(new Date());
			// Only Ready and Reserved tasks are sent the started transition. For example, a task
			// with status Suspended falls to the else branch and gets RESPONSE_FAILURE with its
			// status in the message; its log entry is still written, with flag "0" and
			// bpmInvokeResult left at INVOKE_SUCCESS.
			if("Ready".equals(status) || "Reserved".equals(status)){
				Map<String, Object> urlParams = new HashMap<String, Object>();
				urlParams.put("containerId", containerId);
				urlParams.put("taskInstanceId", taskId);
				// userId is concatenated straight into the query string; only containerId and
				// taskInstanceId are filled from urlParams.
				String template = "containers/{containerId}/tasks/{taskInstanceId}/states/started?user="+userId;
				JSONObject result = this.put(template, urlParams,null);
				// A non-success resCode from put is turned into a BpmException carrying resData,
				// so engine rejections and any exception thrown along the way share the catch path
				// below.
				if(!BpmConstants.RESPONSE_SUCCESS.equals(result.getString("resCode"))){
					throw new BpmException(result.getString("resData"));
				}
				// Flag "1" is set only after the engine has accepted the claim.
				log.setFlag("1");
			}else{
				resCode = BpmConstants.RESPONSE_FAILURE;
				resMsg = "***BPM-LOG***认领任务失败，不可执行该操作，入参：containerId=" + containerId + ",taskId="+taskId+",状态为" + status;
				LOGGER.error(resMsg);
			}
		} catch (Exception e) {
			// An exception marks the call as INVOKE_FAILURE and reports code 10000, which differs
			// from the RESPONSE_FAILURE used for a disallowed status.
			bpmInvokeResult = BpmConstants.INVOKE_FAILURE;
			log.setFlag("0");
			resCode = "10000";
			resMsg = "***BPM-LOG***认领任务失败，入参：containerId=" + containerId + ",taskId="+taskId+"引擎返回信息如下：" + e.getLocalizedMessage();
			LOGGER.error(resMsg+"引擎返回信息如下：", e);
		}
		
		// An earlier unfinished entry is reused by copying its id onto the new log and passing it
		// to updateBpmInterfaceLogFlag, so no second entry is added; otherwise a new entry is
		// inserted together with bpmInvokeResult.
		if(bpmInterfaceLog != null){
			log.setUpdaterCode(userId);
			log.setId(bpmInterfaceLog.getId());
			bpmLogService.updateBpmInterfaceLogFlag(log);
		}else{
			bpmLogService.insertBpmInterfaceLog(log, bpmInvokeResult);
		}
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		// The log entry itself is returned as acceptLog, so the caller sees what was recorded,
		// including its flag.
		jo.put("acceptLog", log);
		return jo.toJSONString();
	}

	/**
	 * Delegates the task from userId to targetUserId through the engine's delegated transition and
	 * records the hand-over in the transfer log, including who handled the task before.
	 */
	@Override
    public String delegateTask(Long taskId, String userId, String targetUserId, String handlerCode) {
		JSONObject jo = new JSONObject();
		
		String resCode = BpmConstants.RESPONSE_SUCCESS;
		String resMsg = "成功";
		String containerId = "";
		try {
			List<BpmTask> taskList = this.bpmQueryDao.findTaskById(taskId);
			BpmTask bpmTask = taskList != null && taskList.size() > 0 ? taskList.get(0) : new BpmTask();
			containerId = bpmTask.getContainerId();
			 //保存指派 委托数据到日志表
       		BpmTransferLog transferLog = new BpmTransferLog();
       		transferLog.setTaskId(taskId);
       		transferLog.setProcessInstanceId(bpmTask.getProcessInstanceId());
       		transferLog.setUserId(targetUserId);//受派用户
       		// The previous handler is resolved in order: first the handlerCode argument, then the
       		// task row's handlerCode, then the first row of a ten-row page queried by task id. If
       		// all of these are empty, the empty argument value is kept as preHandlerCode.
       		if(Commons.isEmpty(handlerCode)){
       			if(Commons.isNotEmpty(bpmTask.getHandlerCode())){
       				handlerCode = bpmTask.getHandlerCode();
       			}else{
       				Pageable pageParam = new Pageable(0, 10);
       				
       				BpmTaskReqVo bpmTaskReqVo = new BpmTaskReqVo();
       				bpmTaskReqVo.setTaskId(taskId);
 					Page<BpmTask> tasksList = this.bpmQueryDao.findTastByInnerRefNos(bpmTaskReqVo, pageParam);
 					// Both the page size and the content list are checked before row 0 is read, so
 					// an empty page leaves handlerCode unchanged.
 					if(tasksList != null && tasksList.getSize()>0 && tasksList.getContent() != null && tasksList.getContent().size() > 0){
 						handlerCode = tasksList.getContent().get(0).getHandlerCode();
 					}
 					for(BpmTask task : tasksList){
 						task.getHandlerCode();
 					}
       			}
       		}
    		transferLog.setPreHandlerCode(handlerCode);//原经办人
    		transferLog.setCreateTime(new Date());
    		transferLog.setCreatorCode(userId);
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("containerId", containerId);
			urlParams.put("taskInstanceId", taskId);
			StringBuilder template = new StringBuilder();
			template.append("containers/{containerId}/tasks");
			template.append("/");
			template.append("{taskInstanceId}/states/delegated");
			template.append("?user=");
			template.append(userId);
			template.append("&targetUser=");
			template.append(targetUserId);
			// The request body is null; the delegation is carried entirely by the user and
			// targetUser query parameters.
			JSONObject result = this.put(template.toString(), urlParams, null);
			if(!BpmConstants.RESPONSE_SUCCESS.equals(result.getString("resCode"))){
				throw new BpmException(result.getString("resData"));
			}
    		// The transfer record is saved only after the engine reports success, so a failed
    		// delegation leaves no record behind.
    		bpmTransferLogDao.save(transferLog);
		} catch (Exception e) {
			// Any failure, including a failed save, is reported as RESPONSE_FAILURE with the
			// exception text, and nothing is rethrown to the caller.
			resCode = BpmConstants.RESPONSE_FAILURE;
			resMsg = "***BPM-LOG***委派任务失败，引擎返回信息如下："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***委派任务失败，入参：containerId=" + containerId + ",taskId="+taskId+",userId="+userId+",targetUserId="+targetUserId+"引擎返回信息如下：", e);
		}
		
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		return jo.toJSONString();
    }

	/**
	 * Forwards the task from userId to targetUserId through the engine's forwarded transition.
	 * Unlike delegateTask, it writes neither a transfer record nor an interface log.
	 */
	@Override
    public String forwardTask(Long taskId, String userId, String targetUserId) {

		JSONObject jo = new JSONObject();
		
		String resCode = BpmConstants.RESPONSE_SUCCESS;
		String resMsg = "成功";
		String containerId = "";
		try {
			List<BpmTask> taskList = this.bpmQueryDao.findTaskById(taskId);
			BpmTask bpmTask = taskList != null && taskList.size() > 0 ? taskList.get(0) : new BpmTask();
			containerId = bpmTask.getContainerId();
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("taskInstanceId", taskId );
			urlParams.put("containerId", containerId);
			StringBuilder template = new StringBuilder();
			template.append("containers/{containerId}/tasks");
			template.append("/");
			template.append("{taskInstanceId}/states/forwarded");
			template.append("?user=");
			template.append(userId);
			template.append("&targetUser=");
			template.append(targetUserId);
			JSONObject result = this.put(template.toString(), urlParams, null);
			if(!BpmConstants.RESPONSE_SUCCESS.equals(result.getString("resCode"))){
				throw new BpmException(result.getString("resData"));
			}
		} catch (Exception e) {
			resCode = BpmConstants.RESPONSE_FAILURE;
			resMsg = "***BPM-LOG***转交任务失败，引擎返回信息如下："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***转交任务失败，入参：containerId=" + containerId + ",taskId="+taskId+",userId="+userId+",targetUserId="+targetUserId+"引擎返回信息如下：", e);
		}
		
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		return jo.toJSONString();
    }

	/**
	 * Completes the task in the engine and sends params as the task output. Unlike acceptTask, it
	 * stores no interface log itself: the new entry is returned as completeLog, any earlier
	 * unfinished entry as oldLog, and bpmInvokeResult alongside them, all in the returned JSON.
	 */
	@Override
    public String completeTask(Long taskId, String userId, Map<String, Object> params, BpmMainVo bpmMainVo) {


		JSONObject jo = new JSONObject();
		
		String resCode = BpmConstants.RESPONSE_SUCCESS;
		String resMsg = "成功";
		String containerId = "";
		
		BpmInterfaceLog log = new BpmInterfaceLog();
		BpmInterfaceLog bpmInterfaceLog = null;

		String bpmInvokeResult = BpmConstants.INVOKE_SUCCESS;
		
		// The whole body sits inside the try, so a null bpmMainVo or params ends in the catch
		// block and is reported as a failure instead of escaping.
		try {
			// params is modified in place, so the caller's map changes too: desc and transFlag are
			// copied in only when non-blank, and taskId is always added.
			if(StringUtils.isNotBlank(bpmMainVo.getDesc())){
				params.put("desc",bpmMainVo.getDesc());
			}
			
			if(StringUtils.isNotBlank(bpmMainVo.getTransFlag())){
				params.put("transFlag",bpmMainVo.getTransFlag());
			}
			
			params.put("taskId",taskId);
 
			log.setTaskId(taskId);
			log.setInvokeMethod("completeTask");
			log.setFlag("0");
			// This lookup filters on task id, method and flag "0" but not on user, so an
			// unfinished completeTask entry from any user is found.
			List<BpmInterfaceLog> interfaceLogList = this.bpmLogService.findInterfaceLog(log);
			if(interfaceLogList != null && interfaceLogList.size() >0){
				bpmInterfaceLog = interfaceLogList.get(0);
			}

			List<BpmTask> taskList = this.bpmQueryDao.findTaskById(taskId);
			BpmTask bpmTask = taskList != null && taskList.size() > 0 ? taskList.get(0) : new BpmTask();
			
			log.setProcessId(bpmTask.getProcessId());
			log.setContainerId(bpmTask.getContainerId());
			log.setProcessInstanceId(bpmTask.getProcessInstanceId());
			log.setCreatorCode(userId);
			log.setCreateTime(new Date());
			log.setUserCode(userId);
			
			// A Completed task is answered with success without calling the engine. The log gets
			// flag "1", and when no unfinished entry existed it also gets the remark Repeat call.,
			// marking a duplicate request rather than a retry.
			if("Completed".equals(bpmTask.getStatus())){
				log.setParamJson(JSONObject.toJSONString(params));
				if(bpmInterfaceLog == null){
					log.setRemark("Repeat call.");
				}
				log.setFlag("1");
				
				jo.put("resCode", resCode);
				jo.put("resMsg", "***BPM-LOG***结束任务操作已成功，不再调用api。");
				jo.put("completeLog", log);
				jo.put("oldLog", bpmInterfaceLog);
				jo.put("bpmInvokeResult", bpmInvokeResult);
				return jo.toJSONString();
			}
			// invokeDispatchDrools receives the task's process instance id through bpmMainVo,
			// which is set here just before the call.
			bpmMainVo.setProcessInstanceId(bpmTask.getProcessInstanceId());
			// 调用规则
            invokeDispatchDrools(params, bpmMainVo);
            
			// paramJson is captured after the rule call, so the log holds params as they stand
			// after it; userId is added only later, so the logged JSON lacks it.
			log.setParamJson(JSONObject.toJSONString(params));
			containerId = bpmTask.getContainerId();
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("containerId", containerId);
			urlParams.put("taskInstanceId", taskId);
			StringBuilder template = new StringBuilder();
			template.append("containers/{containerId}/tasks");
			template.append("/");
			template.append("{taskInstanceId}/states/completed");
			template.append("?user=");
			template.append(userId);
			template.append("&auto-progress=");
			template.append(bpmMainVo.getAutoProgress());
			
			params.put("userId", userId);
			// params, now also holding userId, is sent as the request body.
			JSONObject result = this.put(template.toString(), urlParams,params);
			if(!BpmConstants.RESPONSE_SUCCESS.equals(result.getString("resCode"))){
				throw new BpmException(result.getString("resData"));
			}
			
			log.setFlag("1");
		} catch (Exception e) {
			// On failure the log keeps flag "0", the same flag the lookup above searches for on
			// later calls, and the result becomes INVOKE_FAILURE.
			bpmInvokeResult = BpmConstants.INVOKE_FAILURE;
			log.setFlag("0");
			resCode = BpmConstants.RESPONSE_FAILURE;
			resMsg = "***BPM-LOG***结束任务失败，引擎返回信息如下："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***结束任务失败，入参：containerId=" + containerId + ",taskId="+taskId+"引擎返回信息如下：", e);
		}
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		jo.put("completeLog", log);
		jo.put("oldLog", bpmInterfaceLog);
		jo.put("bpmInvokeResult", bpmInvokeResult);
		return jo.toJSONString();
    }

    /**
     * Releases the task for userId through the released transition, with no body. Apart from the
     * error log there is no logging, and any failure becomes RESPONSE_FAILURE.
     */
    @Override
    public String releaseTask(Long taskId, String userId) {
		
		JSONObject jo = new JSONObject();
		
		String resCode = BpmConstants.RESPONSE_SUCCESS;
		String resMsg = "成功";
		String containerId = "";
		try {
			List<BpmTask> taskList = this.bpmQueryDao.findTaskById(taskId);
			BpmTask bpmTask = taskList != null && taskList.size() > 0 ? taskList.get(0) : new BpmTask();
			containerId = bpmTask.getContainerId();
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("containerId", containerId);
			urlParams.put("taskInstanceId", taskId);
			StringBuilder template = new StringBuilder();
			template.append("containers/{containerId}/tasks");
			template.append("/");
			template.append("{taskInstanceId}/states/released");
			template.append("?user=");
			template.append(userId);
			JSONObject result = this.put(template.toString(), urlParams, null);
			if(!BpmConstants.RESPONSE_SUCCESS.equals(result.getString("resCode"))){
				throw new BpmException(result.getString("resData"));
			}
		} catch (Exception e) {
			resCode = BpmConstants.RESPONSE_FAILURE;
			resMsg = "***BPM-LOG***放弃任务失败，引擎返回信息如下："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***放弃任务失败，入参：containerId=" + containerId + ",taskId="+taskId+",userId="+userId+"引擎返回信息如下：", e);
		}
		
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		return jo.toJSONString();
    }

    /**
     * Calls the admin pot-owners endpoint with orgEntities. removeExisting is appended to the
     * query string as remove=true or remove=false.
     */
    @Override
    public String addPotentialOwners(Long taskId, boolean removeExisting, OrgEntities orgEntities) {
		
		
		JSONObject jo = new JSONObject();
		
		String resCode = BpmConstants.RESPONSE_SUCCESS;
		String resMsg = "成功";
		String containerId = "";
		try {
			List<BpmTask> taskList = this.bpmQueryDao.findTaskById(taskId);
			BpmTask bpmTask = taskList != null && taskList.size() > 0 ? taskList.get(0) : new BpmTask();
			containerId = bpmTask.getContainerId();
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("containerId", containerId);
			urlParams.put("taskInstanceId", taskId);
			StringBuilder template = new StringBuilder();
			template.append("admin/containers/{containerId}/tasks");
			template.append("/");
			template.append("{taskInstanceId}/pot-owners");
			template.append("?remove=");
			template.append(removeExisting);
			// orgEntities is the request body; unlike the states endpoints, no user parameter
			// appears in the query string.
			JSONObject result = this.put(template.toString(), urlParams, orgEntities);
			if(!BpmConstants.RESPONSE_SUCCESS.equals(result.getString("resCode"))){
				throw new BpmException(result.getString("resData"));
			}
		} catch (Exception e) {
			resCode = BpmConstants.RESPONSE_FAILURE;
			resMsg = "***BPM-LOG***管理员修改任务的潜在拥有者失败，引擎返回信息如下："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***管理员修改任务的潜在拥有者失败，入参：containerId=" + containerId + ",taskId="+taskId+",removeExisting="+removeExisting+"引擎返回信息如下：", e);
		}
		
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		return jo.toJSONString();
    }

    /**
     * Suspends the task through the suspended transition on behalf of userId, with no request
     * body.
     */
    @Override
    public String suspendTask(Long taskId, String userId) {
		
		JSONObject jo = new JSONObject();
		
		String resCode = BpmConstants.RESPONSE_SUCCESS;
		String resMsg = "成功";
		String containerId = "";
		try {
			List<BpmTask> taskList = this.bpmQueryDao.findTaskById(taskId);
			BpmTask bpmTask = taskList != null && taskList.size() > 0 ? taskList.get(0) : new BpmTask();
			containerId = bpmTask.getContainerId();
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("taskInstanceId", taskId);
			urlParams.put("containerId", containerId);
			StringBuilder template = new StringBuilder();
			template.append("containers/{containerId}/tasks");
			template.append("/");
			template.append("{taskInstanceId}/states/suspended");
			template.append("?user=");
			template.append(userId);
			JSONObject result = this.put(template.toString(), urlParams,null);
			if(!BpmConstants.RESPONSE_SUCCESS.equals(result.getString("resCode"))){
				throw new BpmException(result.getString("resData"));
			}
		} catch (Exception e) {
			resCode = BpmConstants.RESPONSE_FAILURE;
			resMsg = "***BPM-LOG***挂起任务失败，引擎返回信息如下："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***挂起任务失败，入参：containerId=" + containerId + ",taskId="+taskId+",userId="+userId+"引擎返回信息如下：", e);
		}
		
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		return jo.toJSONString();
    }
    
    /**
     * Resumes the task through the resumed transition; userId appears both in the query string and
     * as the request body.
     */
    @Override
    public String resumeTask(Long taskId, String userId) {
		
		JSONObject jo = new JSONObject();
		
		String resCode = BpmConstants.RESPONSE_SUCCESS;
		String resMsg = "成功";
		String containerId = "";
		try {
			List<BpmTask> taskList = this.bpmQueryDao.findTaskById(taskId);
			BpmTask bpmTask = taskList != null && taskList.size() > 0 ? taskList.get(0) : new BpmTask();
			containerId = bpmTask.getContainerId();
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("containerId", containerId);
			urlParams.put("taskInstanceId", taskId);
			StringBuilder template = new StringBuilder();
			template.append("containers/{containerId}/tasks");
			template.append("/");
			template.append("{taskInstanceId}/states/resumed");
			template.append("?user=");
			template.append(userId);
			JSONObject result = this.put(template.toString(), urlParams,userId);
			if(!BpmConstants.RESPONSE_SUCCESS.equals(result.getString("resCode"))){
				throw new BpmException(result.getString("resData"));
			}
		} catch (Exception e) {
			resCode = BpmConstants.RESPONSE_FAILURE;
			resMsg = "***BPM-LOG***恢复任务失败，引擎返回信息如下："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***恢复任务失败，入参：containerId=" + containerId + ",taskId="+taskId+",userId="+userId+"引擎返回信息如下：", e);
		}
		
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		return jo.toJSONString();
    }
    
    /**
     * Sends the potentialOwners list as the body of the nominated transition, issued as userId.
     */
    @Override
    public String nominateTask(Long taskId, String userId, List<String> potentialOwners) {
		
		
		JSONObject jo = new JSONObject();
		
		String resCode = BpmConstants.RESPONSE_SUCCESS;
		String resMsg = "成功";
		String containerId = "";
		try {
			List<BpmTask> taskList = this.bpmQueryDao.findTaskById(taskId);
			BpmTask bpmTask = taskList != null && taskList.size() > 0 ? taskList.get(0) : new BpmTask();
			containerId = bpmTask.getContainerId();
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("containerId", containerId);
			urlParams.put("taskInstanceId", taskId);
			StringBuilder template = new StringBuilder();
			template.append("containers/{containerId}/tasks");
			template.append("/"); 
			template.append("{taskInstanceId}/states/nominated");
			template.append("?user=");
			template.append(userId);
			JSONObject result = this.put(template.toString(), urlParams, potentialOwners);
			if(!BpmConstants.RESPONSE_SUCCESS.equals(result.getString("resCode"))){
				throw new BpmException(result.getString("resData"));
			}
		} catch (Exception e) {
			resCode = BpmConstants.RESPONSE_FAILURE;
			resMsg = "***BPM-LOG***重新分配任务潜在拥有者失败，引擎返回信息如下："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***重新分配任务潜在拥有者失败，入参：containerId=" + containerId + ",taskId="+taskId+",userId="+userId+"引擎返回信息如下：", e);
		}
		
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		return jo.toJSONString();
    }

	 //修改任务的优先级
    @Override
    public String setTaskPriority(Long taskId, Integer priority) {			
		// The priority value itself is the body of the priority endpoint; no user parameter is
		// sent.
		JSONObject jo = new JSONObject();
		
		String resCode = BpmConstants.RESPONSE_SUCCESS;
		String resMsg = "成功";
		String containerId = "";
		try {
			List<BpmTask> taskList = this.bpmQueryDao.findTaskById(taskId);
			BpmTask bpmTask = taskList != null && taskList.size() > 0 ? taskList.get(0) : new BpmTask();
			containerId = bpmTask.getContainerId();
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("containerId", containerId);
			urlParams.put("taskInstanceId", taskId);
			StringBuilder template = new StringBuilder();
			template.append("containers/{containerId}/tasks");
			template.append("/");
			template.append("{taskInstanceId}/priority");
			JSONObject result = this.put(template.toString(), urlParams, priority);
			if(!BpmConstants.RESPONSE_SUCCESS.equals(result.getString("resCode"))){
				throw new BpmException(result.getString("resData"));
			}
		} catch (Exception e) {
			resCode = BpmConstants.RESPONSE_FAILURE;
			resMsg = "***BPM-LOG***修改任务优先级失败，引擎返回信息如下："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***修改任务优先级失败，入参：taskId="+taskId+",priority=" + priority+"，引擎返回信息如下：", e);
		}
		
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		return jo.toJSONString();
    }
    
    //修改任务描述
    @Override
    public String updateTaskDescription(Long taskId, String description) {
		
		// description is sent as the body of the description endpoint. containerId is local to the
		// try here, so the error log reports only taskId and description.
		JSONObject jo = new JSONObject();
		
		String resCode = BpmConstants.RESPONSE_SUCCESS;
		String resMsg = "成功";
		try {
			List<BpmTask> taskList = this.bpmQueryDao.findTaskById(taskId);
			BpmTask bpmTask = taskList != null && taskList.size() > 0 ? taskList.get(0) : new BpmTask();
			String containerId = bpmTask.getContainerId();
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("containerId", containerId);
			urlParams.put("taskInstanceId", taskId);
			StringBuilder template = new StringBuilder();
			template.append("containers/{containerId}/tasks");
			template.append("/");
			template.append("{taskInstanceId}/description");
			JSONObject result = this.put(template.toString(), urlParams, description);
			if(!BpmConstants.RESPONSE_SUCCESS.equals(result.getString("resCode"))){
				throw new BpmException(result.getString("resData"));
			}
		} catch (Exception e) {
			resCode = BpmConstants.RESPONSE_FAILURE;
			resMsg = "***BPM-LOG***修改任务描述失败，引擎返回信息如下："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***修改任务描述失败，入参：taskId="+taskId+",description=" + description+"，引擎返回信息如下：", e);
		}
		
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		return jo.toJSONString();
    }
    
	/**
	 * Works out the next nodes of a transition and prepares a BpmNodeVariableVo for each one on
	 * bpmMainVo. It first folds in dispatchSignal, then matches transfer-factor rows on processId,
	 * nodeCode and transFlag. For every matched row it fills or creates the next node's variables
	 * in multiBranchMap and in each multiInstanceList map. The next node codes are joined with
	 * commas into nextNodeCode, and finding no matching row raises BpmException.
	 */
	@Override
	public void bpmTransferValidation(BpmMainVo bpmMainVo) {
		String processId = bpmMainVo.getProcessId();
		String nodeCode = bpmMainVo.getNodeCode();
		String nextNodeCodes = "";
		String transFlag = bpmMainVo.getTransFlag();
		Map<String, BpmNodeVariableVo> multiBranchMap = null;
		

		// dispatchSignal may be a single node variable, a map of them, or a list of such maps.
		// Each form is folded into multiBranchMap or multiInstanceList, so the rest of the method
		// reads only those two.
		Object dispatchSignal = bpmMainVo.getDispatchSignal();
		if (dispatchSignal != null) {
			// 如果是单循环，dispatchSignal是BpmNodeVariableVo
			if (dispatchSignal instanceof BpmNodeVariableVo) {
				BpmNodeVariableVo vo = (BpmNodeVariableVo) dispatchSignal;
				// A single variable is added to the existing multiBranchMap under its own node
				// code; the map itself is not replaced.
				bpmMainVo.getMultiBranchMap().put(vo.getNodeCode(), vo);
			} else if ( dispatchSignal instanceof Map<?, ?>) {
				// 如果是多循环，dispatchSignal是Map<String, BpmNodeVariableVo>
				Map<String, BpmNodeVariableVo> map = (Map<String, BpmNodeVariableVo>) dispatchSignal;
				bpmMainVo.setMultiBranchMap(map);
			} else if ( dispatchSignal instanceof List<?> ) {
				// 如果是子流程多循环，dispatchSignal是List<Map<String, BpmNodeVariableVo>>
				List<Map<String, BpmNodeVariableVo>> instanceList = (List<Map<String, BpmNodeVariableVo>>) dispatchSignal;
				bpmMainVo.setMultiInstanceList(instanceList);
			}
		}
		
		// This is read after the signal is folded in, so a list signal takes effect here.
		List<Map<String, BpmNodeVariableVo>> multiInstanceList = bpmMainVo.getMultiInstanceList();
		// When instance maps are present, the first map doubles as multiBranchMap. For example,
		// with three maps, map 0 is updated through multiBranchMap and is then met again in the
		// per-instance loop below, where it already holds the node and only gets stamped.
		if ( multiInstanceList != null && multiInstanceList.size()>0 ) {
			// 如果multiInstanceList不为空，multiBranchMap就是multiInstanceList中的第1个Map
			multiBranchMap = multiInstanceList.get(0);
			bpmMainVo.setMultiBranchMap(multiBranchMap);
		} else {
			// 如果multiInstanceList为空，multiBranchMap就是bpmMainVo的multiBranchMap
			multiBranchMap = bpmMainVo.getMultiBranchMap();
		}
		
		BpmTransferFactory transFactory = new BpmTransferFactory();
		transFactory.setProcessId(processId);
		transFactory.setFactorCode("transFlag");
		// A blank transFlag is matched as "00", so rows configured with that value are the ones
		// chosen when no flag is given.
		if (StringUtils.isNotBlank(transFlag) ) 
			transFactory.setFactorValue(transFlag);
		else
			transFactory.setFactorValue("00");
		
		transFactory.setNodeCode(nodeCode);
		List<BpmTransferFactory> transferFactories = bpmTransferFactoryDao.findList(transFactory);
		if (transferFactories != null && transferFactories.size() > 0) {
			for (int i=0; i<transferFactories.size(); i++) {
				transFactory = transferFactories.get(i);
				String nextProcessId = transFactory.getNextProcessId();
				String nextNodeCode = transFactory.getNextNodeCode();
				// 获取本次流转，下个环节的节点信息
				BpmNodeVariableVo nodeVariableVo = multiBranchMap.get(nextNodeCode);
				
				if (nodeVariableVo == null) {
					nodeVariableVo = new BpmNodeVariableVo();
					nodeVariableVo.setActors(bpmMainVo.getActors());
					nodeVariableVo.setGroups(bpmMainVo.getGroups());
					nodeVariableVo.setCheckInd(bpmMainVo.getCheckInd());
					nodeVariableVo.setExclActors( bpmMainVo.getExclActors() );
					multiBranchMap.put(nextNodeCode, nodeVariableVo);
				} else {
					// Nested instance variables of a supplied node are stamped with the next
					// process and node, so every instance points at the same target.
					List<BpmNodeVariableVo> nodeMultiInstanceList = nodeVariableVo.getMultiInstanceList();
					if (nodeMultiInstanceList != null) {
						for (int j=0; j<nodeMultiInstanceList.size(); j++) {
							BpmNodeVariableVo vo = nodeMultiInstanceList.get(j);
							vo.setProcessId(nextProcessId);
							vo.setNodeCode(nextNodeCode);
						}
					}
				}
				
				// These are set on every pass and overwrite any process id, node code or dispatch
				// rule code the caller had put on the node's variables.
				nodeVariableVo.setProcessId(nextProcessId);
				nodeVariableVo.setNodeCode(nextNodeCode);
				nodeVariableVo.setDispatchRuleCode(transFactory.getDispatchRuleCode());
				// Each instance map that lacks the next node receives the same nodeVariableVo
				// object, so a later change to it shows in all of those maps. Maps that already
				// hold one keep their own and only get the target stamped.
				if (multiInstanceList != null) {
					for (int j=0; j<multiInstanceList.size(); j++) {
						BpmNodeVariableVo vo = multiInstanceList.get(j).get(nextNodeCode);
						if (vo == null)
							multiInstanceList.get(j).put(nextNodeCode, nodeVariableVo);
						else {
							vo.setProcessId(nextProcessId);
							vo.setNodeCode(nextNodeCode);
						}
					}
				}

	            // For rows whose next nodes are A and B this builds "A,B"; no comma is added after
	            // the last row.
	            nextNodeCodes += nextNodeCode;
	            if (i != transferFactories.size()-1 ) {
	            	nextNodeCodes += ",";
				}
			}
			bpmMainVo.setNextNodeCode(nextNodeCodes);
		} else {
			// Reached when no row matches. The message shows the raw transFlag, which may be blank
			// or null even though the query used "00".
			throw new BpmException(MessageFormat.format("***BPM-LOG***bpmTransferFactory配置异常，processId={0}, nodeCode={1}, transFlag={2}", processId, nodeCode, transFlag));
		}
	}
	
	/**
	 * Prepares routing data on bpmMainVo and returns the parameter map filled by the inherited
	 * rule call. Unlike the task operations it catches nothing, so a BpmException from
	 * bpmTransferValidation reaches the caller and the rule call is skipped.
	 */
	@Override
	public Map<String, Object> dispatch(BpmMainVo bpmMainVo) {
		// Starts empty, so its only content is whatever invokeDispatchDrools adds.
		Map<String, Object> params = new HashMap<>(10);
		// 处理流程转交校验数据
		this.bpmTransferValidation(bpmMainVo);
			
		// 调用规则
		this.invokeDispatchDrools(params, bpmMainVo);
		return params;
	}

	/**
	 * Sends expirationDate as the body of the expiration endpoint. As with priority and
	 * description, no user parameter is included, and the outcome is reported as resCode and
	 * resMsg.
	 */
	@Override
	public String setTaskExpirationDate(Long taskId, Date expirationDate) {
		JSONObject jo = new JSONObject();
		
		String resCode = BpmConstants.RESPONSE_SUCCESS;
		String resMsg = "成功";
		String containerId = "";
		try {
			List<BpmTask> taskList = this.bpmQueryDao.findTaskById(taskId);
			BpmTask bpmTask = taskList != null && taskList.size() > 0 ? taskList.get(0) : new BpmTask();
			containerId = bpmTask.getContainerId();
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("containerId", containerId);
			urlParams.put("taskInstanceId", taskId);
			StringBuilder template = new StringBuilder();
			template.append("containers/{containerId}/tasks");
			template.append("/");
			template.append("{taskInstanceId}/expiration");
			JSONObject result = this.put(template.toString(), urlParams, expirationDate);
			if(!BpmConstants.RESPONSE_SUCCESS.equals(result.getString("resCode"))){
				throw new BpmException(result.getString("resData"));
			}
		} catch (Exception e) {
			resCode = BpmConstants.RESPONSE_FAILURE;
			resMsg = "***BPM-LOG***修改任务过期时间失败，引擎返回信息如下："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***修改任务过期时间失败，入参：taskId="+taskId+",expirationDate=" + expirationDate+"，引擎返回信息如下：", e);
		}
		
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		return jo.toJSONString();
	}
}
