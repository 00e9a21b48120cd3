/*
 * Answers read-only workflow queries by combining two sources: the inherited DAO for process,
 * task, node-log and ownership data, and inherited REST helpers that call the process server for
 * images and task or instance listings. Each REST lookup follows one pattern: it fills URL
 * template variables, calls get, treats any resCode other than the success constant as a failure,
 * and unwraps resData. Most methods catch failures, log them with a "***BPM-LOG***" prefix and
 * return null, an empty string or an empty list instead of throwing, so callers must check
 * results. The two task-list searches can first call a claims service over HTTP to widen a single
 * reference-number filter into a list before querying.
 */
package com.evletix.fsc.bpm.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evletix.fsc.bpm.constant.BpmConstants;
import com.evletix.fsc.bpm.dao.BpmMainDao;
import com.evletix.fsc.bpm.exception.BpmException;
import com.evletix.fsc.bpm.po.BpmMain;
import com.evletix.fsc.bpm.po.BpmTask;
import com.evletix.fsc.bpm.service.BpmQueryService;
import com.evletix.fsc.bpm.vo.BpmMainVo;
import com.evletix.fsc.bpm.vo.BpmProcessInstanceVo;
import com.evletix.fsc.bpm.vo.BpmTaskReqVo;
import com.evletix.fsc.bpm.vo.BpmTaskResVo;
import com.evletix.fsc.bpm.vo.BpmTaskVo;
import com.evletix.fsc.bpm.vo.BpmTransferLogVo;
import com.evletix.fsc.common.util.Pages;
import com.evletix.fsc.core.model.Page;
import com.evletix.fsc.core.model.Pageable;
import com.evletix.sg.tpsgi.system.sysuser.vo.SysUserVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.kie.server.api.model.instance.ProcessInstance;
import org.kie.server.api.model.instance.ProcessInstanceList;
import org.kie.server.api.model.instance.TaskSummary;
import org.kie.server.api.model.instance.TaskSummaryList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Spring bean named "bpmQueryService". The members bpmQueryDao and bpmConfig, and the get,
 * getPagingQueryString and getAdditionalParams helpers used below, are not declared here and come
 * from BaseBpmService.
 */
@Service("bpmQueryService")
public class BpmQueryServiceImpl extends BaseBpmService implements BpmQueryService {

	private static final Logger LOGGER = LoggerFactory.getLogger(BpmQueryServiceImpl.class);

	/**
	 * Used only by the findTaskHistory overload that resolves a process instance from processId
	 * and businessId.
	 */
	@Autowired
	private BpmMainDao bpmMainDao;
	
	/**
	 * Used only for the claims lookup that expands one inner reference number into a list before a
	 * task search.
	 */
	@Autowired
    protected RestTemplate restTemplate;

	@Override
	public BpmProcessInstanceVo findProcessInstanceById(Long processInstanceId) {
		// Stays null when the DAO throws; the exception is logged, not rethrown.
		BpmProcessInstanceVo pi = null;
		try {
			pi = bpmQueryDao.findProcessInstanceById(processInstanceId);
		} catch (Exception e) {
			LOGGER.error("***BPM-LOG***根据流程实例id=" + processInstanceId + "查询流程实例对象失败，异常信息：", e);
		}
		return pi;
	}

	@Override
	public String getProcessImage(String containerId, String processId) {
		String processImage = null;
		// The SVG Accept header asks the server for a diagram, and the response is read as String,
		// so resData holds the raw SVG text. Any failure, including a non-success resCode, ends in
		// the catch and the method returns null.
		try {
			Map<String, Object> urlParams = new HashMap<>();
			urlParams.put("containerId", containerId);
			urlParams.put("processId", processId);
			String template = "containers/{containerId}/images/processes/{processId}";
			Map<String, String> headMap = new HashMap<>();
			headMap.put("Accept", "application/svg+xml");
			JSONObject result = this.get(template, urlParams, String.class, headMap);
			String resData = result.getString("resData");
			// The BpmException carries resData as its message, so the server's error body reaches
			// the log.
			if (!BpmConstants.RESPONSE_SUCCESS.equals(result.get("resCode"))) {
				throw new BpmException(resData);
			}
			processImage = resData;
		} catch (Exception e) {
			LOGGER.error("***BPM-LOG***获取流程图失败，入参：containerId=" + containerId + ",processId=" + processId, e);
		}
		return processImage;
	}

	@Override
	public String getProcessInstanceImage(Long processInstanceId) {
		// The instance is looked up only to learn its container id; if that lookup fails or finds
		// nothing, the result is null and no image request is made.
		BpmProcessInstanceVo pi = this.findProcessInstanceById(processInstanceId);
		return pi == null ? null : getProcessInstanceImage(pi.getContainerId(), processInstanceId);
	}

