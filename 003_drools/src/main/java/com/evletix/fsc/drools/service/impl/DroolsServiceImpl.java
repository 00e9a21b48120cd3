/*
 * Runs rules on a KIE server through its REST container endpoint. Each public entry point creates
 * a globals map holding an empty HashMap under "resultMap" and an empty ArrayList under
 * "resultList". post or postList then builds a JSON command batch in a fixed order: insert the
 * object or list, set each global, set focus on the agenda group, fire all rules. The batch is
 * sent with basic auth through the injected RestTemplate. conver or converList then turn the reply
 * into a RuleResult. The inserted data comes back under the out-identifier DEFAULT and is rebuilt
 * as the caller's class, while globals come back under their own names.
 */
package com.evletix.fsc.drools.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.evletix.fsc.drools.model.RuleResult;
import com.evletix.fsc.drools.service.DroolsService;
import com.evletix.fsc.drools.service.PropertiesService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.MapUtils;
import org.kie.api.runtime.ExecutionResults;
import org.kie.server.api.model.ServiceResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * 规则执行服务.
 *
 */
public class DroolsServiceImpl implements DroolsService {

    /**
     * Created per instance from getClass(), so a subclass logs under its own class name.
     */
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Both dependencies are field-injected. An instance built with new outside Spring has null
     * fields and fails on the first request.
     */
    @Autowired
    private PropertiesService propertiesService;

    @Autowired
    private RestTemplate restTemplate;

    /**
     * Used both as the out-identifier in the insert command and as the key conver/converList look
     * for in the reply, so the two uses must stay equal. A global with this same name would be
     * matched as the inserted object too.
     */
    protected static final String OBJECT_IDENTIFIER = "DEFAULT";

    /**
     * Takes caller-supplied globals; the public overload below always supplies the two default
     * containers.
     */
    private <T> RuleResult executeRule(String artifactId, String agendaGroup, String ksession, T insertObject, Map<String, Object> globalMap) {
        return post(artifactId, agendaGroup, ksession, insertObject, globalMap);
    }

    @Override
    public <T> RuleResult executeRule(String artifactId, String agendaGroup, String ksession, T insertObject) {
        // Each entry becomes a set-global command and later acts as the filter on the reply. Only
        // values the server returns under "resultMap" or "resultList" reach RuleResult.resultMap.
        Map<String, Object> globalMap = new HashMap<String, Object>(4);
        HashMap<Object, Object> resultMap = new HashMap<>(16);
        ArrayList<Object> resultList = new ArrayList<>();
        globalMap.put("resultMap",resultMap);
        globalMap.put("resultList",resultList);
        return executeRule(artifactId, agendaGroup, ksession, insertObject, globalMap);
    }

    private <T> RuleResult executeRulesBatch(String artifactId, String agendaGroup, String ksession, List<T> list, Map<String, Object> globalMap) {
        return postList(artifactId, agendaGroup, ksession, list, globalMap);
    }

    @Override
    public <T> RuleResult executeRulesBatch(String artifactId, String agendaGroup, String ksession, List<T> list) {
        // Same two globals as the single-object path, so batch and single results use the same
        // resultMap keys.
        Map<String, Object> globalMap = new HashMap<String, Object>(4);
        HashMap<Object, Object> resultMap = new HashMap<>(16);
        ArrayList<Object> resultList = new ArrayList<Object>();
        globalMap.put("resultMap",resultMap);
        globalMap.put("resultList",resultList);
        return executeRulesBatch(artifactId, agendaGroup, ksession, list, globalMap);
    }

    /**
     * 规则执行
     *
     * @param artifactId
     * @param agendaGroup
     * @param ksession
     * @param o
     * @param globalMap
     * @param maxCount
     * @return
     */
    private ServiceResponse<ExecutionResults> execute(String artifactId, String agendaGroup, String ksession, Object o, Map<String, Object> globalMap, Integer maxCount) {

        return null;
    }

    /**
     * 规则执行
     *
     * @param artifactId
     * @param agendaGroup
     * @param ksession
     * @param globalMap
     * @param maxCount
     * @param o
     * @return
     */
    private ServiceResponse<ExecutionResults> execute(String artifactId, String agendaGroup, String ksession, Map<String, Object> globalMap, Integer maxCount, Object... o) {

        return null;
    }

