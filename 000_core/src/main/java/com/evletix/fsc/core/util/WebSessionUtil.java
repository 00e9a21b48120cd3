/*
 * Reactive counterpart of SessionUtil.getRemoteHost, with the same header order and first-address
 * parsing, falling back to the socket address.
 */
package com.evletix.fsc.core.util;

import java.net.InetSocketAddress;

import org.springframework.http.server.reactive.ServerHttpRequest;

public class WebSessionUtil {

    /**
     * 响应式请求的客户端地址，优先取代理转发的请求头
     */
    public static String getRemoteHost(ServerHttpRequest request) {
        for (String header : SessionUtil.IP_HEADERS) {
            String ip = SessionUtil.firstIp(request.getHeaders().getFirst(header));
            if (ip != null) {
                return ip;
            }
        }
        InetSocketAddress address = request.getRemoteAddress();
        if (address == null) {
            return null;
        }
        // An unresolved socket address has no InetAddress, so its host string is returned instead;
        // a missing remote address gives null.
        return address.getAddress() != null ? address.getAddress().getHostAddress() : address.getHostString();
    }
}
