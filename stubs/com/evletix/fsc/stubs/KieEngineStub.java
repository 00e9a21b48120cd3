/*
 * Serves KIE Server REST paths one request at a time. Each path is matched against the patterns in
 * a fixed order, and the handlers read or write the engine tables over JDBC. Deployed container
 * ids are kept only in memory.
 */
package com.evletix.fsc.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kie.server.api.marshalling.Marshaller;
import org.kie.server.api.marshalling.MarshallerFactory;
import org.kie.server.api.marshalling.MarshallingFormat;
import org.kie.server.api.model.instance.ProcessInstance;
import org.kie.server.api.model.instance.ProcessInstanceList;
import org.kie.server.api.model.instance.TaskSummary;
import org.kie.server.api.model.instance.TaskSummaryList;

/**
 * Stand-in, not a product part: the process and task endpoints of the KIE server, with plain answers and no process
 * logic. It keeps what later calls read back in the engine's tables (kie-engine-schema.sql): a started process
 * instance gets its id and its processinstancelog row, an abort ends it and exits its open tasks, a task state call
 * changes the task's status
 * and owner in audittaskimpl. Unknown containers, process instances and tasks are refused with 404, a state change
 * the task's status does not allow with 403, as the engine refuses them.
 */
class KieEngineStub {

    private static final Pattern PROCESS_START = Pattern.compile("/containers/([^/]+)/processes/([^/]+)/instances");
    private static final Pattern INSTANCE = Pattern.compile("/containers/([^/]+)/processes/instances/(\\d+)(/signal/[^/]+|/variable/[^/]+)?");
    private static final Pattern CONTAINER_SIGNAL = Pattern.compile("/containers/([^/]+)/processes/instances/signal/([^/]+)");
    private static final Pattern TASK = Pattern.compile("(?:/admin)?/containers/([^/]+)/tasks/(\\d+)/(states/\\w+|pot-owners|priority|description|expiration)");
    private static final Pattern IMAGE = Pattern.compile("/containers/([^/]+)/images/processes/(?:instances/)?([^/]+)");
    private static final Pattern INSTANCES = Pattern.compile("/containers/([^/]+)/processes/instances");
    private static final Pattern CONTAINER = Pattern.compile("/containers/([^/]+)");
    private static final Pattern TASK_QUERY = Pattern.compile("/queries/tasks/instances/(owners|process/(\\d+))");

    private static final Map<String, Set<String>> ALLOWED_FROM = Map.of(
            "started", Set.of("Ready", "Reserved"), "completed", Set.of("InProgress"), "released", Set.of("Reserved", "InProgress"),
            "delegated", Set.of("Ready", "Reserved", "InProgress"), "forwarded", Set.of("Ready", "Reserved", "InProgress"),
            "suspended", Set.of("Ready", "Reserved", "InProgress"), "resumed", Set.of("Suspended"), "nominated", Set.of("Created"));

    private final Marshaller marshaller = MarshallerFactory.getMarshaller(null, MarshallingFormat.JSON, KieEngineStub.class.getClassLoader());

    private final Set<String> containers = ConcurrentHashMap.newKeySet();

    private final Map<Long, String> suspendedFrom = new ConcurrentHashMap<>();

