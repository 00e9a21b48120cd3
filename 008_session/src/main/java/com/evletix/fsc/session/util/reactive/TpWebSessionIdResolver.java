/*
 * Combines several session-id resolvers into one. Reading gathers the ids that every delegate
 * finds, in delegate order, and writing or expiring is forwarded to each delegate so every
 * transport carries the same id.
 */
package com.evletix.fsc.session.util.reactive;

import java.util.Collection;
import java.util.List;

import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.session.WebSessionIdResolver;

public class TpWebSessionIdResolver implements WebSessionIdResolver {
    private final List<WebSessionIdResolver> delegates;

    public TpWebSessionIdResolver(List<WebSessionIdResolver> sessionIdResolvers) {
        this.delegates = sessionIdResolvers;
    }

    @Override
    public List<String> resolveSessionIds(ServerWebExchange exchange) {
        // Blank ids are dropped, so a header holding abc and an empty cookie yield [abc]; the
        // returned list is unmodifiable.
        return this.delegates.stream()
                .map((webSessionIdResolver) -> webSessionIdResolver.resolveSessionIds(exchange))
                .flatMap(Collection::stream)
                .filter(StringUtils::hasText)
                .toList();
    }

    @Override
    public void setSessionId(ServerWebExchange exchange, String sessionId) {
        for (WebSessionIdResolver delegate : delegates) {
            delegate.setSessionId(exchange, sessionId);
        }
    }

    @Override
    public void expireSession(ServerWebExchange exchange) {
        for (WebSessionIdResolver delegate : delegates) {
            delegate.expireSession(exchange);
        }
    }
}
