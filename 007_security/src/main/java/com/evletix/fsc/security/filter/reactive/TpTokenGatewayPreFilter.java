/*
 * Spring Cloud Gateway global filter that signs outgoing requests carrying no x-app-token header.
 * It creates a random value and signs the client IP, configured app id and random value with
 * SignatureUtil using appTokenKey. All four headers are added to a mutated request before it is
 * passed on. Requests that already carry a token are forwarded unchanged, so an incoming token is
 * never replaced.
 */
package com.evletix.fsc.security.filter.reactive;

import com.evletix.fsc.core.util.NetUtils;
import com.evletix.fsc.core.util.SequenceUtil;
import com.evletix.fsc.security.util.SignatureUtil;

import java.util.TreeMap;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class TpTokenGatewayPreFilter implements GlobalFilter, Ordered {
    
    private final String appId;
    /**
     * Resolved once in the constructor from the gateway host's own address, so every signed
     * request names the gateway as client, not the original caller.
     */
    private final String clientIp;
    /**
     * Starts at the SignatureUtil default; TpTokenAuthFilter validates with its own configured
     * key, so both must hold the same value for generated tokens to pass.
     */
    private String appTokenKey = SignatureUtil.DEFAULT_SIGN_KEY;
    
    public TpTokenGatewayPreFilter(String appId) {
        this.appId = appId;
        this.clientIp = NetUtils.getLocalAddress();
    }
    
    private String generateAppToken(String appId, String clientIp, String random) {
        TreeMap<String, String> params = new TreeMap<>();
        // TreeMap keeps the parameters sorted by key
        params.put("x-app-client-ip", clientIp);
        params.put("x-app-id", appId);
        params.put("x-app-random", random);
        return SignatureUtil.createAppToken(appTokenKey, params);
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        HttpHeaders headers = request.getHeaders();
        ServerHttpRequest.Builder reqBuilder = request.mutate();
        // Only the header's presence is checked, so a request with an empty x-app-token is also
        // left as is.
        if (!headers.containsKey("x-app-token")) {
            // no app token in headers
            String random = SequenceUtil.createRandomNoMillisecond();
            String appToken = generateAppToken(appId, clientIp, random);
            // set up headers
            reqBuilder.header("x-app-id", appId);
            reqBuilder.header("x-app-random", random);
            reqBuilder.header("x-app-token", appToken);
            reqBuilder.header("x-app-client-ip", clientIp);
        }
        // Built even when no header was added, in which case it carries the same headers as the
        // original.
        ServerHttpRequest newReq = reqBuilder.build();
        return chain.filter(exchange.mutate().request(newReq).build());
    }

    @Override
    public int getOrder() {
        return 0;
    }

    public void setAppTokenKey(String appTokenKey) {
        this.appTokenKey = appTokenKey;
    }

}
