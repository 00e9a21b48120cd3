/*
 * Answers KIE server REST calls for tests: it checks Basic credentials, then runs each
 * rule-container batch on a fresh Drools session that is disposed after the call, caching one
 * compiled rule base per container id (an empty cache entry for a missing DRL), and passes all
 * other paths to KieEngineStub.
 */
package com.evletix.fsc.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.kie.api.KieBase;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.KieSession;
import org.kie.internal.utils.KieHelper;

/**
 * Stand-in, not a product part: the KIE server's REST API. For rule containers it serves
 * {@code POST /containers/instances/{containerId}}: the batch commands it receives (insert, set-global, set-focus,
 * fire-all-rules) run on a real Drools session built from {@code kie/{containerId}.drl} of the test resources,
 * answered in the KIE server's JSON shape; an unknown container answers type FAILURE. Basic credentials are checked.
 * An insert command's object is inserted as it is: a {@code java.util.List} of facts stays one fact, as on the server.
 * The process engine is not rebuilt: {@link KieEngineStub} gives plain answers for the process and task endpoints.
 */
class KieServerStub implements HttpHandler {

    static final String PATH = "/kie-server/services/rest/server";

    static final String USER = "kieserver";

    static final String PASSWORD = "kieserver1!";

    private final Map<String, Optional<KieBase>> kieBases = new ConcurrentHashMap<>();

    private final KieEngineStub engine = new KieEngineStub();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"KIE\"");
            StubServers.send(exchange, 401, Map.of("type", "FAILURE", "msg", "Unauthorized"));
            return;
        }
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/containers/instances/")) {
            StubServers.send(exchange, 200, execute(path.substring("/containers/instances/".length()),
                    JSON.parseObject(StubServers.body(exchange))));
        } else {
            engine.handle(exchange, path);
        }
    }

    private Map<String, Object> execute(String containerId, JSONObject batch) {
        Optional<KieBase> kieBase = kieBases.computeIfAbsent(containerId, KieServerStub::build);
        if (kieBase.isEmpty()) {
            return Map.of("type", "FAILURE", "msg", "Container " + containerId + " is not instantiated.");
        }
        KieSession session = kieBase.get().newKieSession();
        Map<String, Object> outs = new LinkedHashMap<>();
        try {
            // Commands other than insert, set-global, set-focus and fire-all-rules are skipped
            // without error here, unlike the KIE server, which also runs batch commands such as
            // delete or query.
            for (Object item : batch.getJSONArray("commands")) {
                JSONObject command = (JSONObject) item;
                if (command.containsKey("insert")) {
                    JSONObject insert = command.getJSONObject("insert");
                    Map.Entry<String, Object> object = insert.getJSONObject("object").entrySet().iterator().next();
                    Object fact;
                    if ("java.util.List".equals(object.getKey())) {
                        List<Object> elements = new ArrayList<>();
                        List<Map<String, Object>> facts = new ArrayList<>();
                        for (Object element : (JSONArray) object.getValue()) {
                            Map.Entry<String, Object> typed = ((JSONObject) element).entrySet().iterator().next();
                            Object one = toObject(typed);
                            elements.add(one);
                            facts.add(Map.of(typed.getKey(), one));
                        }
                        session.insert(elements);
                        fact = facts;
                    } else {
                        fact = toObject(object);
                        session.insert(fact);
                        fact = Map.of(object.getKey(), fact);
                    }
                    if (insert.getBooleanValue("return-object")) {
                        outs.put(insert.getString("out-identifier"), fact);
                    }
                } else if (command.containsKey("set-global")) {
                    JSONObject global = command.getJSONObject("set-global");
                    Object value = toObject(global.getJSONObject("object").entrySet().iterator().next());
                    session.setGlobal(global.getString("identifier"), value);
                    outs.put(global.getString("out-identifier"), value);
                } else if (command.containsKey("set-focus")) {
                    session.getAgenda().getAgendaGroup(command.getJSONObject("set-focus").getString("name")).setFocus();
                } else if (command.containsKey("fire-all-rules")) {
                    session.fireAllRules();
                }
            }
        } finally {
            session.dispose();
        }
        List<Map<String, Object>> results = new ArrayList<>();
        outs.forEach((key, value) -> results.add(Map.of("key", key, "value", value)));
        return Map.of("type", "SUCCESS", "msg", "Container " + containerId + " successfully called.",
                "result", Map.of("execution-results", Map.of("results", results, "facts", List.of())));
    }

    private static Object toObject(Map.Entry<String, Object> typed) {
        try {
            return JSON.toJavaObject((JSON) typed.getValue(), Class.forName(typed.getKey()));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown class " + typed.getKey(), e);
        }
    }

    private static Optional<KieBase> build(String containerId) {
        try (InputStream drl = KieServerStub.class.getResourceAsStream("/kie/" + containerId + ".drl")) {
            if (drl == null) {
                return Optional.empty();
            }
            return Optional.of(new KieHelper().addContent(new String(drl.readAllBytes(), StandardCharsets.UTF_8), ResourceType.DRL).build());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
