/*
 * Posts a JSON string with one shared java.net.http client and parses the reply body with
 * fastjson. The timeout given at construction bounds both connecting and each whole request, and
 * running past it surfaces as an HttpTimeoutException, which is an IOException.
 */
package com.evletix.fsc.common.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * 调用其他系统服务的HTTP工具，请求与响应均为JSON
 */
public class HttpClientUtil {

    private final HttpClient httpClient;

    private final Duration timeout;

    public HttpClientUtil(Duration timeout) {
        this.timeout = timeout;
        this.httpClient = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    /**
     * POST JSON，返回解析后的JSON对象(Map)
     */
    public Object requestPost(String url, String json) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout)
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any status outside 200-299 becomes an IOException carrying that status (404 / 100 = 4,
        // for example), and the reply body is dropped.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("POST " + url + " fail, status: " + response.statusCode());
        }
        // The result type follows the body: a JSON object, a JSON array or a plain value.
        return JSON.parse(response.body());
    }
}