	@Override
	public String getProcessInstanceImage(String containerId, Long processInstanceId) {
		String processInstanceImage = null;
		// Uses the same request pattern as getProcessImage, but for a single instance; returns
		// null on any failure.
		try {
			Map<String, Object> urlParams = new HashMap<>();
			urlParams.put("containerId", containerId);
			urlParams.put("processInstanceId", processInstanceId);
			String template = "containers/{containerId}/images/processes/instances/{processInstanceId}";
			Map<String, String> headMap = new HashMap<>();
			headMap.put("Accept", "application/svg+xml");
			JSONObject result = this.get(template, urlParams, String.class, headMap);
			String resData = result.getString("resData");
			if (!BpmConstants.RESPONSE_SUCCESS.equals(result.get("resCode"))) {
				throw new BpmException(resData);
			}
			processInstanceImage = resData;
		} catch (Exception e) {
			LOGGER.error("***BPM-LOG***获取流程实例流转图失败，入参：containerId=" + containerId + ",processInstanceId=" + processInstanceId, e);
		}
		return processInstanceImage;
	}

	@Override
	public List<ProcessInstance> findProcessInstances(String containerId, Integer page, Integer pageSize, String sort, boolean sortOrder) {
		List<ProcessInstance> processInstances = null;
		try {
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("containerId", containerId);
			// Sort parameters open the query string with "?", and paging is appended after them.
			// For example, sort "id" with sortOrder true gives "?sort=id&sortOrder=true" followed
			// by whatever the paging helper adds.
			String queryString = this.getPagingQueryString("?sort=" + sort + "&sortOrder=" + sortOrder, page, pageSize);
			String template = "containers/{containerId}/processes/instances" + queryString;
			JSONObject result = this.get(template, urlParams, ProcessInstanceList.class);
			Object resData = result.get("resData");
			if (!BpmConstants.RESPONSE_SUCCESS.equals(result.get("resCode"))) {
				throw new BpmException("responseBody:" + resData);
			}
			// A successful call with no body yields an empty list, so null from this method only
			// means the call failed.
			if (resData != null) {
				processInstances = ((ProcessInstanceList) resData).getItems();
			} else {
				processInstances = new ArrayList<ProcessInstance>();
			}
		} catch (Exception e) {
			LOGGER.error("***BPM-LOG***获取容器对应所有任务实例集合失败，入参：containerId=" + containerId + ",page=" + page + ",pageSize="
							+ pageSize + ",sort=" + sort + ",sortOrder" + sortOrder, e);
		}
		return processInstances;
	}

	@Override
	public List<BpmMainVo> findActiveBpmMain(String processId, String innerRefNo) {
		List<BpmMainVo> bpmMainVos = null;
		try {
			// A blank reference number is rejected before the DAO call; the exception is caught
			// below, so the caller gets null rather than an error. Only the exception message is
			// logged, not the stack trace.
			if (StringUtils.isBlank(innerRefNo)) {
				throw new BpmException("The innerRefNo can't be null!");
			}
			bpmMainVos = bpmQueryDao.findActiveBpmMain(processId, innerRefNo);
		} catch (Exception e) {
			LOGGER.error("***BPM-LOG***查询活动的BpmMain流程实例失败，入参：processId={},innerRefNo={}，异常信息：{}", processId, innerRefNo,
							e.getLocalizedMessage());
		}
		return bpmMainVos;
	}

	@Override
	public List<BpmMainVo> findActiveBpmMainByCondition(String processId, String innerRefNo) {
		List<BpmMainVo> bpmMainVos = null;
		try {
			// Same guard as findActiveBpmMain: a blank innerRefNo means a logged failure and a
			// null result.
			if (StringUtils.isBlank(innerRefNo)) {
				throw new BpmException("The innerRefNo can't be null!");
			}
			bpmMainVos = bpmQueryDao.findActiveBpmMainByCondition(processId, innerRefNo);
		} catch (Exception e) {
			LOGGER.error("***BPM-LOG***用于结案时查询理赔活动的bpmMain流程实例失败，入参：processId={},innerRefNo={}，异常信息：{}", processId, innerRefNo,
							e.getLocalizedMessage());
		}
		return bpmMainVos;
	}

	@Override
	public String findProcessInstanceStatus(String processId, String businessId) {
		// Return codes are "" when an argument is blank or the lookup fails, "-1" when no instance
		// matches, "2" when the instance status is 2 or 3, and "1" for any other status.
		String status = "";
		try {
			if (StringUtils.isBlank(processId) || StringUtils.isBlank(businessId)) {
				throw new BpmException("The processId|businessId can't be null!");
			}
			BpmProcessInstanceVo bpmProcessInstanceVo = bpmQueryDao.findProcessInstanceByProcessIdAndBusinessId(processId, businessId);
			if (bpmProcessInstanceVo == null) {
				status = "-1";
			} else {
				Integer processInstanceStatus = bpmProcessInstanceVo.getStatus();
				// Unboxing a null status here throws inside the try, so such an instance yields ""
				// rather than "1".
				if (processInstanceStatus == 2 || processInstanceStatus == 3) {
					status = "2";
				} else {
					status = "1";
				}
			}
		} catch (Exception e) {
			LOGGER.error("***BPM-LOG***查询指定流程实例是否存在及其活动状态失败，入参：processId={},businessId={}，异常信息：{}", processId, businessId, e.getLocalizedMessage());
		}
		return status;
	}

