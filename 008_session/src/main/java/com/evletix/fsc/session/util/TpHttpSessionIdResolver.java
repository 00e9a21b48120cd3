/*
 * Reads and writes the session id through a CookieSerializer, which is TpCookieSerializer unless
 * another is set. It remembers the id written in each request in a request attribute.
 */
package com.evletix.fsc.session.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.session.web.http.CookieSerializer;
import org.springframework.session.web.http.HttpSessionIdResolver;

/**
 * 通过CookieSerializer读写Session Cookie的HttpSessionIdResolver
 */
public class TpHttpSessionIdResolver implements HttpSessionIdResolver {

    private static final String WRITTEN_SESSION_ID_ATTR = TpHttpSessionIdResolver.class.getName() + ".WRITTEN_SESSION_ID_ATTR";

    private CookieSerializer cookieSerializer = new TpCookieSerializer();

    @Override
    public List<String> resolveSessionIds(HttpServletRequest request) {
        // Returns every cookie value the serializer finds, so one request may yield several
        // candidate ids.
        return this.cookieSerializer.readCookieValues(request);
    }

    @Override
    public void setSessionId(HttpServletRequest request, HttpServletResponse response, String sessionId) {
        // Writing the same id twice in one request sends a single cookie; two calls with id "abc",
        // for example, write once. A null id throws NullPointerException.
        if (sessionId.equals(request.getAttribute(WRITTEN_SESSION_ID_ATTR))) {
            return;
        }
        request.setAttribute(WRITTEN_SESSION_ID_ATTR, sessionId);
        this.cookieSerializer.writeCookieValue(new CookieSerializer.CookieValue(request, response, sessionId));
    }

    @Override
    public void expireSession(HttpServletRequest request, HttpServletResponse response) {
        this.cookieSerializer.writeCookieValue(new CookieSerializer.CookieValue(request, response, ""));
    }

    public void setCookieSerializer(CookieSerializer cookieSerializer) {
        this.cookieSerializer = cookieSerializer;
    }
}
