package com.evletix.fsc.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in, not a product part: the calling system's dispatch service. It picks the users and groups for a node from
 * the rules in {@code dispatch/rules.json} (process id, node code and, where given, rule code), leaving out the
 * excluded actors; with no fitting rule it answers resCode "0001" and a message.
 */
class DispatchServiceStub implements HttpHandler {

    static final String PATH = "/dispatch";

    private final List<JSONObject> rules;

    DispatchServiceStub() throws IOException {
        try (InputStream in = DispatchServiceStub.class.getResourceAsStream("/dispatch/rules.json")) {
            rules = JSON.parseArray(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8), JSONObject.class);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(StubServers.body(exchange));
        String ruleCode = request.getString("dispatchRuleCode");
        JSONObject rule = rules.stream()
                .filter(r -> r.getString("processId").equals(request.getString("processId")) && r.getString("nodeCode").equals(request.getString("nodeCode"))
                        && (ruleCode == null || ruleCode.equals(r.getString("dispatchRuleCode"))))
                .findFirst().orElse(null);
        if (rule == null) {
            StubServers.send(exchange, 200, Map.of("resCode", "0001", "resMsg", "No dispatch rule for " + request.getString("processId")
                    + "/" + request.getString("nodeCode") + "/" + ruleCode));
            return;
        }
        List<String> excluded = Arrays.asList(String.valueOf(request.getString("exclActors")).split(","));
        String users = Arrays.stream(rule.getString("users").split(",")).filter(user -> !excluded.contains(user)).collect(Collectors.joining(","));
        StubServers.send(exchange, 200, Map.of("resCode", "0000", "resMsg", "success", "resData", Map.of("users", users, "groupNo", rule.getString("groupNo"))));
    }
}