	@Override
	public BpmTaskVo findTaskById(Long taskId) {
		BpmTaskVo taskVo = null;
		try {
			// Assert.notNull throws IllegalArgumentException, which is caught below, so a null id
			// returns null. Only the first row of the DAO result is copied; any further rows are
			// ignored.
			Assert.notNull(taskId, "taskId must not be null");
			List<BpmTask> tasks = bpmQueryDao.findTaskById(taskId);
			if (tasks != null && tasks.size() > 0) {
				BpmTask bpmTask = tasks.get(0);
				taskVo = new BpmTaskVo();
				BeanUtils.copyProperties(bpmTask, taskVo);
			}
		} catch (Exception e) {
			LOGGER.error("***BPM-LOG***获取任务实例对象失败，入参：taskId=" + taskId, e);
		}
		return taskVo;
	}

	@Override
	public BpmTaskVo findCompensationTaskById(Long taskId) {
		BpmTaskVo taskVo = null;
		try {
			// Works like findTaskById but uses the compensation-task query; a null id, no rows or
			// a failure all give null.
			Assert.notNull(taskId, "taskId must not be null");
			List<BpmTask> tasks = bpmQueryDao.findCompensationTaskById(taskId);
			if (tasks != null && tasks.size() > 0) {
				BpmTask bpmTask = tasks.get(0);
				taskVo = new BpmTaskVo();
				BeanUtils.copyProperties(bpmTask, taskVo);
			}
		} catch (Exception e) {
			LOGGER.error("***BPM-LOG***获取补偿后任务实例对象失败，入参：taskId=" + taskId, e);
		}
		return taskVo;
	}

	@Override
	public List<TaskSummary> findTasksOwned(String userId, List<String> statusList, Integer page, Integer pageSize, String sort,
			boolean sortOrder) {
		List<TaskSummary> taskSummaryList = null;
		// A null status filter is replaced by all ten listed statuses, so every task the user owns
		// is returned. An empty list passed in is kept as it is.
		if (null == statusList) {
			statusList = Arrays.asList("Created", "Ready", "Reserved", "InProgress", "Suspended", "Completed", "Failed", "Error", "Exited",
							"Obsolete");
		}
		try {
			// The query starts with "?user=", so the status and paging helpers append their
			// parameters after it, and sort and sortOrder are added last.
			String userQuery = "?user=" + userId;
			String statusQuery = getAdditionalParams(userQuery, "status", statusList);
			String queryString = getPagingQueryString(statusQuery, page, pageSize) + "&sort=" + sort + "&sortOrder=" + sortOrder;
			StringBuilder template = new StringBuilder();
			template.append("queries");
			template.append("/").append("tasks/instances/owners");
			template.append(queryString);
			// The template holds no URL variables, which is why null is passed for the parameter
			// map.
			JSONObject result = this.get(template.toString(), null, TaskSummaryList.class);
			Object resData = result.get("resData");
			if (!BpmConstants.RESPONSE_SUCCESS.equals(result.getString("resCode"))) {
				throw new BpmException("responseBody:" + resData);
			}
			if (resData != null) {
				taskSummaryList = ((TaskSummaryList) resData).getItems();
			} else {
				taskSummaryList = new ArrayList<TaskSummary>();
			}
		} catch (Exception e) {
			LOGGER.error("***BPM-LOG***根据用户id查询其拥有的任务集合失败，入参：userId=" + userId + ",page=" + page + ",pageSize=" + pageSize + ",sort="
							+ sort + ",sortOrder" + sortOrder, e);
		}
		return taskSummaryList;
	}

