/*
 * Reactive counterpart of the servlet IP filter for WebFlux. It builds deny and allow
 * IpAddressMatcher lists once. A deny-listed client is rejected by returning an error Mono. Any
 * other client has its allow-list status stored in the exchange attributes before the chain
 * continues. Both lists are always created, so filter iterates them without null checks, and the
 * allow list always starts with the IPv4 and IPv6 loopback addresses.
 */
package com.evletix.fsc.security.filter.reactive;

import com.evletix.fsc.core.exception.TpcloudException;
import com.evletix.fsc.core.util.WebSessionUtil;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.web.util.matcher.IpAddressMatcher;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * <h1> IP地址过滤器，设置IP黑白名单</h1>
 */
public class TpServerIpAddressFilter implements WebFilter, Ordered {
    
    /**
     * Runs just after the reactive logout filter (-128), so logout requests are handled before any
     * IP check.
     */
    private static final int order = -127;
    private static final Logger LOGGER = LoggerFactory.getLogger(TpServerIpAddressFilter.class);
    public static final String DEFAULT_ALLOW_IPv4 = "127.0.0.1";
    public static final String DEFAULT_ALLOW_IPv6 = "0:0:0:0:0:0:0:1";
    
    private List<IpAddressMatcher> allowIpAddressMatchers;
    private List<IpAddressMatcher> denyIpAddressMatchers;
    
    public TpServerIpAddressFilter(List<String> allowList, List<String> denyList) {
        initIpAddressMatchers(allowList, denyList);
    }

    @Override
    public int getOrder() {
        return order;
    }

    private void initIpAddressMatchers(List<String> allowList, List<String> denyList) {
        // Created even when no deny entries are given, so filter never meets a null list.
        denyIpAddressMatchers = new LinkedList<>();
        if (denyList != null && !denyList.isEmpty()) {
            for (String ipString : denyList) {
                denyIpAddressMatchers.add(new IpAddressMatcher(ipString));
            }
        }
        allowIpAddressMatchers = new LinkedList<>();
        // default allowed list: permit localhost access
        allowIpAddressMatchers.add(new IpAddressMatcher(DEFAULT_ALLOW_IPv4));
        allowIpAddressMatchers.add(new IpAddressMatcher(DEFAULT_ALLOW_IPv6));
        if (allowList != null && !allowList.isEmpty()) {
            for (String ipString : allowList) {
                allowIpAddressMatchers.add(new IpAddressMatcher(ipString));
            }
        }
    }
    
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        String remoteIp = WebSessionUtil.getRemoteHost(request);
        // deny black list
        for (IpAddressMatcher matcher : denyIpAddressMatchers) {
            if (matcher.matches(remoteIp)) {
                // The error is returned inside the Mono, so the failure travels through the
                // reactive pipeline instead of being thrown from filter.
                return Mono.error(new TpcloudException("\u9ed1\u540d\u5355IP. " + remoteIp, "0006"));
            }
        }
        // check allow list
        boolean passed = allowIpAddressMatchers.stream().anyMatch(matcher -> matcher.matches(remoteIp));
        // cache process flag in exchange attribute, as TpIpAddressFilter does in request attribute
        exchange.getAttributes().put("TP_AUTH_FLAG_ATTR", passed);
        return chain.filter(exchange);
    }

}
