/*
 * Drives the process engine over REST: creating and deleting containers, starting and aborting
 * process instances, sending signals and setting process variables through the put, post and
 * delete helpers inherited from BaseBpmService. Each method fills a BpmInterfaceLog, calls the
 * helper, throws BpmException when the reply's resCode is not success, and catches that itself, so
 * engine failures come back as a JSON string with resCode and resMsg rather than as an exception.
 * Overloads that take only a process instance id look up its container through BpmQueryService and
 * delegate. startProcess and abortProcessInstance first look for an earlier failed log and update
 * it instead of inserting, and both can return early without calling the engine.
 */
package com.evletix.fsc.bpm.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.evletix.fsc.bpm.constant.BpmConstants;
import com.evletix.fsc.bpm.dao.BpmMainDao;
import com.evletix.fsc.bpm.exception.BpmException;
import com.evletix.fsc.bpm.po.BpmInterfaceLog;
import com.evletix.fsc.bpm.po.BpmMain;
import com.evletix.fsc.bpm.po.BpmTask;
import com.evletix.fsc.bpm.service.BpmLogService;
import com.evletix.fsc.bpm.service.BpmProcessService;
import com.evletix.fsc.bpm.service.BpmQueryService;
import com.evletix.fsc.bpm.vo.BpmMainVo;
import com.evletix.fsc.bpm.vo.BpmProcessInstanceVo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.kie.server.api.model.KieContainerResource;
import org.kie.server.api.model.ReleaseId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
* 流程及容器相关经动引擎操作接口
*/
@Service("bpmProcessService")
@Transactional
public class BpmProcessServiceImpl extends BaseBpmService implements BpmProcessService{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BpmProcessServiceImpl.class);
	
	@Autowired
	private BpmMainDao bpmMainDao;
	
	@Autowired
	private BpmLogService bpmLogService;
	
	/**
	 * Used by the instance-id overloads to resolve the container id before delegating.
	 */
	@Autowired
	private BpmQueryService bpmQueryService;
	
	@Override
	public String createContainer(String containerId, String groupId, String artifactId, String version) {
		JSONObject jo = new JSONObject();
		// Result fields start as success and are overwritten only in the catch block, so any
		// exception in the try, including an engine reply whose resCode is not success, yields a
		// failure response instead of propagating.
		String resCode=BpmConstants.RESPONSE_SUCCESS;
		String resMsg="成功";
		BpmInterfaceLog log = new BpmInterfaceLog();
		String bpmInvokeResult=BpmConstants.INVOKE_SUCCESS;
		try {
			// The release id names the artifact by group, artifact and version; the container
			// resource wraps it as the request body, while only the release id goes into the
			// logged parameters.
			ReleaseId releaseId = new ReleaseId(groupId, artifactId, version); 
			KieContainerResource resource = new KieContainerResource(releaseId);

			//建容器
			JSONObject paramJo = new JSONObject();
			paramJo.put("releaseId", releaseId);
			log.setContainerId(containerId);
			log.setInvokeMethod("createContainer");
			log.setParamJson(paramJo.toJSONString());
			
			String template = "/containers/" + containerId;
			
			// PUT to /containers/{containerId} with the id appended straight into the path, which
			// is why no URI variable map is passed.
			JSONObject result = put(template, null, resource);
			String resData = result.getString("resData");
			// The helper reports the engine outcome in resCode; anything other than success is
			// thrown with resData as the message so the catch handles it like any other failure.
			if (!BpmConstants.RESPONSE_SUCCESS.equals(result.get("resCode"))) {
				throw new BpmException(resData);
			}
			log.setFlag("1");

		} catch (Exception e) {
			log.setFlag("0");
			bpmInvokeResult = BpmConstants.INVOKE_FAILURE;
			resCode = BpmConstants.RESPONSE_FAILURE;
			resMsg = "***BPM-LOG***创建容器失败，引擎返回信息如下："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***创建容器失败，入参：containerId="+containerId+",groupId="+groupId+",artifactId="+artifactId+",version="+version+"引擎返回信息如下：", e);
		}
		// The log row is written after the try either way, carrying flag 1 or 0 and the matching
		// invoke result.
		bpmLogService.insertBpmInterfaceLog(log,bpmInvokeResult);
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		return jo.toJSONString();
	}

    @Override
    public String deleteContainer(String containerId) {
        JSONObject jo = new JSONObject();
        String resCode=BpmConstants.RESPONSE_SUCCESS;
        String resMsg="成功";
        BpmInterfaceLog log = new BpmInterfaceLog();
        String bpmInvokeResult=BpmConstants.INVOKE_SUCCESS;
        try {
            log.setContainerId(containerId);
            log.setInvokeMethod("deleteContainer");
            
            String template = "/containers/" + containerId;
            // DELETE with neither URI variables nor a body, since the path is already complete.
            JSONObject result = delete(template, null, null);
            String resData = result.getString("resData");
            if (!BpmConstants.RESPONSE_SUCCESS.equals(result.get("resCode"))) {
                throw new BpmException(resData);
            }
            log.setFlag("1");
        } catch (Exception e) {
            log.setFlag("0");
            bpmInvokeResult = BpmConstants.INVOKE_FAILURE;
            resCode = BpmConstants.RESPONSE_FAILURE;
            resMsg = "***BPM-LOG***删除容器失败，引擎返回信息如下："+e.getLocalizedMessage();
            LOGGER.error("***BPM-LOG***删除容器失败，入参：containerId="+containerId+"引擎返回信息如下：", e);
        }
        bpmLogService.insertBpmInterfaceLog(log,bpmInvokeResult);
        jo.put("resCode", resCode);
        jo.put("resMsg", resMsg);
        return jo.toJSONString();
    }

    /**
     * Starts a process instance at most once per business id and process id: a valid BpmMain row
     * short-circuits to success with its stored instance id, with no engine call and no log.
     * Otherwise it calls the engine, saves BpmMain only after the engine returns an id, and
     * records the outcome by updating an earlier failed log or inserting a new one.
     */
    @Override
	public String startProcess(String containerId,String processId, Map<String, Object> params, BpmMainVo bpmMainVo) {
		JSONObject jo = new JSONObject();
		//在流程没结束前，只能启动一次，重复启动相同业务流程不需发送http请求，直接返回成功
		long processInstanceId=-1;
		BpmInterfaceLog log = new BpmInterfaceLog();
		BpmInterfaceLog bpmInterfaceLog = null;
		String resCode=BpmConstants.RESPONSE_SUCCESS;
		String resMsg="成功";
		String businessId = bpmMainVo.getBusinessId();
		BpmMain selectMain = new BpmMain();
		selectMain.setBusinessId(businessId);
		selectMain.setProcessId(processId);
		// Only rows flagged valid count as an existing start.
		selectMain.setValidInd(true);
		
		List<BpmMain> bpmMainList = bpmMainDao.findBpmMain(selectMain);
		if(bpmMainList!=null && bpmMainList.size()>0){
			LOGGER.info("***BPM-LOG***businessId="+businessId+" 需启动的流程已存在，不可重复启动。");
			processInstanceId = bpmMainList.get(0).getProcessInstanceId();
			jo.put("resCode", resCode);
			jo.put("resMsg", resMsg);
			jo.put("processInstanceId", processInstanceId);
			return jo.toJSONString();
		}
		
		String bpmInvokeResult = BpmConstants.INVOKE_SUCCESS;
		
		JSONObject paramJo = new JSONObject();
		try {
			// desc and transFlag are added to the engine variables only when non-blank, and they
			// are written into the caller's params map in place.
			if(StringUtils.isNotBlank(bpmMainVo.getDesc()))
			{
				params.put("desc", bpmMainVo.getDesc());
			}
			if(StringUtils.isNotBlank(bpmMainVo.getTransFlag()))
			{
				params.put("transFlag", bpmMainVo.getTransFlag());
			}
			
			//调度派工
			LOGGER.info("***BPM-LOG***调度派工start******");
			invokeDispatchDrools(params,bpmMainVo);
			LOGGER.info("***BPM-LOG***调度派工end******");
			paramJo.put("businessId", businessId);
			paramJo.put("autoAcceptFlag",bpmMainVo.getAutoAcceptFlag());
			// params is merged into the logged JSON after invokeDispatchDrools runs and before
			// userId is added, so the log shows the map as it stood at this point.
			paramJo.putAll(params);
			log.setContainerId(containerId);
			log.setProcessId(processId);
			log.setInvokeMethod("startProcess");
			log.setUserCode(bpmMainVo.getUserCode());
			log.setParamJson(paramJo.toJSONString());
			// Flag 0 here is a search criterion: findInterfaceLog is asked for earlier failed
			// calls matching the fields set so far, and this log is set to 1 only after the engine
			// call succeeds.
			log.setFlag("0");
			//查询同参数且未成功的接口日志，存在则在调用后更新该日志
			List<BpmInterfaceLog> interfaceLogList = bpmLogService.findInterfaceLog(log);
			if(interfaceLogList!=null && interfaceLogList.size()>0){
				//如果查询出多条，用第一条日志
				bpmInterfaceLog = interfaceLogList.get(0);
			}
			log.setCreatorCode(bpmMainVo.getUserCode());
			log.setCreateTime(new Date());
			
			// userId reaches the engine as a process variable but is not part of the logged
			// parameters.
			params.put("userId", bpmMainVo.getUserCode());
			
			Map<String, Object> uriMap = new HashMap<String, Object>();
			uriMap.put("containerId", containerId);
			uriMap.put("processId", processId);
			String template = "containers/{containerId}/processes/{processId}/instances";
			// POST to the instances endpoint, with container and process ids filled into the
			// template from uriMap and params sent as the body.
			JSONObject result = post(template, uriMap, params);
			String resData = result.getString("resData");
			if (!BpmConstants.RESPONSE_SUCCESS.equals(result.get("resCode"))) {
				throw new BpmException(resData);
			}
			// On success resData holds the new instance id as text, e.g. "1024" becomes 1024L; a
			// non-numeric reply throws NumberFormatException and is reported as a failure.
			processInstanceId = Long.parseLong(resData);
			bpmMainVo.setProcessInstanceId(processInstanceId);
			//主表在启动流程成功后插（防重）
			BpmMain bpmMain = new BpmMain();
			// Properties are copied from the value object first, then container id, in time,
			// process desc and create time are set, so those four replace whatever the copy put
			// there.
			BeanUtils.copyProperties(bpmMainVo, bpmMain);
			bpmMain.setContainerId(containerId);
			bpmMain.setInTime(new Date());
			bpmMain.setProcessDesc(processId);
			bpmMain.setCreateTime(new Date());
			// If this save throws, the catch still reports failure although the engine already
			// started the instance, and the log keeps that instance id.
			bpmMainDao.save(bpmMain);
			
			log.setFlag("1");
		} catch (Exception e) {
			bpmInvokeResult = BpmConstants.INVOKE_FAILURE;
			log.setFlag("0");
			resCode=BpmConstants.RESPONSE_FAILURE;
			resMsg ="***BPM-LOG***启动流程失败!异常信息："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***启动流程失败!异常信息："+e.getLocalizedMessage(), e);
		}
		log.setProcessInstanceId(processInstanceId);
		// An earlier failed log found above is updated with this call's flag and instance id, so a
		// retry rewrites that row rather than adding another; otherwise a new row is inserted.
		if(bpmInterfaceLog!=null){
			log.setUpdaterCode(bpmMainVo.getUserCode());
			log.setId(bpmInterfaceLog.getId());
			bpmLogService.updateBpmInterfaceLogFlag(log);
		}else{
			bpmLogService.insertBpmInterfaceLog(log,bpmInvokeResult);			
		}
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		jo.put("processInstanceId", processInstanceId);
		// The whole log object is returned as startLog alongside the instance id.
		jo.put("startLog", log);
		return jo.toJSONString();
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public String startProcess(String processId, Map<String, Object> params, BpmMainVo bpmMainVo) {
		// Uses the process id as both the container id and the process id.
		return this.startProcess(processId, processId, params, bpmMainVo);
	}
	
	/**
	 * Aborts the process instance that owns the given task, taking container and instance ids from
	 * the task row; a task already in status Exited is treated as done without calling the engine.
	 */
	@Override
	public String abortProcessInstance(Long taskId,String userId) {
		JSONObject jo = new JSONObject();
		String resCode=BpmConstants.RESPONSE_SUCCESS;
		String resMsg="成功";
		
		BpmInterfaceLog log = new BpmInterfaceLog();
		log.setTaskId(taskId);
		log.setUserCode(userId);
		log.setInvokeMethod("abortProcessInstance");
		log.setFlag("0");
		BpmInterfaceLog bpmInterfaceLog = null;
		// The lookup runs before the task check so that the Exited shortcut below can still close
		// out an earlier failed abort log.
		List<BpmInterfaceLog> interfaceLogList = bpmLogService.findInterfaceLog(log);
		if(interfaceLogList!=null && interfaceLogList.size()>0){
			//如果查询出多条，用第一条日志
			bpmInterfaceLog = interfaceLogList.get(0);
		}
		
		List<BpmTask> taskList = bpmQueryDao.findTaskById(taskId);
		// When no task row exists an empty BpmTask is used, whose null status skips the shortcut
		// below.
		BpmTask bpmTask = taskList!=null&&taskList.size()>0?taskList.get(0):new BpmTask();
		//已经终止过流程的不需重复终止
		if("Exited".equals(bpmTask.getStatus())){
			// In the shortcut only the earlier failed log, if any, is flipped to flag 1; no new
			// log is written.
			if(bpmInterfaceLog!=null){
				bpmInterfaceLog.setFlag("1");
				bpmInterfaceLog.setUpdaterCode(userId);
				bpmLogService.updateBpmInterfaceLogFlag(bpmInterfaceLog);
			}
			jo.put("resCode", resCode);
			jo.put("resMsg", "***BPM-LOG***终止流程操作已成功，不再调用api。");
			return jo.toJSONString();
		}
		String bpmInvokeResult=BpmConstants.INVOKE_SUCCESS;
		try {
			String containerId = bpmTask.getContainerId();
			Long processInstanceId = bpmTask.getProcessInstanceId();
			log.setInvokeMethod("abortProcessInstance");
			log.setProcessId(bpmTask.getProcessId());
			log.setContainerId(containerId);
			log.setProcessInstanceId(processInstanceId);
			log.setCreatorCode(userId);
			log.setCreateTime(new Date());
			
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("containerId", containerId);
			urlParams.put("processInstanceId", processInstanceId);
			String template = "containers/{containerId}/processes/instances/{processInstanceId}";
			
			JSONObject result = delete(template, urlParams, String.class);
			String resData = result.getString("resData");
			if (!BpmConstants.RESPONSE_SUCCESS.equals(result.get("resCode"))) {
				throw new BpmException(resData);
			}
			
			log.setFlag("1");

		} catch (Exception e) {
			bpmInvokeResult = BpmConstants.INVOKE_FAILURE;
			log.setFlag("0");
			resCode=BpmConstants.RESPONSE_FAILURE;
			resMsg ="***BPM-LOG***终止流程失败!异常信息："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***终止流程失败!异常信息："+e.getLocalizedMessage(), e);
		}
		
		// Same update-or-insert choice as in startProcess; the update path passes no invoke
		// result, only the log's flag.
		if(bpmInterfaceLog != null){
			log.setUpdaterCode(userId);
			log.setId(bpmInterfaceLog.getId());
			bpmLogService.updateBpmInterfaceLogFlag(log);
		}else{
			
			bpmLogService.insertBpmInterfaceLog(log,bpmInvokeResult);			
		}
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		return jo.toJSONString();
	}
	
	@Override
	public String signalContainer(Long processInstanceId,String signalName, Object event) {
		// The container lookup runs outside any try, so its failures propagate instead of becoming
		// a failure response.
		BpmProcessInstanceVo pi = bpmQueryService.findProcessInstanceById(processInstanceId);
		return this.signalContainer(pi.getContainerId(), signalName, event);
	}
	
	@Override
	public String signalContainer(String containerId,String signalName, Object event) {
		// Signals at container level rather than a single instance; the event object is the POST
		// body and is also logged as signalValue.
		JSONObject jo = new JSONObject();
		String resCode=BpmConstants.RESPONSE_SUCCESS;
		String resMsg="成功";

		BpmInterfaceLog log = new BpmInterfaceLog();
		String bpmInvokeResult=BpmConstants.INVOKE_SUCCESS;
		try {
			JSONObject paramJo = new JSONObject();
			paramJo.put("signalName", signalName);
			paramJo.put("signalValue", event);
			log.setContainerId(containerId);
			log.setInvokeMethod("signalContainer");
			log.setParamJson(paramJo.toJSONString());
			
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("containerId", containerId);
			urlParams.put("signalName", signalName);
			String template = "containers/{containerId}/processes/instances/signal/{signalName}";
			
			JSONObject result = post(template, urlParams, event);
			String resData = result.getString("resData");
			if (!BpmConstants.RESPONSE_SUCCESS.equals(result.get("resCode"))) {
				throw new BpmException(resData);
			}
			
			log.setFlag("1");

		} catch (Exception e) {
			log.setFlag("0");
			bpmInvokeResult = BpmConstants.INVOKE_FAILURE;
			resCode = BpmConstants.RESPONSE_FAILURE;
			resMsg ="***BPM-LOG***向容器发送信号失败，引擎返回信息如下："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***向容器发送信号失败，入参：containerId="+containerId+",signalName="+signalName+"引擎返回信息如下：", e);
		}
		bpmLogService.insertBpmInterfaceLog(log,bpmInvokeResult);
		
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		return jo.toJSONString();
	}

	@Override
	public String signalProcessInstance(Long processInstanceId, String signalName, Object signalValue) {
		// Same container lookup as the signal overload above, then delegates with the original
		// instance id.
		BpmProcessInstanceVo pi = bpmQueryService.findProcessInstanceById(processInstanceId);
		return this.signalProcessInstance(pi.getContainerId(), processInstanceId, signalName, signalValue);
	}
	
	@Override
	public String signalProcessInstance(String containerId,Long processInstanceId,String signalName,Object event) {
		JSONObject jo = new JSONObject();
		String resCode=BpmConstants.RESPONSE_SUCCESS;
		String resMsg="成功";

		BpmInterfaceLog log = new BpmInterfaceLog();
		String bpmInvokeResult=BpmConstants.INVOKE_SUCCESS;
		try {
			JSONObject paramJo = new JSONObject();
			paramJo.put("signalName", signalName);
			paramJo.put("signalValue", event);
			log.setContainerId(containerId);
			log.setProcessInstanceId(processInstanceId);
			log.setInvokeMethod("signalProcessInstance");
			log.setParamJson(paramJo.toJSONString());
			
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("containerId", containerId);
			urlParams.put("processInstanceId", processInstanceId);
			urlParams.put("signalName", signalName);
			// Unlike signalContainer, the path carries the instance id, so only that instance
			// receives the signal.
			String template = "containers/{containerId}/processes/instances/{processInstanceId}/signal/{signalName}";
			
			JSONObject result = post(template, urlParams, event);
			String resData = result.getString("resData");
			if (!BpmConstants.RESPONSE_SUCCESS.equals(result.get("resCode"))) {
				throw new BpmException(resData);
			}
			log.setFlag("1");
		} catch (Exception e) {
			resCode=BpmConstants.RESPONSE_FAILURE;
			log.setFlag("0");
			bpmInvokeResult = BpmConstants.INVOKE_FAILURE;
			resMsg = "***BPM-LOG***向流程实例发送信号失败，引擎返回信息如下："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***向流程实例发送信号失败，入参：containerId="+containerId+",processInstanceId="+processInstanceId+",signalName="+signalName+"引擎返回信息如下：", e);
		}
		bpmLogService.insertBpmInterfaceLog(log,bpmInvokeResult);
		
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		return jo.toJSONString();
	}
	
	@Override
	public String setProcessVariable(Long processInstanceId,String variableId,Object value) {
		// Resolves the container from the instance id as the other overloads do, outside any try.
		BpmProcessInstanceVo pi = bpmQueryService.findProcessInstanceById(processInstanceId);
		return this.setProcessVariable(pi.getContainerId(), processInstanceId, variableId, value);
	}

	@Override
	public String setProcessVariable(String containerId,Long processInstanceId,String variableId,Object value) {
		JSONObject jo = new JSONObject();
		String resCode=BpmConstants.RESPONSE_SUCCESS;
		String resMsg="成功";

		BpmInterfaceLog log = new BpmInterfaceLog();
		String bpmInvokeResult=BpmConstants.INVOKE_SUCCESS;
		try {
			JSONObject paramJo = new JSONObject();
			paramJo.put("variableId", variableId);
			paramJo.put("value", value);
			log.setContainerId(containerId);
			log.setProcessInstanceId(processInstanceId);
			log.setInvokeMethod("setProcessVariable");
			log.setParamJson(paramJo.toJSONString());
			
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("containerId", containerId);
			urlParams.put("processInstanceId", processInstanceId);
			// The variable id fills the {varName} slot of the template, and the value itself is
			// the PUT body.
			urlParams.put("varName", variableId);
			String template = "containers/{containerId}/processes/instances/{processInstanceId}/variable/{varName}";
			
			JSONObject result = put(template, urlParams, value);
			String resData = result.getString("resData");
			if (!BpmConstants.RESPONSE_SUCCESS.equals(result.get("resCode"))) {
				throw new BpmException(resData);
			}
			log.setFlag("1");
		} catch (Exception e) {
			resCode = BpmConstants.RESPONSE_FAILURE;
			log.setFlag("0");
			bpmInvokeResult = BpmConstants.INVOKE_FAILURE;
			resMsg = "***BPM-LOG***设置流程变量值失败，引擎返回信息如下："+e.getLocalizedMessage();
			LOGGER.error("***BPM-LOG***设置流程变量值失败，入参：containerId="+containerId+",processInstanceId="+processInstanceId+",variableId="+variableId+"引擎返回信息如下：", e);
		}
		bpmLogService.insertBpmInterfaceLog(log,bpmInvokeResult);
		jo.put("resCode", resCode);
		jo.put("resMsg", resMsg);
		return jo.toJSONString();
	}

}
