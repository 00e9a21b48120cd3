/*
 * Handles /logout in a WebFlux chain. On a matching path it invalidates the web session and ends
 * the response with a 303 redirect to the site root. Any other path is passed on. Its order of
 * -128 places it before the reactive IP filter.
 */
package com.evletix.fsc.security.filter.reactive;

import java.net.URI;

import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * <h1> 自定义/logout路径请求过滤器</h1>
 */
public class TpServerLogoutFilter implements WebFilter, Ordered {
    
    private static final int order = -128;
    
    /**
     * Ant-style matching against the exact path /logout; getPath excludes the query string, so
     * /logout?x=1 still matches.
     */
    protected PathMatcher pathMatcher = new AntPathMatcher();
    protected String logoutPath = "/logout";
    
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        if (isLogoutRequest(exchange)) {
            // thenReturn re-emits the session after invalidation so the second flatMap runs; the
            // response is completed directly and the chain is never called.
            return exchange.getSession().flatMap(webSession -> webSession.invalidate().thenReturn(webSession)).flatMap(webSession -> {
                ServerHttpResponse response = exchange.getResponse();
                // 303 See Other makes the client follow the redirect with a GET.
                response.setStatusCode(HttpStatus.SEE_OTHER);
                response.getHeaders().setLocation(URI.create("/"));
                return response.setComplete();
            });
        }
        return chain.filter(exchange);
    }
    
    private boolean isLogoutRequest(ServerWebExchange exchange) {
        String path = exchange.getRequest().getURI().getPath();
        return pathMatcher.match(logoutPath, path);
    }

    @Override
    public int getOrder() {
        return order;
    }

}
