/*
 * Serializes the servlet session-id cookie by keeping its own name, lifetime, SameSite and
 * encoding settings, and by routing reads and writes through SessionUtil instead of the parent's
 * logic. Name and lifetime are also pushed to the parent through its setters so both stay in step.
 */
package com.evletix.fsc.session.util;

import com.evletix.fsc.core.util.SessionUtil;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.session.web.http.CookieSerializer;
import org.springframework.session.web.http.DefaultCookieSerializer;

public class TpCookieSerializer extends DefaultCookieSerializer {
    private String sessionCookieName = "TPSESSIONID";
    private int sessionCookieMaxAge = -1;
    private SessionUtil.SameSite sameSite = SessionUtil.SameSite.LAX;
    private boolean useBase64Encoding = false;


    public TpCookieSerializer() {
        super.setCookieName(this.sessionCookieName);
        super.setCookieMaxAge(this.sessionCookieMaxAge);
    }
    /**
     * A null name keeps TPSESSIONID, and a non-positive age leaves the field at -1, which the
     * write path then falls back to.
     */
    public TpCookieSerializer(String sessionCookieName, int sessionCookieMaxAge) {
        setCookieName(sessionCookieName);
        if (sessionCookieMaxAge > 0) {
            this.sessionCookieMaxAge = sessionCookieMaxAge;
            super.setCookieMaxAge(sessionCookieMaxAge);
        }
    }

    @Override
    public void setCookieName(String cookieName) {
        // Null is ignored so the name is never null; the parent always receives the effective
        // name.
        if(cookieName != null) {
            this.sessionCookieName = cookieName;
        }
        super.setCookieName(this.sessionCookieName);
    }

    @Override
    public List<String> readCookieValues(HttpServletRequest request) {
        // 阅读Cookie
        return SessionUtil.readCookie(request, this.sessionCookieName, this.useBase64Encoding);
    }

    @Override
    public void writeCookieValue(CookieSerializer.CookieValue cookieValue) {
        HttpServletRequest request = cookieValue.getRequest();
        HttpServletResponse response = cookieValue.getResponse();
        Cookie sessionCookie = new Cookie(this.sessionCookieName, cookieValue.getCookieValue());
        // A negative age from the caller is replaced with the configured one: with -1 passed and
        // 1800 configured, the cookie lives 1800 seconds, while a passed 0 is kept as given.
        sessionCookie.setMaxAge(cookieValue.getCookieMaxAge() < 0 ? this.sessionCookieMaxAge : cookieValue.getCookieMaxAge());
        // HttpOnly is forced on whatever the settings say.
        sessionCookie.setHttpOnly(true);
        SessionUtil.writeCookie(request, response, sessionCookie, this.useBase64Encoding, this.sameSite);
    }

    public void setSameSite(SessionUtil.SameSite sameSite) {
        this.sameSite = sameSite;
    }


    public void setUseBase64Encoding(boolean useBase64Encoding) {
        this.useBase64Encoding = useBase64Encoding;
    }
}
