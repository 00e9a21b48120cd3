/*
 * Gives subclasses REST helpers for a KIE server and a dispatch step that assigns actors and
 * groups to the next workflow nodes. post builds the call URL from the configured server URL,
 * marshals the body to JSON and wraps the outcome in a JSONObject holding resCode and resData;
 * put, get and delete produce the same shape through exchange. invokeDispatchDrools walks the
 * branch map of a BpmMainVo, calls nodeDispatchHandler for each target node or instance, then
 * copies the results into the caller's params map. nodeDispatchHandler posts to the configured
 * dispatch URL, rewrites the node's actors and groups from the reply, and can add a stored
 * assignment user.
 */
package com.evletix.fsc.bpm.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.evletix.fsc.bpm.conf.BpmConfig;
import com.evletix.fsc.bpm.constant.BpmConstants;
import com.evletix.fsc.bpm.dao.BpmAssignConfigDao;
import com.evletix.fsc.bpm.dao.BpmQueryDao;
import com.evletix.fsc.bpm.exception.BpmException;
import com.evletix.fsc.bpm.vo.BpmMainVo;
import com.evletix.fsc.bpm.vo.BpmNodeVariableVo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.kie.server.api.marshalling.Marshaller;
import org.kie.server.api.marshalling.MarshallerFactory;
import org.kie.server.api.marshalling.MarshallingFormat;
import org.kie.server.api.rest.RestURI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * 描述: 公用接口
 */