	@Override
	public Page<BpmTaskResVo> findTasksList(BpmTaskReqVo bpmTaskReqVo, Pageable pageParam) {
		// Module "1" with a single reference number triggers a claims-service lookup of related
		// reference numbers. When that returns a non-empty list, the single value is cleared and
		// the list is used instead, so the DAO filters by all of them. An empty or missing list
		// leaves the original number in place.
		if ("1".equals(bpmTaskReqVo.getModule()) && StringUtils.isNotEmpty(bpmTaskReqVo.getInnerRefNo())) {
			String claimApiUrl = bpmConfig.getClaimsApiUrl() + "claim/getExistingInnerRefNo";
			HttpHeaders headers = new HttpHeaders();
			MediaType type = MediaType.parseMediaType("application/json; charset=UTF-8");
			headers.setContentType(type);
			headers.add("Accept", MediaType.APPLICATION_JSON.toString());
			ResponseEntity<String> result = restTemplate.getForEntity(
					claimApiUrl + "/" + bpmTaskReqVo.getInnerRefNo(), String.class);
			LOGGER.info("Http Response StatusCode: " + result.getStatusCode());
			// Any status other than 200 aborts the whole search with RestClientException; this
			// method has no catch, so the exception propagates to the caller.
			if (!result.getStatusCode().equals(HttpStatus.OK)) {
				throw new RestClientException(String.format("Http Request Error, statusCode: %s", result.getStatusCode()));
			}
			Object resData = JSONObject.parseObject(result.getBody()).get("resData");
			List<String> innerRefNos = resData == null ? null : JSON.parseArray(resData.toString(), String.class);
			if (!CollectionUtils.isEmpty(innerRefNos)) {
				bpmTaskReqVo.setInnerRefNo(null);
				bpmTaskReqVo.setInnerRefNos(innerRefNos);
			}
		}
		// A comma-separated product code becomes a list for the DAO, so "A01,B02" gives
		// ["A01","B02"]. No trimming is done, so "A01, B02" keeps the leading space.
		if (StringUtils.isNotEmpty(bpmTaskReqVo.getProductCode())) {
			bpmTaskReqVo.setProductCodeList(Arrays.asList(bpmTaskReqVo.getProductCode().split(",")));
		}
		Map<String, Object> map = new HashMap<String, Object>(3);
		// A preset value of "4" is left untouched. Otherwise the flag is derived from the two
		// booleans: assignment with sub-tasks gives "2", assignment without gives "3", own tasks
		// with sub-tasks give "1", and own tasks without give "0".
		if(!"4".equals(bpmTaskReqVo.getIncludeSubTaskStr())) {
			//任务指派查询
			if(bpmTaskReqVo.getIsTaskAssign()){
				if(bpmTaskReqVo.getIncludeSubTask()){
					bpmTaskReqVo.setIncludeSubTaskStr("2");
				} else {
					bpmTaskReqVo.setIncludeSubTaskStr("3");
				}
			} else {
				//我的任务查询
				if(bpmTaskReqVo.getIncludeSubTask()){
					bpmTaskReqVo.setIncludeSubTaskStr("1");
				} else {
					bpmTaskReqVo.setIncludeSubTaskStr("0");
				}
			}
		}
		
		map.put("taskVo", bpmTaskReqVo);
		Page<BpmTaskVo> tasksList = bpmQueryDao.findTasksList(map, pageParam);
		// 查询待办任务历史意见
		List<Long> ids = tasksList.getContent().stream().map(e -> e.getTaskId()).collect(Collectors.toList());
		if (ids != null && ids.size() > 0) {
			List<Map<String, Object>> historyOpinions = bpmQueryDao.findHistoryOpinions(ids);
			if (historyOpinions != null && historyOpinions.size() > 0) {
				// For each task, the matching rows are joined: newlines inside an opinion become
				// ";", each opinion ends with ";", and the final ";" is removed. For example,
				// opinions "ok\nchecked" and "done" give "ok;checked;done". Rows with a null
				// opinion add nothing, and a task with no opinion text keeps its existing
				// historyOpinions.
				tasksList.getContent().forEach(bpmTaskVo -> {
					// Row task ids are compared by parsing their string form to Long, so any
					// numeric type in the row map matches the task's Long id.
					List<Map<String, Object>> collect = historyOpinions.stream()
							.filter(options -> options.get("taskid") != null
									&& Long.valueOf(options.get("taskid").toString()).equals(bpmTaskVo.getTaskId()))
							.collect(Collectors.toList());
					if (collect != null && collect.size() > 0) {
						StringBuilder stringBuilder = new StringBuilder();
						for (Map<String, Object> stringObjectMap : collect) {
							stringBuilder.append(
									stringObjectMap.get("opinions") != null ? (stringObjectMap.get("opinions").toString().replaceAll("\n", ";") + ";") : "");
						}
						if (stringBuilder.length() > 0) {
							String string = stringBuilder.toString();
							if (string.endsWith(";")) {
								string = string.substring(0, string.length() - 1);
							}
							bpmTaskVo.setHistoryOpinions(string);
						}
					}
				});
			}
		}
		// The tasks, now carrying historyOpinions, are converted page by page to the response
		// type.
		return Pages.convert(tasksList, BpmTaskResVo.class);
	}

