package com.evletix.fsc.stubs;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Stand-in, not a product part: the calling system's claims service. {@code GET claim/getExistingInnerRefNo/{innerRefNo}}
 * answers the inner reference numbers related to the asked one, from the related groups in {@code claims/related.json}.
 */
class ClaimsServiceStub implements HttpHandler {

    static final String PATH = "/claims/";

    private final List<List<String>> related;

    ClaimsServiceStub() throws IOException {
        try (InputStream in = ClaimsServiceStub.class.getResourceAsStream("/claims/related.json")) {
            related = JSON.parseObject(in.readAllBytes(), List.class);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        if (!path.startsWith("claim/getExistingInnerRefNo/")) {
            StubServers.send(exchange, 404, Map.of("resCode", "0404", "resMsg", "No such service: " + path));
            return;
        }
        String innerRefNo = path.substring("claim/getExistingInnerRefNo/".length());
        List<String> group = related.stream().filter(refs -> refs.contains(innerRefNo)).findFirst().orElse(List.of());
        StubServers.send(exchange, 200, Map.of("resCode", "0000", "resMsg", "success", "resData", group));
    }
}