    /**
     * 以POST请求方式调用规则
     *
     * @param artifactId  容器标识
     * @param agendaGroup 议程组
     * @param ksession    会话
     * @param object      插入对象
     * @param globalMap   全局变量
     */
    private <T> RuleResult<T> post(String artifactId, String agendaGroup, String ksession, T object, Map<String, Object> globalMap) {

        // With a base URL "<base>" and artifactId "rules1", this yields
        // "<base>/containers/instances/rules1". artifactId is appended without URL encoding.
        String url = propertiesService.getKieServerUrl() + "/containers/instances/" + artifactId;

        //请求body表单
        Map<String, Object> params = new HashMap<>(16);
        // "lookup" names the KIE session, configured in the container, that runs the batch.
        params.put("lookup", ksession);
        List<Object> commandsList = new ArrayList<>();

        //insert操作指令
        Map<String, Object> insert = new HashMap<>(2);
        Map<String, Object> objectCommand = new HashMap<>(8);
        Map<String, Object> object1 = new HashMap<>(2);
        // Wrapped in a map keyed by the fully qualified class name so the server can rebuild the
        // right type, e.g. {"com.evletix.fsc.drools.model.Notification":{...}}. A null object
        // throws NullPointerException here.
        object1.put(object.getClass().getName(), object);
        objectCommand.put("object", object1);
        objectCommand.put("out-identifier", OBJECT_IDENTIFIER);
        // Makes the server return the fact after the rules fire, under DEFAULT. That returned fact
        // is what conver maps into insertObject.
        objectCommand.put("return-object", true);
        insert.put("insert", objectCommand);
        commandsList.add(insert);

        //全局变量
        if (MapUtils.isNotEmpty(globalMap)) {

            // Each global becomes its own set-global command with the value wrapped by class name,
            // e.g.
            // {"identifier":"resultMap","out-identifier":"resultMap","object":{"java.util.HashMap":{}}}.
            // The out-identifier makes the server send the global's final value back. A null value
            // throws at getClass().
            Iterator<Map.Entry<String, Object>> it = globalMap.entrySet().iterator();

            while (it.hasNext()) {

                Map.Entry<String, Object> entry = it.next();
                Map<String, Object> globalCommand = new HashMap<>(2);
                Map<String, Object> global1 = new HashMap<>(8);
                Map<String, Object> global2 = new HashMap<>(2);
                global1.put("identifier", entry.getKey());
                global1.put("out-identifier", entry.getKey());
                Object vObject = entry.getValue();
                global2.put(vObject.getClass().getName(), vObject);
                global1.put("object", global2);
                globalCommand.put("set-global", global1);
                commandsList.add(globalCommand);
            }

        }

        //focus
        Map<String, Object> focus = new HashMap<>(2);
        // Focus is added after the insert and globals and before fire-all-rules. The batch runs in
        // list order, so the agenda group is active when rules fire.
        Map<String, Object> focus1 = new HashMap<>(2);
        focus1.put("name", agendaGroup);
        focus.put("set-focus", focus1);
        commandsList.add(focus);

        //规则执行所有规则
        Map<String, Object> fireAllRules = new HashMap<String, Object>(2);
        // An empty options map sets no max count.
        fireAllRules.put("fire-all-rules", new HashMap<String, Object>(2));
        commandsList.add(fireAllRules);

        params.put("commands", commandsList);

        //header
        HttpHeaders headers = new HttpHeaders();
        // The basic-auth header is rebuilt from the current credentials on every request.
        headers.add("Authorization", getHeader());
        headers.add("Content-Type", "application/json");
        headers.add("X-KIE-ContentType", "JSON");
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));

        // With RestTemplate's default error handler, a 4xx or 5xx reply throws a
        // RestClientException here and never reaches conver. The body is parsed by the registered
        // JSON message converter.
        ResponseEntity<JSONObject> postResult = restTemplate.postForEntity(url, new HttpEntity<>(params, headers), JSONObject.class);

        JSONObject body = postResult.getBody();

        // The original object is passed along only so conver knows which class to rebuild the
        // returned fact as.
        return conver(body, object, globalMap);
    }


    /**
     * 以POST请求方式调用规则
     *
     * @param artifactId
     * @param agendaGroup
     * @param ksession
     * @param list
     * @param globalMap
     */
    private <T> RuleResult<T> postList(String artifactId, String agendaGroup, String ksession, List<T> list, Map<String, Object> globalMap) {

        String url = propertiesService.getKieServerUrl() + "/containers/instances/" + artifactId;

        //请求body表单
        Map<String, Object> params = new HashMap<>(16);
        params.put("lookup", ksession);
        List<Object> commandList = new ArrayList<>();

        //insert操作指令
        Map<String, Object> insert = new HashMap<>(2);
        Map<String, Object> objectCommand = new HashMap<>(8);
        Map<String, Object> object1 = new HashMap<>(2);

        // Each element is wrapped by its own class name, and the whole list goes under
        // "java.util.List". For two Notification items this gives
        // {"java.util.List":[{"com.evletix.fsc.drools.model.Notification":{...}},{...}]}. One
        // insert command carries the list as a single object. A null element throws at getClass().
        List<Object> object2 = new ArrayList<>();
        for (int i = 0, len = list.size(); i < len; i++) {
            Map<String, Object> object2Map = new HashMap<>(16);
            T t = list.get(i);
            object2Map.put(t.getClass().getName(), t);
            object2.add(object2Map);
        }
        object1.put("java.util.List", object2);

        objectCommand.put("object", object1);
        objectCommand.put("out-identifier", OBJECT_IDENTIFIER);
        objectCommand.put("return-object", true);
        insert.put("insert", objectCommand);
        commandList.add(insert);

        //全局变量
        if (MapUtils.isNotEmpty(globalMap)) {

            // Globals, focus and fire-all-rules are built exactly as in post, so changes to the
            // command format must be made in both methods.
            Iterator<Map.Entry<String, Object>> it = globalMap.entrySet().iterator();

            while (it.hasNext()) {

                Map.Entry<String, Object> entry = it.next();
                Map<String, Object> globalCommand = new HashMap<>(2);
                Map<String, Object> global1 = new HashMap<>(8);
                Map<String, Object> global2 = new HashMap<>(2);
                global1.put("identifier", entry.getKey());
                global1.put("out-identifier", entry.getKey());
                Object vObject = entry.getValue();
                global2.put(vObject.getClass().getName(), vObject);
                global1.put("object", global2);
                globalCommand.put("set-global", global1);
                commandList.add(globalCommand);
            }

        }

        //focus
        Map<String, Object> focus = new HashMap<>(2);
        Map<String, Object> focus1 = new HashMap<>(2);
        focus1.put("name", agendaGroup);
        focus.put("set-focus", focus1);
        commandList.add(focus);

        //规则执行所有规则
        Map<String, Object> fireAllRules = new HashMap<>(2);
        fireAllRules.put("fire-all-rules", new HashMap<String, Object>(2));
        commandList.add(fireAllRules);

        params.put("commands", commandList);

        //header
        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", getHeader());
        headers.add("Content-Type", "application/json");
        headers.add("X-KIE-ContentType", "JSON");
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));

        ResponseEntity<JSONObject> postResult = restTemplate.postForEntity(url, new HttpEntity<>(params, headers), JSONObject.class);

        JSONObject body = postResult.getBody();

        // The list is passed so converList can take the element class from its first item.
        return converList(body, list, globalMap);
    }

    /**
     * http response 内容转换
     *
     * @param body
     * @param object
     * @param globalMap
     * @param <T>
     * @return
     */
    private <T> RuleResult<T> conver(JSONObject body, T object, Map<String, Object> globalMap) {

        LOG.debug("Drools service execution-results: {}", body.toJSONString());

        // For any type other than SUCCESS, including a missing one, only type and msg are copied
        // back. insertObject and resultMap stay null.
        if (!RuleResult.SUCCESS.equals(body.getString("type"))) {
            RuleResult result = new RuleResult();
            result.setResponseType(body.getString("type"));
            result.setResponseMsg(body.getString("msg"));
            return result;
        }

        RuleResult<T> result = new RuleResult<>();
        result.setResponseType(body.getString("type"));
        result.setResponseMsg(body.getString("msg"));

        // The runtime class of the caller's object decides both the key looked up in DEFAULT's
        // value and the target type of the cast.
        Class<?> clazz = object.getClass();

        //response type=SUCCESS,有result
        Map<String,Object> json = body.getObject("result", Map.class);
        // If "execution-results" is absent, resultList stays null and the result carries no
        // resultMap at all. That is null, not an empty map.
        Map<String,Object> execution_results = (Map<String,Object>)json.get("execution-results");

        List<Map<String, Object>> resultList = null;
        if (null != execution_results && execution_results.containsKey("results")) {
            resultList = (List<Map<String, Object>>)execution_results.get("results");
        }

        if (null != resultList &&resultList.size() > 0) {
            Map<String, Object> resultMap = new HashMap<>(16);
            for (int i = 0, len = resultList.size(); i < len; i++) {
                Map<String, Object> resultObject = resultList.get(i);
                // Each entry in "results" has a "key" (an out-identifier) and a "value". With the
                // default globals, the reply has entries for "resultMap", "resultList" and
                // "DEFAULT".
                String key = (String)resultObject.get("key");
                //globalMap全局变量过滤
                if (globalMap != null && globalMap.containsKey(key)) {
                    // Only keys sent as globals are kept. For example, a results list of
                    // [resultMap, resultList, DEFAULT] gives a two-entry resultMap, and DEFAULT is
                    // handled below.
                    resultMap.put(key, resultObject.get("value"));
                }
                if (OBJECT_IDENTIFIER.equals(key)) {
                    // DEFAULT's value is wrapped by class name, as in the request. If the server
                    // used another class key, vObject is null. TypeUtils.cast converts the JSON
                    // map into an instance of clazz using the global ParserConfig.
                    Object vObject = ((Map<String, Object>)resultObject.get("value")).get(clazz.getName()) ;
                    T resultT = (T)TypeUtils.cast(vObject,  clazz,ParserConfig.getGlobalInstance());
                    result.setInsertObject(resultT);
                }
            }
            result.setResultMap(resultMap);
        }
        return result;
    }


    /**
     * http response 内容转换
     *
     * @param body
     * @param list
     * @param globalMap
     * @param <T>
     * @return
     */
    private <T> RuleResult<T> converList(JSONObject body, List<T> list, Map<String, Object> globalMap) {

        if (!RuleResult.SUCCESS.equals(body.getString("type"))) {
            RuleResult result = new RuleResult();
            result.setResponseType(body.getString("type"));
            result.setResponseMsg(body.getString("msg"));
            return result;
        }

        // Unlike conver, this chain does not check for missing objects. A SUCCESS reply without
        // "result" or "execution-results" throws NullPointerException here.
        JSONArray resultList = body.getJSONObject("result").getJSONObject("execution-results").getJSONArray("results");
        RuleResult<T> result = new RuleResult<>();
        result.setResponseType(body.getString("type"));
        result.setResponseMsg(body.getString("msg"));

        // The element class comes from the first item only, so every returned element is rebuilt
        // as that type. With an empty list clazz is null, and a non-empty DEFAULT array would then
        // fail at clazz.getName().
        T object = list.isEmpty() ? null : list.get(0);
        Class<?> clazz = object == null ? null : object.getClass();

        //response type=SUCCESS,有result
        if (resultList != null && resultList.size() > 0) {
            Map<String, Object> resultMap = new HashMap<>(16);
            for (int i = 0, len = resultList.size(); i < len; i++) {
                JSONObject resultObject = resultList.getJSONObject(i);
                String key = resultObject.getString("key");
                //globalMap全局变量过滤
                if (globalMap != null && globalMap.containsKey(key)) {
                    // Same global-name filter as in conver.
                    resultMap.put(key, resultObject.get("value"));
                }
                if (OBJECT_IDENTIFIER.equals(key)) {
                    List<T> vList = new ArrayList<>();
                    // Each array element is unwrapped by class name and converted with
                    // toJavaObject. A missing or empty array still sets an empty, non-null
                    // insertList.
                    JSONArray vJSONArray = resultObject.getJSONArray("value");
                    if (vJSONArray != null && vJSONArray.size() > 0) {
                        for (int j = 0, lenj = vJSONArray.size(); j < lenj; j++) {
                            JSONObject vObject = vJSONArray.getJSONObject(j).getJSONObject(clazz.getName());
                            T resultT = (T) vObject.toJavaObject(clazz);
                            vList.add(resultT);
                        }
                    }
                    result.setInsertList(vList);
                }
            }
            result.setResultMap(resultMap);
        }

        return result;
    }

    /**
     * KieServer的认证用户密码表头
     *
     * @return
     */

    private String getHeader() {
        // Builds HTTP Basic credentials as "username:password" in Base64. For example, user "u"
        // and password "p" give "u:p" and the header "Basic dTpw". A null username or password is
        // concatenated as the text "null".
        String auth = propertiesService.getKieServerUsername() +
                ":" + propertiesService.getKieServerPassword();
        byte[] encodeAuth = new byte[0];
        try {
            // UTF-8 is always supported, so the catch is not reached in practice. If it were, the
            // header would be "Basic " with no credentials.
            encodeAuth = Base64.encodeBase64(auth.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuilder authHeader = new StringBuilder();
        // The Base64 output is pure ASCII, so decoding it with the platform charset gives the same
        // text.
        authHeader.append("Basic ").append(new String(encodeAuth));
        return authHeader.toString();
    }

}
