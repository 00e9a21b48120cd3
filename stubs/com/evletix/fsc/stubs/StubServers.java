package com.evletix.fsc.stubs;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in, not a product part: starts on 127.0.0.1 the replacements of the servers this library calls and that
 * cannot be had here — the KIE server ({@link KieServerStub}) and the calling system's system service
 * ({@link SystemServiceStub}), claims service ({@link ClaimsServiceStub}) and dispatch service
 * ({@link DispatchServiceStub}) — on one port, and gives their URLs under the library's setting names.
 * Run with {@code main} for the example, or through {@link StubsEnvironmentPostProcessor} in tests.
 */
public final class StubServers {

    private static HttpServer server;

    /** the database of the engine's tables that the KIE server stand-in writes */
    static String jdbcUrl = "jdbc:postgresql://127.0.0.1:5432/test";

    private StubServers() {
    }

    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            context(KieServerStub.PATH, new KieServerStub());
            context(SystemServiceStub.PATH, new SystemServiceStub());
            context(ClaimsServiceStub.PATH, new ClaimsServiceStub());
            context(DispatchServiceStub.PATH, new DispatchServiceStub());
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static void context(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception | LinkageError e) {
                e.printStackTrace();
                send(exchange, 500, Map.of("type", "FAILURE", "msg", String.valueOf(e)));
            }
        });
    }

    /**
     * The library's URL settings pointing at the started stand-ins.
     */
    public static Map<String, Object> urls(int port) {
        String base = "http://127.0.0.1:" + port;
        Map<String, Object> urls = new LinkedHashMap<>();
        urls.put("drools.kieServerUrl", base + KieServerStub.PATH);
        urls.put("bpm.kieServerUrl", base + KieServerStub.PATH);
        urls.put("app.common.systemApiUrl", base + SystemServiceStub.PATH);
        urls.put("bpm.claimsApiUrl", base + ClaimsServiceStub.PATH);
        urls.put("bpm.dispatchUrl", base + DispatchServiceStub.PATH);
        return urls;
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.toJSONBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 1) {
            jdbcUrl = args[1];
        }
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        urls(port).forEach((name, url) -> System.out.println(name + "=" + url));
    }
}