    synchronized void handle(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = StubServers.body(exchange);
        Matcher m;
        try (Connection db = DriverManager.getConnection(StubServers.jdbcUrl, "postgres", null)) {
            if ((m = TASK.matcher(path)).matches()) {
                task(exchange, db, m.group(1), Long.parseLong(m.group(2)), m.group(3), query, body);
            } else if ((m = TASK_QUERY.matcher(path)).matches()) {
                tasks(exchange, db, m.group(2) == null ? query.get("user") : null, m.group(2), query);
            } else if ((m = CONTAINER_SIGNAL.matcher(path)).matches() && "POST".equals(method)) {
                // Signals are only acknowledged and nothing reaches any process instance, whereas
                // KIE Server delivers the signal.
                answer(exchange, known(db, m.group(1)) ? 200 : 404, m.group(1), null);
            } else if ((m = INSTANCE.matcher(path)).matches()) {
                instance(exchange, db, method, m.group(1), Long.parseLong(m.group(2)), m.group(3));
            } else if ((m = PROCESS_START.matcher(path)).matches() && "POST".equals(method)) {
                start(exchange, db, m.group(1), m.group(2), JSON.parseObject(body));
            } else if ((m = IMAGE.matcher(path)).matches() && "GET".equals(method)) {
                // The image is a placeholder naming the process or instance, whereas KIE Server
                // returns the process diagram.
                answer(exchange, known(db, m.group(1)) ? 200 : 404, m.group(1), "<svg xmlns=\"http://www.w3.org/2000/svg\"><text>" + m.group(2) + "</text></svg>");
            } else if ((m = INSTANCES.matcher(path)).matches() && "GET".equals(method)) {
                instances(exchange, db, m.group(1), query);
            } else if ((m = CONTAINER.matcher(path)).matches() && ("PUT".equals(method) || "DELETE".equals(method))) {
                boolean put = "PUT".equals(method);
                // PUT only records the id and ignores the body, whereas KIE Server deploys the
                // module named in it.
                boolean existed = put ? !containers.add(m.group(1)) : containers.remove(m.group(1));
                send(exchange, put ? (existed ? 400 : 201) : (existed ? 200 : 404),
                        Map.of("type", put != existed ? "SUCCESS" : "FAILURE", "msg", "Container " + m.group(1)
                                + (put ? (existed ? " already exists." : " successfully deployed.") : (existed ? " successfully disposed." : " is not instantiated."))));
            } else {
                send(exchange, 404, Map.of("type", "FAILURE", "msg", "No endpoint " + method + " " + path));
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    private boolean known(Connection db, String containerId) throws SQLException {
        // A container also counts as known if any logged instance names it, while KIE Server
        // answers 404 for a container that is not deployed.
        return containers.contains(containerId) || !rows(db, "select 1 from processinstancelog where externalid = ?", containerId).isEmpty();
    }

    private void start(HttpExchange exchange, Connection db, String containerId, String processId, JSONObject variables) throws SQLException, IOException {
        if (!known(db, containerId)) {
            answer(exchange, 404, containerId, null);
            return;
        }
        // The instance only gets the next free id and a log row; no tasks are created, unlike in
        // the engine.
        long id = ((Number) rows(db, "select coalesce(max(processinstanceid), 0) + 1 as id from processinstancelog").get(0).get("id")).longValue();
        update(db, "insert into processinstancelog (processinstanceid, processid, externalid, correlationkey, parentprocessinstanceid, status,"
                + " user_identity, start_date) values (?, ?, ?, ?, -1, 1, ?, now())", id, processId, containerId,
                variables.getString("businessId"), variables.getString("userId"));
        sendText(exchange, 201, String.valueOf(id));
    }

    private void instance(HttpExchange exchange, Connection db, String method, String containerId, long id, String action) throws SQLException, IOException {
        boolean active = !rows(db, "select 1 from processinstancelog where processinstanceid = ? and externalid = ? and status = 1", id, containerId).isEmpty();
        if (!active) {
            send(exchange, 404, "Could not find process instance with id " + id);
        } else if ("DELETE".equals(method) && action == null) {
            update(db, "update processinstancelog set status = 3, end_date = now() where processinstanceid = ?", id);
            update(db, "update audittaskimpl set status = 'Exited' where processinstanceid = ? and status in ('Created', 'Ready', 'Reserved', 'InProgress', 'Suspended')", id);
            sendText(exchange, 204, null);
        } else {
            // Instance signals and variable writes are acknowledged, but nothing is stored or
            // delivered.
            sendText(exchange, action != null && action.startsWith("/variable") ? 201 : 200, null);
        }
    }

    private void task(HttpExchange exchange, Connection db, String containerId, long taskId, String action, Map<String, String> query, String body)
            throws SQLException, IOException {
        List<Map<String, Object>> found = rows(db, "select status from audittaskimpl where taskid = ? and deploymentid = ?", taskId, containerId);
        if (found.isEmpty()) {
            send(exchange, 404, "Could not find task instance with id " + taskId);
            return;
        }
        String status = (String) found.get(0).get("status");
        if (action.startsWith("states/")) {
            String state = action.substring("states/".length());
            // States missing from ALLOWED_FROM, such as claimed, skipped or exited, always get 403
            // here, although KIE Server supports them.
            if (!ALLOWED_FROM.getOrDefault(state, Set.of()).contains(status)) {
                send(exchange, 403, "Task " + taskId + " is in status " + status + ": " + state + " is not allowed");
                return;
            }
            // Only the status is checked; the user is not compared with the task's owners, as KIE
            // Server does.
            String user = query.get("user");
            switch (state) {
                case "started" -> update(db, "update audittaskimpl set status = 'InProgress', actualowner = ? where taskid = ?", user, taskId);
                // Completion ignores any output in the body and does not move the process on.
                case "completed" -> update(db, "update audittaskimpl set status = 'Completed' where taskid = ?", taskId);
                case "released" -> update(db, "update audittaskimpl set status = 'Ready', actualowner = null where taskid = ?", taskId);
                case "delegated", "forwarded" -> {
                    update(db, "update audittaskimpl set status = ?, actualowner = ? where taskid = ?", "delegated".equals(state) ? "Reserved" : "Ready",
                            "delegated".equals(state) ? query.get("targetUser") : null, taskId);
                    potOwners(db, taskId, List.of(query.get("targetUser")), "forwarded".equals(state));
                }
                case "suspended" -> {
                    suspendedFrom.put(taskId, status);
                    update(db, "update audittaskimpl set status = 'Suspended' where taskid = ?", taskId);
                }
                case "resumed" -> update(db, "update audittaskimpl set status = ? where taskid = ?", suspendedFrom.getOrDefault(taskId, "Ready"), taskId);
                default -> {
                    update(db, "update audittaskimpl set status = 'Ready' where taskid = ?", taskId);
                    potOwners(db, taskId, JSON.parseArray(body, String.class), true);
                }
            }
        } else if ("pot-owners".equals(action)) {
            JSONObject entities = JSON.parseObject(body);
            List<String> ids = new ArrayList<>();
            for (String kind : new String[] {"users", "groups"}) {
                if (entities.getJSONArray(kind) != null) {
                    ids.addAll(entities.getJSONArray(kind).toJavaList(String.class));
                }
            }
            potOwners(db, taskId, ids, Boolean.parseBoolean(query.get("remove")));
        }
        // Priority, description and expiration calls are answered 201 with nothing stored.
        sendText(exchange, action.startsWith("states/") ? 200 : 201, null);
    }

    private void potOwners(Connection db, long taskId, List<String> ids, boolean replace) throws SQLException {
        if (replace) {
            update(db, "delete from peopleassignments_potowners where task_id = ?", taskId);
        }
        for (String id : ids) {
            update(db, "insert into peopleassignments_potowners (task_id, entity_id) values (?, ?)", taskId, id);
        }
    }

    private void instances(HttpExchange exchange, Connection db, String containerId, Map<String, String> query) throws SQLException, IOException {
        List<ProcessInstance> items = new ArrayList<>();
        for (Map<String, Object> row : page(rows(db, "select * from processinstancelog where externalid = ? order by processinstanceid", containerId), query)) {
            items.add(ProcessInstance.builder().id(((Number) row.get("processinstanceid")).longValue()).processId((String) row.get("processid"))
                    .containerId(containerId).state((Integer) row.get("status")).initiator((String) row.get("user_identity"))
                    .correlationKey((String) row.get("correlationkey")).build());
        }
        sendText(exchange, 200, marshaller.marshall(new ProcessInstanceList(items.toArray(new ProcessInstance[0]))));
    }

    private void tasks(HttpExchange exchange, Connection db, String owner, String processInstanceId, Map<String, String> query) throws SQLException, IOException {
        List<String> statuses = Arrays.asList(query.getOrDefault("status", "").split(","));
        List<TaskSummary> items = new ArrayList<>();
        List<Map<String, Object>> rows = owner != null
                ? rows(db, "select * from audittaskimpl where actualowner = ? order by taskid", owner)
                : rows(db, "select * from audittaskimpl where processinstanceid = ? order by taskid", Long.parseLong(processInstanceId));
        rows.removeIf(row -> !statuses.contains(row.get("status")));
        for (Map<String, Object> row : page(rows, query)) {
            items.add(TaskSummary.builder().id(((Number) row.get("taskid")).longValue()).name((String) row.get("name"))
                    .status((String) row.get("status")).actualOwner((String) row.get("actualowner")).processId((String) row.get("processid"))
                    .containerId((String) row.get("deploymentid")).processInstanceId(((Number) row.get("processinstanceid")).longValue()).build());
        }
        sendText(exchange, 200, marshaller.marshall(new TaskSummaryList(items.toArray(new TaskSummary[0]))));
    }

    private static <T> List<T> page(List<T> rows, Map<String, String> query) {
        int page = Integer.parseInt(query.getOrDefault("page", "0"));
        int size = Integer.parseInt(query.getOrDefault("pageSize", "10"));
        return rows.subList(Math.min(page * size, rows.size()), Math.min((page + 1) * size, rows.size()));
    }

    private void answer(HttpExchange exchange, int status, String containerId, String text) throws IOException {
        if (status == 404) {
            send(exchange, 404, "Container '" + containerId + "' is not instantiated or cannot find container for alias '" + containerId + "'");
        } else {
            sendText(exchange, status, text == null ? null : JSON.toJSONString(text));
        }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        StubServers.send(exchange, status, body);
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                query.merge(kv[0], value, (a, b) -> a + "," + b);
            }
        }
        return query;
    }

    private static List<Map<String, Object>> rows(Connection db, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        row.put(rs.getMetaData().getColumnLabel(c), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    private static void update(Connection db, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }
}