	@Override
	public List<BpmTaskResVo> findTasksList(BpmTaskReqVo bpmTaskReqVo) {
		// Same claims-service expansion as the paged search; a non-200 status propagates as
		// RestClientException.
		if ("1".equals(bpmTaskReqVo.getModule()) && StringUtils.isNotEmpty(bpmTaskReqVo.getInnerRefNo())) {
			String claimApiUrl = bpmConfig.getClaimsApiUrl() + "claim/getExistingInnerRefNo";
			HttpHeaders headers = new HttpHeaders();
			MediaType type = MediaType.parseMediaType("application/json; charset=UTF-8");
			headers.setContentType(type);
			headers.add("Accept", MediaType.APPLICATION_JSON.toString());
			ResponseEntity<String> result = restTemplate.getForEntity(
					claimApiUrl + "/" + bpmTaskReqVo.getInnerRefNo(), String.class);
			LOGGER.info("Http Response StatusCode: " + result.getStatusCode());
			if (!result.getStatusCode().equals(HttpStatus.OK)) {
				throw new RestClientException(String.format("Http Request Error, statusCode: %s", result.getStatusCode().value()));
			}
			Object resData = JSONObject.parseObject(result.getBody()).get("resData");
			List<String> innerRefNos = resData == null ? null : JSON.parseArray(resData.toString(), String.class);
			if (!CollectionUtils.isEmpty(innerRefNos)) {
				bpmTaskReqVo.setInnerRefNo(null);
				bpmTaskReqVo.setInnerRefNos(innerRefNos);
			}
		}
		Map<String, Object> map = new HashMap<String, Object>(3);
		//任务指派查询
		if(bpmTaskReqVo.getIsTaskAssign()){
			if(bpmTaskReqVo.getIncludeSubTask()){
				bpmTaskReqVo.setIncludeSubTaskStr("2");
			} else {
				bpmTaskReqVo.setIncludeSubTaskStr("3");
			}
		} else {
			//我的任务查询
			if(bpmTaskReqVo.getIncludeSubTask()){
				bpmTaskReqVo.setIncludeSubTaskStr("1");
			} else {
				bpmTaskReqVo.setIncludeSubTaskStr("0");
			}
		}
		
		map.put("taskVo", bpmTaskReqVo);
		List<BpmTaskVo> tasksList = bpmQueryDao.findTasksList(map);
		if (tasksList != null && tasksList.size() > 0) {
			tasksList.forEach(e -> {
				// A null platform code becomes "" so the switch does not throw; that and any
				// unlisted code fall to the default label "Core System". Listed codes are replaced
				// in place by their display names.
				switch (Objects.toString(e.getPlatformCode(), "")) {
				case "EBOC":
					e.setPlatformCode("中银银保通");
					break;
				case "ETPPC":
					e.setPlatformCode("e太平PC端");
					break;
				case "ETPAPP":
					e.setPlatformCode("e太平移动端");
					break;
				case "ESHARE":
					e.setPlatformCode("三地车平台");
					break;
				case "EBANKS":
					e.setPlatformCode("各银行出单平台");
					break;
				case "EKSMTH":
					e.setPlatformCode("广星东停车场保险平台");
					break;
				case "TPIAPP":
					e.setPlatformCode("跨境车微信小程序");
					break;
				case "B2CAPP":
					e.setPlatformCode("B2C移动端");
					break;
				case "B2CPC":
					e.setPlatformCode("B2CPC端");
					break;
				default:
					e.setPlatformCode("Core System");
				}
			});
		}
		return Pages.convert(tasksList, BpmTaskResVo.class);
	}

	@Override
	public List<BpmTaskVo> findTaskListByProcessInstanceId(Long processInstanceId) {
		List<BpmTaskVo> taskVos = new ArrayList<>();
		try {
			// Only BeansException is caught, so the IllegalArgumentException for a null id and any
			// DAO exception reach the caller. A null DAO result gives an empty list.
			Assert.notNull(processInstanceId, "processInstanceId must not be null!");
			List<BpmTask> tasks = bpmQueryDao.findTaskListByProcessInstanceId(processInstanceId);
			if (tasks != null) {
				for (int i = 0; i < tasks.size(); i++) {
					BpmTaskVo bpmTaskVo = new BpmTaskVo();
					BeanUtils.copyProperties(tasks.get(i), bpmTaskVo);
					taskVos.add(bpmTaskVo);
				}
			}
		} catch (BeansException e) {
			LOGGER.error("根据流程实例id查询任务集合失败，入参processInstanceId=" + processInstanceId + "异常信息：" + e.getLocalizedMessage(), e);
		}
		return taskVos;
	}

	@Override
	public List<Long> findErrorFlowTaskList(List<Long> taskList) {
		List<Long> newTaskList = new ArrayList<Long>();
		// A null or empty input returns an empty list without a DAO call.
		if (taskList != null && taskList.size() > 0) {
			newTaskList = bpmQueryDao.findErrorFlowTaskList(taskList);
		}
		return newTaskList;
	}