public abstract class BaseBpmService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseBpmService.class);

    @Autowired
    protected BpmConfig bpmConfig;

    @Autowired
    protected RestTemplate restTemplate;

    @Autowired
    protected BpmQueryDao bpmQueryDao;
    @Autowired
    private BpmAssignConfigDao bpmAssignConfigDao;

    /**
     * Created on the first getMarshaller call and reused by every request method afterwards.
     */
    protected Marshaller marshaller;

    static {
        // These are JVM-wide system properties set once when the class is initialised, so they
        // apply to the whole process rather than to one service instance.
        System.setProperty("org.kie.server.bypass.auth.user", "true");
        System.setProperty("org.jbpm.ht.callback", "db");
        System.setProperty("org.jbpm.ht.userinfo", "db");
    }

    protected Marshaller getMarshaller() {
        if (marshaller == null) {
            // Prefers the calling thread's context class loader, so types visible to that thread
            // can be unmarshalled, and falls back to this class's own loader when the thread has
            // none.
            marshaller = MarshallerFactory.getMarshaller(null, MarshallingFormat.JSON, Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : BaseBpmService.class.getClassLoader());
        }
        return marshaller;
    }

    /**
     * 描述:POST方式请求,默认返回结果类型为String
     */
    @SafeVarargs
    protected final JSONObject post(String template, Map<String, Object> urlParams, Object bodyObject, Map<String, String>... headMap) {
        // Fixes the result type to String, so resData holds the response body as unmarshalled into
        // a String.
        return post(template, urlParams, bodyObject, String.class, headMap);
    }

    /**
     * 描述:POST方式请求
     */
    @SafeVarargs
    protected final JSONObject post(String template, Map<String, Object> urlParams, Object bodyObject, Class<?> resultType, Map<String, String>... headMap) {
        // resCode starts as failure and becomes success only on 200 or 201; a 204 leaves failure
        // here, whereas exchange also accepts 204.
        JSONObject jo = new JSONObject();
        jo.put("resCode", BpmConstants.RESPONSE_FAILURE);
        Object resData = null;
        try {
            // Fills the template's placeholders from urlParams and prefixes the configured KIE
            // server URL.
            String callUrl = RestURI.build(bpmConfig.getKieServerUrl(), template, urlParams);
            LOGGER.info("***BPM-LOG***callUrl:{}", callUrl);

            HttpHeaders headers = getHttpHeaders(headMap);
            // The body is turned into a JSON string by the KIE marshaller, so RestTemplate sends
            // that text as-is under the JSON content type set in getHttpHeaders.
            HttpEntity<String> httpEntity = new HttpEntity<>(getMarshaller().marshall(bodyObject), headers);
            // The reply is read as a raw String so the KIE marshaller, not RestTemplate, maps it
            // to resultType.
            ResponseEntity<String> responseEntity = this.restTemplate.postForEntity(callUrl, httpEntity, String.class);
            HttpStatusCode statusCode = responseEntity.getStatusCode();
            if (HttpStatus.OK.equals(statusCode) || HttpStatus.CREATED.equals(statusCode)) {
                jo.put("resCode", BpmConstants.RESPONSE_SUCCESS);
            }
            String body = responseEntity.getBody();
            // A blank body leaves resData null while resCode still reflects the status.
            if (StringUtils.isNotBlank(body)) {
                resData = getMarshaller().unmarshall(responseEntity.getBody(), resultType);
            }
        } catch (HttpClientErrorException e) {
            // Client errors keep resCode as failure and return the exception message; a 404 is
            // reported with the fixed text "Permission Denied!" instead.
            resData = e.getLocalizedMessage();
            if (HttpStatus.NOT_FOUND.value() == e.getStatusCode().value()) {
                resData = "Permission Denied!";
            }
            LOGGER.error("***BPM-LOG***" + e.getLocalizedMessage(), e);
        } catch (Exception e) {
            // Resetting is needed because a 200 may already have set success before unmarshalling
            // threw.
            jo.put("resCode", BpmConstants.RESPONSE_FAILURE);
            resData = e.getMessage();
            LOGGER.error("***BPM-LOG***" + e.getLocalizedMessage(), e);
        }
        // resData is always present in the result, possibly null.
        jo.put("resData", resData);
        return jo;
    }

    /**
     * 描述:PUT方式请求
     */
    @SafeVarargs
    protected final JSONObject put(String template, Map<String, Object> urlParams, Object bodyObject, Map<String, String>... headMap) {
        String callUrl = RestURI.build(bpmConfig.getKieServerUrl(), template, urlParams);
        HttpHeaders headers = getHttpHeaders(headMap);
        // The body is marshalled to a JSON string here, and the result type is fixed to String.
        return exchange(callUrl, HttpMethod.PUT, headers, getMarshaller().marshall(bodyObject), String.class);
    }

    /**
     * 描述:GET方式请求
     */
    @SafeVarargs
    protected final JSONObject get(String template, Map<String, Object> urlParams, Class<?> resultType, Map<String, String>... headMap) {
        String callUrl = RestURI.build(bpmConfig.getKieServerUrl(), template, urlParams);
        HttpHeaders headers = getHttpHeaders(headMap);
        // GET sends no body; the decoded reply is returned in resData as resultType.
        return exchange(callUrl, HttpMethod.GET, headers, null, resultType);
    }

    /**
     * 描述:DELETE方式请求
     */
    @SafeVarargs
    protected final JSONObject delete(String template, Map<String, Object> urlParams, Class<?> resultType, Map<String, String>... headMap) {
        String callUrl = RestURI.build(bpmConfig.getKieServerUrl(), template, urlParams);
        HttpHeaders headers = getHttpHeaders(headMap);
        return exchange(callUrl, HttpMethod.DELETE, headers, null, resultType);
    }

    /**
     * 描述:通过exchange方式请求
     */
    private JSONObject exchange(String callUrl, HttpMethod httpMethod, HttpHeaders headers, Object bodyObject, Class<?> resultType) {
        // Shared by put, get and delete; on any exception resCode stays failure unless a success
        // status was already recorded before the exception.
        JSONObject jo = new JSONObject();
        jo.put("resCode", BpmConstants.RESPONSE_FAILURE);
        Object resData = null;
        try {
            // bodyObject is passed through unchanged, so for put it is already the marshalled JSON
            // string.
            ResponseEntity<String> responseEntity = this.restTemplate.exchange(callUrl, httpMethod, new HttpEntity<>(bodyObject, headers), String.class);
            HttpStatusCode statusCode = responseEntity.getStatusCode();
            if (HttpStatus.OK.equals(statusCode) || HttpStatus.CREATED.equals(statusCode)
                    || HttpStatus.NO_CONTENT.equals(statusCode)) {
                jo.put("resCode", BpmConstants.RESPONSE_SUCCESS);
            }
            String body = responseEntity.getBody();
            if (StringUtils.isNotBlank(body)) {
                resData = getMarshaller().unmarshall(responseEntity.getBody(), resultType);
            }
        } catch (HttpClientErrorException e) {
            resData = e.getLocalizedMessage();
            if (HttpStatus.NOT_FOUND.value() == e.getStatusCode().value()) {
                resData = "Permission Denied!";
            }
            LOGGER.error("***BPM-LOG***" + e.getLocalizedMessage(), e);
        } catch (Exception e) {
            // Unlike post, resCode is not reset here, so a 200 whose body fails to unmarshall
            // still reports success with the error message as resData.
            resData = e.getLocalizedMessage();
            LOGGER.error("***BPM-LOG***" + e.getLocalizedMessage(), e);
        }
        jo.put("resData", resData);
        return jo;
    }

    /**
     * 调用决策服务进行派工
     */
    @SuppressWarnings("unchecked")
    public void invokeDispatchDrools(Map<String, Object> params, BpmMainVo bpmMainVo) {
        // Expects getMultiBranchMap to be non-null and its keys to equal each entry's nodeCode,
        // since the single-branch lookups further down use nodeCode as the key.
        @SuppressWarnings("rawtypes")
        Map<String, BpmNodeVariableVo> multiBranchMap = bpmMainVo.getMultiBranchMap();
        // 若是提交之后就直接进入到End节点的话，则不进行后续的处理
        if (multiBranchMap.size() == 1 && "End".equals(multiBranchMap.entrySet().iterator().next().getKey())) {
            // A map holding only "End" means the submission finishes the process, so no dispatch
            // runs and params stay untouched.
            return;
        }
        // When a top-level multi-instance list exists it takes precedence over each node's own
        // multi-instance list.
        List<Map<String, BpmNodeVariableVo>> multiInstanceList = bpmMainVo.getMultiInstanceList();
        String nextNodeCode = null;
        try {
            for (Iterator<Entry<String, BpmNodeVariableVo>> iterator = multiBranchMap.entrySet().iterator(); iterator.hasNext(); ) {
                Entry<String, BpmNodeVariableVo> next = iterator.next();
                // 节点变量
                BpmNodeVariableVo nextNodeVo = next.getValue();
                // After the loop this holds the node code of the last entry, which is only
                // meaningful in the single-branch case below.
                nextNodeCode = nextNodeVo.getNodeCode();
                // 多实例集合，也可能下一环节是多实例节点
                List<BpmNodeVariableVo> nodeMultiInstanceList = nextNodeVo.getMultiInstanceList();

                BpmNodeVariableVo nvo;
                // 如果多实例集合不为null，需要对多实例集合中的每个实例进行独立派工
                if (multiInstanceList != null) {
                    for (int i = 0; i < multiInstanceList.size(); i++) {
                        // Each instance map is looked up by the current node code; a missing entry
                        // gives null, which fails inside nodeDispatchHandler and surfaces as the
                        // exception below.
                        nvo = multiInstanceList.get(i).get(nextNodeCode);
                        nodeDispatchHandler(bpmMainVo, nvo);
                    }
                } else if (nodeMultiInstanceList != null) {
                    for (int i = 0; i < nodeMultiInstanceList.size(); i++) {
                        nvo = nodeMultiInstanceList.get(i);
                        nodeDispatchHandler(bpmMainVo, nvo);
                    }
                } else {
                    nodeDispatchHandler(bpmMainVo, nextNodeVo);
                }
            }
        } catch (Exception e) {
            // Every failure, including a BpmException raised by the handler, is rewrapped with
            // this message.
            throw new BpmException("派工异常！", e);
        }

        // With a dispatch signal, the chosen result goes under the single key "dispatchSignal";
        // otherwise it goes under separate keys. An empty branch map adds nothing in either case.
        Object dispatchSignal = bpmMainVo.getDispatchSignal();
        if (dispatchSignal != null) {
            // 包含多实例任务分派
            if (multiInstanceList != null) {
                params.put("dispatchSignal", multiInstanceList);
            } else if (multiBranchMap.size() == 1) {
                // 单分支流程分派
                params.put("dispatchSignal", multiBranchMap.get(nextNodeCode));
            } else if (multiBranchMap.size() > 1) {
                // 多分支流程分派
                params.put("dispatchSignal", multiBranchMap);
            }
        } else {
            // 包含多实例任务分派
            if (multiInstanceList != null) {
                // The multi-instance list is placed by reference, so the actors and groups
                // nodeDispatchHandler wrote into its entries are what the caller receives.
                params.put("multiInstanceList", multiInstanceList);
            } else if (multiBranchMap.size() == 1) {
                // 单分支流程分派
                BpmNodeVariableVo vo = multiBranchMap.get(nextNodeCode);
                // Only non-blank values are copied into both params and bpmMainVo, so a blank
                // result keeps whatever values they already had.
                if (StringUtils.isNotBlank(vo.getActors())) {
                    params.put("actors", vo.getActors());
                    bpmMainVo.setActors(vo.getActors());
                }
                if (StringUtils.isNotBlank(vo.getGroups())) {
                    params.put("groups", vo.getGroups());
                    bpmMainVo.setGroups(vo.getGroups());
                }
            } else if (multiBranchMap.size() > 1) {
                // 多分支流程分派
                params.put("multiBranchMap", multiBranchMap);
            }
        }
    }

    /**
     * Fills a request from the node and main objects, posts it to the dispatch service, then
     * settles the node's actors and groups from the reply; all errors come out as BpmException.
     */
    public void nodeDispatchHandler(BpmMainVo bpmMainVo, BpmNodeVariableVo nvo) {
        // checkInd为false或End节点时不派工
        if (!nvo.getCheckInd() || "End".equals(nvo.getNodeCode())) {
            // Nodes with checkInd false, and the End node, keep their actors and groups unchanged.
            return;
        }

        // 派工因子优先取节点自身的，未赋值则从bpmMainVo中获取
        JSONObject dispatchVo = nvo.getDispatchVo();
        if (dispatchVo == null) {
            // When the node has no factors of its own, the main object's JSONObject is used and
            // mutated directly, so every such node writes into the same shared object and
            // overwrites the previous node's fields.
            dispatchVo = bpmMainVo.getDispatchVo();
        }
        if (dispatchVo == null) {
            throw new BpmException("派工因子对象dispatchVo不能为空！");
        }
        dispatchVo.put("userCode", bpmMainVo.getUserCode());
        // 未指定isApprove时，按是否为当前节点判断
        if (dispatchVo.getBoolean("isApprove") == null) {
            // Example: the main nodeCode is "A"; target node "A" gets true and target node "B"
            // gets false. A value the caller already set is kept.
            dispatchVo.put("isApprove", bpmMainVo.getNodeCode().equals(nvo.getNodeCode()));
        }
        dispatchVo.put("processId", nvo.getProcessId());
        dispatchVo.put("nodeCode", nvo.getNodeCode());
        dispatchVo.put("dispatchRuleCode", nvo.getDispatchRuleCode());
        dispatchVo.put("exclActors", nvo.getExclActors());
        dispatchVo.put("actors", nvo.getActors());

        // 关联InnerRefNo，未传入时按流程实例查询
        if (StringUtils.isNotBlank(bpmMainVo.getInnerRefNo())) {
            dispatchVo.put("innerRefNo", bpmMainVo.getInnerRefNo());
        } else {
            // Without a caller-supplied value, the reference number is looked up from the process
            // instance id.
            dispatchVo.put("innerRefNo", bpmQueryDao.findInnerRefNoByProcessInstanceId(bpmMainVo.getProcessInstanceId()));
        }
        try {
            String dispatchUrl = bpmConfig.getDispatchUrl();
            if (StringUtils.isBlank(dispatchUrl)) {
                throw new BpmException("未配置bpm:dispatchUrl属性！");
            }
            // 获取派工配置信息
            JSONObject resData = null;
            // The dispatch service must return resCode equal to the success constant; otherwise
            // its resMsg becomes the exception text.
            JSONObject res = this.restTemplate.postForEntity(dispatchUrl, dispatchVo, JSONObject.class).getBody();
            if (!BpmConstants.RESPONSE_SUCCESS.equals(res.getString("resCode"))) {
                throw new BpmException("派工失败，返回信息：" + res.getString("resMsg"));
            } else {
                resData = res.getJSONObject("resData");
            }
            // Example: node actors "u1" and reply users "u1" match exactly, so actorValid is true;
            // node groups "g2" and reply groupNo "g1,g2" give ",g1,g2," containing ",g2,", so
            // groupValid is true. The comma wrapping stops "g" from matching inside "g1".
            boolean actorValid = false;
            boolean groupValid = false;
            String userCode = resData.getString("users");
            String groups = resData.getString("groupNo");
            // 校验actor和group是否合法
            if (StringUtils.isNotBlank(nvo.getActors()) && StringUtils.isNotBlank(userCode) && userCode.equals(nvo.getActors())) {
                actorValid = true;
            }
            if (StringUtils.isNotBlank(nvo.getGroups()) && StringUtils.isNotBlank(groups) && ("," + groups + ",").contains("," + nvo.getGroups() + ",")) {
                groupValid = true;
            }
            // 如果返回参数actors和groups都不合法或没有，则取不为空的那一个，放到nvo中
            if (!actorValid) {
                if (!groupValid && StringUtils.isNotBlank(userCode)) {
                    nvo.setActors(userCode);
                } else {
                    nvo.setActors(null);
                }
            }
            if (!groupValid) {
                if (!actorValid && StringUtils.isNotBlank(groups)) {
                    nvo.setGroups(groups);
                } else {
                    nvo.setGroups(null);
                }
            }
            // 审批节点提交成功后，校验下一节点是否为改派或移交的流程
            if (bpmMainVo.getProcessInstanceId() != null && (
                    !nvo.getProcessId().equals(bpmMainVo.getProcessId())
                            || !nvo.getNodeCode().equals(bpmMainVo.getNodeCode()))) {
                // Runs only for an existing process instance whose target differs from the current
                // node by process or node code; innerProductCode is read from the request object,
                // so it must have been set by the caller.
                Boolean flag = this.checkAssignConfig(dispatchVo.getString("innerProductCode"), nvo.getProcessId(),
                        nvo.getNodeCode());
                // 存在改派/移交配置时
                if (flag) {
                    // The most recent assignment user recorded for this instance and target node.
                    String assignUserCode = bpmAssignConfigDao.findLastAssignUserCode(bpmMainVo.getProcessInstanceId(), nvo.getNodeCode());
                    if (StringUtils.isNotBlank(assignUserCode)) {
                        String oriUserCodes = nvo.getActors();
                        if (StringUtils.isBlank(oriUserCodes)) {
                            // 派工结果为空时，直接设置移交/改派结果
                            nvo.setActors(assignUserCode);
                        } else {
                            // Example: actors "u1,u2" and assignment user "u3" give ",u1,u2,"
                            // without ",u3,", so "u3" is appended and the leading comma is
                            // dropped, giving "u1,u2,u3"; an assignment user of "u2" leaves the
                            // actors unchanged.
                            StringBuffer sf = new StringBuffer(",");
                            sf.append(oriUserCodes.trim()).append(",");
                            StringBuffer assignSf = new StringBuffer(",");
                            assignSf.append(assignUserCode).append(",");
                            // 结果中不包含这个值时，直接添加
                            if (sf.lastIndexOf(assignSf.toString()) == -1) {
                                sf.append(assignUserCode);
                                nvo.setActors(sf.substring(1));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Rewraps everything, including the BpmExceptions thrown above, so callers see one
            // exception type.
            throw new BpmException(e);
        }
    }

    /**
     * 描述：验证是否存在改派/移交数据，获取当前节点是否有改派/移交的数据,如果存在取回潜在审批人中
     */
    private Boolean checkAssignConfig(String innerProductCode, String processId, String nodeCode) {
        // A blank product code skips the database query and disables the assignment merge.
        if (StringUtils.isBlank(innerProductCode)) {
            LOGGER.info("***BPM-LOG***innerProductCode为空，不将改派/移交添加到派工结果中");
            return false;
        }
        LOGGER.info("***BPM-LOG***参数打印：innerProductCode={}，processId={}, nodeCode={}", innerProductCode, processId, nodeCode);
        // The query returns a count of matching configuration rows; any count above zero means a
        // configuration exists.
        int length = bpmAssignConfigDao.findResultByPk(innerProductCode, processId, nodeCode);
        if (length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Every KIE call gets Basic credentials from configuration plus JSON content-type, accept and
     * X-KIE-ContentType headers.
     */
    @SafeVarargs
    private HttpHeaders getHttpHeaders(Map<String, String>... headMap) {
        HttpHeaders headers = new HttpHeaders();
        // Basic认证头
        String token = DatatypeConverter.printBase64Binary((bpmConfig.getKieServerUsername() + ":" + bpmConfig.getKieServerPassword()).getBytes());
        MediaType mediaType = MediaType.parseMediaType("application/json;charset=UTF-8");
        headers.setContentType(mediaType);
        headers.add("Authorization", "Basic " + token);
        headers.add("Accept", MediaType.APPLICATION_JSON.toString());
        headers.add("X-KIE-ContentType", "JSON");

        // Only the first map of the varargs is read; set replaces any default header with the same
        // name, so callers can override Content-Type or Authorization.
        if (headMap != null && headMap.length > 0) {
            for (Iterator<Entry<String, String>> iterator = headMap[0].entrySet().iterator(); iterator.hasNext(); ) {
                Entry<String, String> next = iterator.next();
                headers.set(next.getKey(), next.getValue());
            }
        }
        return headers;
    }

    /**
     * 描述:在queryString后追加同名多值参数
     */
    protected String getAdditionalParams(String inQueryString, String name, List<?> values) {
        // Example: "" with name "status" and values [1, 2] gives "?status=1&status=2". The
        // trailing "&" is removed afterwards, which also removes the lone "?" or "&" added for an
        // empty list, so an empty list leaves the input unchanged. A null list returns the input
        // unchanged.
        StringBuilder queryString = new StringBuilder(inQueryString);
        if (values != null) {
            if (queryString.length() == 0) {
                queryString.append("?");
            } else {
                queryString.append("&");
            }
            for (Object value : values) {
                queryString.append(name).append("=").append(value).append("&");
            }
            queryString.deleteCharAt(queryString.length() - 1);
        }
        return queryString.toString();
    }

    /**
     * 描述:构建分页搜索语句
     */
    protected String getPagingQueryString(String inQueryString, Integer page, Integer pageSize) {
        // Example: "" with page 2 and pageSize 10 gives "?page=2&pageSize=10"; a non-empty input
        // such as "?a=1" gives "?a=1&page=2&pageSize=10".
        StringBuilder queryString = new StringBuilder(inQueryString);
        if (queryString.length() == 0) {
            queryString.append("?");
        } else {
            queryString.append("&");
        }
        queryString.append("page=").append(page).append("&pageSize=").append(pageSize);
        return queryString.toString();
    }
}
