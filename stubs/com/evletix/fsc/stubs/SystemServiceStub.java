package com.evletix.fsc.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in, not a product part: the business-number endpoints of the calling system's system service.
 * A number per groupNo comes from a counter, padded to the SequenceNo config's length and joined with the
 * group's fields in their serial order; numbers recorded as failed are handed out again first; used ones are dropped.
 */
class SystemServiceStub implements HttpHandler {

    static final String PATH = "/system/";

    private final Map<String, Integer> counters = new ConcurrentHashMap<>();

    private final Map<String, Deque<JSONObject>> failed = new ConcurrentHashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(PATH.length());
        JSONObject request = JSON.parseObject(StubServers.body(exchange));
        switch (action) {
            case "business_no/produce" -> StubServers.send(exchange, 200, produce(request));
            case "business_no/record_failed_no" -> {
                failed.computeIfAbsent(request.getString("groupNo"), group -> new ArrayDeque<>()).add(request);
                StubServers.send(exchange, 200, Map.of("resCode", "0000"));
            }
            case "business_no/delete_used_no" -> {
                Deque<JSONObject> queue = failed.get(request.getString("groupNo"));
                if (queue != null) {
                    queue.removeIf(no -> no.getString("businessNo").equals(request.getString("businessNo")));
                }
                StubServers.send(exchange, 200, Map.of("resCode", "0000"));
            }
            default -> StubServers.send(exchange, 404, Map.of("resCode", "0404", "resMsg", "No such service: " + action));
        }
    }

    private JSONObject produce(JSONObject request) {
        String groupNo = request.getString("groupNo");
        Deque<JSONObject> queue = failed.get(groupNo);
        if (queue != null && !queue.isEmpty()) {
            return queue.poll();
        }
        int number = counters.merge(groupNo, 1, Integer::sum);
        List<JSONObject> configs = request.getJSONArray("businessNoConfigVoList").toJavaList(JSONObject.class);
        configs.sort(Comparator.comparingInt(config -> config.getIntValue("serialNo")));
        StringBuilder businessNo = new StringBuilder();
        String sequenceNo = null;
        for (JSONObject config : configs) {
            if ("SequenceNo".equals(config.getString("fieldName"))) {
                sequenceNo = String.format("%0" + Math.max(config.getIntValue("length"), 1) + "d", number);
                businessNo.append(sequenceNo);
            } else if (config.getString("fieldValue") != null) {
                businessNo.append(config.getString("fieldValue"));
            }
        }
        JSONObject result = new JSONObject();
        result.put("businessNo", businessNo.toString());
        result.put("groupNo", groupNo);
        result.put("sequenceNo", sequenceNo);
        result.put("maxNo", number);
        return result;
    }
}