	@Override
	@Deprecated
	public List<TaskSummary> findTasksByStatusByProcessInstanceId(Long processInstanceId, List<String> statusList, Integer page,
			Integer pageSize, String sort, boolean sortOrder) {
		List<TaskSummary> taskSummaryList = null;
		// Same default status list as findTasksOwned.
		if (null == statusList) {
			statusList = Arrays.asList("Created", "Ready", "Reserved", "InProgress", "Suspended", "Completed", "Failed", "Error", "Exited",
							"Obsolete");
		}
		try {
			Map<String, Object> urlParams = new HashMap<String, Object>();
			urlParams.put("processInstanceId", processInstanceId);
			// The prefix is empty here because the process instance id travels as a URL template
			// variable, not as a query parameter.
			String statusQuery = getAdditionalParams("", "status", statusList);
			String queryString = getPagingQueryString(statusQuery, page, pageSize) + "&sort=" + sort + "&sortOrder=" + sortOrder;
			StringBuilder template = new StringBuilder();
			template.append("queries");
			template.append("/").append("tasks/instances/process/{processInstanceId}");
			template.append(queryString);
			JSONObject result = this.get(template.toString(), urlParams, TaskSummaryList.class);
			Object resData = result.get("resData");
			if (!BpmConstants.RESPONSE_SUCCESS.equals(result.getString("resCode"))) {
				throw new BpmException("responseBody:" + resData);
			}
			if (resData != null) {
				taskSummaryList = ((TaskSummaryList) resData).getItems();
			} else {
				taskSummaryList = new ArrayList<TaskSummary>();
			}
		} catch (Exception e) {
			LOGGER.error("根据流程实例id和任务状态查询对应任务集合失败，入参：processInstanceId=" + processInstanceId + ",page=" + page + ",pageSize=" + pageSize
							+ ",sort=" + sort + ",sortOrder" + sortOrder, e);
		}
		return taskSummaryList;
	}

	@Override
	public String findLeastTasksActor(List<String> actors) {
		String actor = null;
		// A null or empty candidate list returns null without a DAO call.
		if (actors != null && actors.size() > 0) {
			actor = bpmQueryDao.findLeastTasksActor(actors);
		}
		return actor;
	}

	@Override
	public List<Long> findNextTaskIdByNodeInstanceLog(Long taskId) {
		// Starting from the task's node-log row, the next human tasks are found by walking
		// outgoing connections. Each node found is then mapped to a task id by its process
		// instance id and work item id. A null or empty start row gives an empty list.
		Map<String, Object> map = bpmQueryDao.findNodeInstanceLogByTaskId(taskId);
		List<Long> nextTasKIdList = new ArrayList<Long>();
		if (map != null && map.size() > 0) {
			List<Map<String, Object>> nextHumanTaskLog = this.findNodeInstanceLogByRecursive(map);
			for (Map<String, Object> ele : nextHumanTaskLog) {
				// The row values are cast directly to Long, so the DAO must return these columns
				// as Long.
				Long nextTaskId = bpmQueryDao.findNextTaskIdByNodeInstanceLog((Long) ele.get("processinstanceid"), (Long) ele.get("workitemid"));
				nextTasKIdList.add(nextTaskId);
			}
		}
		return nextTasKIdList;
	}

	/**
	 * Walks node instance logs depth-first. Each node reached through the given row's "connection"
	 * is kept if it is a HumanTaskNode; any other node is replaced by its outflow log and searched
	 * again. For example, task -> gateway -> two human tasks returns both human-task rows. The
	 * walk stops only at human tasks or at nodes with no successors.
	 */
	private List<Map<String, Object>> findNodeInstanceLogByRecursive(Map<String, Object> map) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String connection = (String) map.get("connection");
		Long processInstanceId = (Long) map.get("processinstanceid");
		List<Map<String, Object>> nextList = bpmQueryDao.findNextNodeInstanceLog(connection, processInstanceId);
		for (Map<String, Object> ele : nextList) {
			if (ele.get("nodetype").equals("HumanTaskNode")) {
				list.add(ele);
				continue;
			}
			Map<String, Object> outLog = bpmQueryDao.findOutflowNodeInstanceLog(ele);
			list.addAll(this.findNodeInstanceLogByRecursive(outLog));
		}
		return list;
	}

	@Override
	public List<Long> findNextTaskId(Long taskId) {
		List<Long> nextTaskIds = null;
		try {
			// Only BpmException is caught, so a null id yields a logged null while DAO exceptions
			// propagate.
			if (taskId == null) {
				throw new BpmException("taskId not be null!");
			}
			nextTaskIds = bpmQueryDao.findNextTaskId(taskId);
		} catch (BpmException e) {
			LOGGER.error("***BPM-LOG***查询后续任务id失败，入参：taskId=" + taskId, e);
		}
		return nextTaskIds;
	}

	@Override
	public Long findPreviousTaskId(Long taskId) {
		Long previousTaskId = null;
		try {
			if (taskId == null) {
				throw new BpmException("taskId not be null!");
			}
			previousTaskId = bpmQueryDao.findPreviousTaskId(taskId);
		} catch (BpmException e) {
			LOGGER.error("***BPM-LOG***查询上一任务id失败，入参：taskId=" + taskId, e);
		}
		return previousTaskId;
	}

	@Override
	public List<SysUserVo> findPotentialOwnerByTaskId(Long taskId) {
		List<SysUserVo> potOwners = null;
		try {
			// Same pattern as findNextTaskId: a null id is logged and returns null, while DAO
			// exceptions propagate.
			if (taskId == null) {
				throw new BpmException("taskId not be null!");
			}
			potOwners = bpmQueryDao.findPotentialOwnerByTaskId(taskId);
		} catch (BpmException e) {
			LOGGER.error("***BPM-LOG***根据任务id查询其所有的潜在拥有者失败，入参：taskId=" + taskId, e);
		}
		return potOwners;
	}

	@Override
	public Page<SysUserVo> findPotentialOwnerOnlyByTaskId(Long taskId, Pageable pageParam) {
		Page<SysUserVo> potOwners = null;
		try {
			if (taskId == null) {
				throw new BpmException("taskId not be null!");
			}
			potOwners = bpmQueryDao.findPotentialOwnerOnlyByTaskId(taskId, pageParam);
		} catch (BpmException e) {
			LOGGER.error("***BPM-LOG***根据任务id查询其潜在拥有者（不包含Administrators角色人员）失败，入参：taskId=" + taskId, e);
		}
		return potOwners;
	}
	
	@Override
	public Page<BpmTaskResVo> findTaskHistory(Long processInstanceId, Pageable pageParam){
		// A null instance id returns an empty page with total 0 instead of querying.
		if(processInstanceId == null) {
			return new Page<BpmTaskResVo>(new ArrayList<>(), pageParam, 0L);
		}
		return bpmQueryDao.findTaskHistory(processInstanceId, pageParam);
	}

    @Override
    public Page<BpmTaskResVo> findTaskHistory(String processId, String businessId, Pageable pageParam) {
        // The probe object doubles as the fallback: if no valid BpmMain matches, its
        // processInstanceId stays null and an empty page is returned. When several match, only the
        // first is used.
        BpmMain bpmMain = new BpmMain();
        bpmMain.setBusinessId(businessId);
        bpmMain.setProcessId(processId);
        bpmMain.setValidInd(true);
        List<BpmMain> bpmMainList = bpmMainDao.findBpmMain(bpmMain);
        if (!CollectionUtils.isEmpty(bpmMainList)) {
            bpmMain = bpmMainList.get(0);
        }
        Long processInstanceId = bpmMain.getProcessInstanceId();
        if (processInstanceId == null) {
            return new Page<BpmTaskResVo>(new ArrayList<>(), pageParam, 0L);
        }
        Page<BpmTaskResVo> tasksList = bpmQueryDao.findTaskHistory(processInstanceId, pageParam);
        return Pages.convert(tasksList, BpmTaskResVo.class);
    }

    
    @Override
    public List<BpmTaskVo> findTaskListByCondition(BpmTaskVo bpmTaskVo) {
        List<BpmTaskVo> taskVos = null;
        try {
            // Only BpmException is caught. The method returns null, not an empty list, when
            // nothing matches.
            List<BpmTask> tasks = bpmQueryDao.findTaskListByCondition(bpmTaskVo);
            if (tasks != null && tasks.size() > 0) {
                taskVos = new ArrayList<>();
                for (int i = 0; i < tasks.size(); i++) {
                    BpmTaskVo vo = new BpmTaskVo();
                    BeanUtils.copyProperties(tasks.get(i), vo);
                    taskVos.add(vo);
                }
            }

        } catch (BpmException e) {
            LOGGER.error("***BPM-LOG***根据指定条件查询对应的任务列表失败", e);
        }
        return taskVos;
    }

    @Override
    public List<BpmTaskVo> findTaskEventListByProcessInstanceId(Long processInstanceId) {
        List<BpmTaskVo> taskVos = null;
        try {
            // Catches any exception; returns null when there are no rows or on failure.
            List<BpmTask> tasks = bpmQueryDao.findTaskEventListByProcessInstanceId(processInstanceId);
            if (tasks != null && tasks.size() > 0) {
                taskVos = new ArrayList<>();
                for (int i = 0; i < tasks.size(); i++) {
                    BpmTaskVo vo = new BpmTaskVo();
                    BeanUtils.copyProperties(tasks.get(i), vo);
                    taskVos.add(vo);
                }
            }
        } catch (Exception e) {
            LOGGER.error("***BPM-LOG***根据流程实例id=" + processInstanceId + "查询任务事件列表失败，异常信息：", e);
        }
        return taskVos;
    }
    
	@Override
	public Page<BpmTransferLogVo> findTaskTransferHistory(BpmTransferLogVo transferLogVo, Pageable pageParam) {
		// When all five filters are empty, the query is skipped and an empty page is returned, so
		// an unfiltered search of the transfer log never runs.
		if(transferLogVo.getTaskId() == null && StringUtils.isBlank(transferLogVo.getUserId()) && StringUtils.isBlank(transferLogVo.getCreatorCode()) 
				&& transferLogVo.getsCreateTime() == null && transferLogVo.geteCreateTime() == null) {
			LOGGER.info("***BPM-LOG***任务移交查询条件都为空！");
			return new Page<BpmTransferLogVo>(new ArrayList<>(), pageParam, 0L);
		}
		Page<BpmTransferLogVo> taskTransferList = bpmQueryDao.findTaskTransferHistory(transferLogVo, pageParam);
		return Pages.convert(taskTransferList, BpmTransferLogVo.class);
	}

    @Override
    public Page<BpmTaskResVo> findTastByInnerRefNo(String innerRefNo, Pageable pageParam) {
        // A blank reference number returns an empty page without querying.
        if (StringUtils.isBlank(innerRefNo)) {
            return new Page<BpmTaskResVo>(new ArrayList<>(), pageParam, 0L);
        }
        Page<BpmTask> tasksList = bpmQueryDao.findTastByInnerRefNo(innerRefNo, pageParam);
        return Pages.convert(tasksList, BpmTaskResVo.class);
    }

    @Override
    public List<BpmTaskResVo> findTastByInnerRefNo(String innerRefNo) {
        // Unlike the paged overload, there is no blank check here; the value is passed to the DAO
        // as it is.
        List<BpmTask> tasksList = bpmQueryDao.findTastByInnerRefNo(innerRefNo);
        return Pages.convert(tasksList, BpmTaskResVo.class);
    }

    @Override
    public Page<BpmTaskResVo> findTastByInnerRefNos(BpmTaskReqVo bpmTaskReqVo, Pageable pageParam) {
        List<String> innerRefNos = bpmTaskReqVo.getInnerRefNos();
        // The copy is used only for the emptiness check; the DAO still reads the list from
        // bpmTaskReqVo.
        ArrayList<String> innerRefNoList = innerRefNos == null ? null : new ArrayList<>(innerRefNos);
        if (innerRefNoList == null || innerRefNoList.isEmpty()) {
            return new Page<BpmTaskResVo>(new ArrayList<>(), pageParam, 0L);
        }
        Page<BpmTask> tasksList = bpmQueryDao.findTastByInnerRefNos(bpmTaskReqVo, pageParam);
        return Pages.convert(tasksList, BpmTaskResVo.class);
    }

    @Override
    public List<BpmTaskResVo> findInitiatorByProcessInstanceId(Long processInstanceId) {
        List<BpmTaskVo> taskVos = new ArrayList<>();
        try {
            // As in findTaskListByProcessInstanceId, only BeansException is caught. The result is
            // converted to BpmTaskResVo and is empty when there are no rows.
            Assert.notNull(processInstanceId, "processInstanceId must not be null!");
            List<BpmTask> tasks = bpmQueryDao.findInitiatorByProcessInstanceId(processInstanceId);
            if (tasks != null) {
                for (int i = 0; i < tasks.size(); i++) {
                    BpmTaskVo bpmTaskVo = new BpmTaskVo();
                    BeanUtils.copyProperties(tasks.get(i), bpmTaskVo);
                    taskVos.add(bpmTaskVo);
                }
            }
        } catch (BeansException e) {
            LOGGER.error("根据processInstanceId查询发起人失败，入参processInstanceId=" + processInstanceId + "异常信息：" + e.getLocalizedMessage(), e);
        }
        return Pages.convert(taskVos, BpmTaskResVo.class);
    }

	@Override
	public List<BpmTaskVo> findTastByInnerRefNosNoPage(BpmTaskReqVo bpmTaskReqVo) {
		List<String> innerRefNos = bpmTaskReqVo.getInnerRefNos();
		ArrayList<String> innerRefNoList = innerRefNos == null ? null : new ArrayList<>(innerRefNos);
		if (innerRefNoList == null || innerRefNoList.isEmpty()) {
		    return new ArrayList<>();
		}
		List<BpmTaskVo> tasksList =  bpmQueryDao.findTastByInnerRefNosNoPage(bpmTaskReqVo);
		List<BpmTaskVo> returnTaskVoList = new ArrayList<>();
		if (tasksList != null && tasksList.size() > 0) {
			for (BpmTaskVo bpmTaskVo : tasksList) {
				// Keeps a task only if its status is not "Processed", it is not the request's own
				// task, and its process description is not "reminder". Because Objects.equals is
				// used, a null request taskId excludes tasks whose id is also null.
				if(!"Processed".equals(bpmTaskVo.getStatus())
						&& !Objects.equals(bpmTaskReqVo.getTaskId(), bpmTaskVo.getTaskId())
						&& !"reminder".equals(bpmTaskVo.getProcessDesc())){
					returnTaskVoList.add(bpmTaskVo);
				}
			}
		}
		return returnTaskVoList;
	}

}
