/*
 * Servlet-side helpers for request identity and cookies. They read the user code stored in the
 * session, resolve the client address from proxy headers before the socket address, and read,
 * write and expire cookies with optional Base64 values and a SameSite attribute. writeCookie
 * builds each Set-Cookie header through ResponseCookie, and clearAllCookie reuses it to expire
 * every incoming cookie. The header list and the first-address parsing are package-visible, so
 * WebSessionUtil applies the same rules to reactive requests.
 */
package com.evletix.fsc.core.util;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseCookie;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SessionUtil {

    /**
     * Session中保存用户代码的属性名
     */
    public static final String USER_CODE_KEY = "userCode";

    /**
     * 依次读取的客户端地址请求头
     */
    static final String[] IP_HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"};

    /**
     * SameSite values in the exact spelling written into the Set-Cookie header.
     */
    public enum SameSite {
        STRICT("Strict"), LAX("Lax"), NONE("None");

        private final String value;

        SameSite(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 当前线程绑定请求的Session中的用户代码
     */
    public static String getUserCodeFromSession() {
        // Returns null when no request is bound to the current thread, or when the bound
        // attributes are not servlet-based.
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes servletRequestAttributes) {
            return getUserCodeFromSession(servletRequestAttributes.getRequest());
        }
        return null;
    }

    public static String getUserCodeFromSession(HttpServletRequest request) {
        // getSession(false) avoids creating a session just to read from it; a missing session or
        // attribute yields null.
        HttpSession session = request.getSession(false);
        Object userCode = session == null ? null : session.getAttribute(USER_CODE_KEY);
        // toString lets a non-string attribute value come back as text.
        return userCode == null ? null : userCode.toString();
    }

    /**
     * 客户端地址，优先取代理转发的请求头
     */
    public static String getRemoteHost(HttpServletRequest request) {
        for (String header : IP_HEADERS) {
            String ip = firstIp(request.getHeader(header));
            if (ip != null) {
                return ip;
            }
        }
        return request.getRemoteAddr();
    }

    static String firstIp(String headerValue) {
        // A blank value or the literal unknown, in any case, counts as absent so the caller tries
        // the next header.
        if (!StringUtils.hasText(headerValue) || "unknown".equalsIgnoreCase(headerValue)) {
            return null;
        }
        // Only the left-most comma-separated entry is returned, trimmed; for a value "A, B" the
        // result is A.
        return headerValue.split(",")[0].trim();
    }

    /**
     * Collects every cookie with the given name, since a request can carry several. A Base64 value
     * that fails to decode is dropped rather than failing the call. The result is an empty list,
     * never null, when nothing matches.
     */
    public static List<String> readCookie(HttpServletRequest request, String name, boolean useBase64) {
        List<String> values = new ArrayList<>();
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    String value = useBase64 ? base64Decode(cookie.getValue()) : cookie.getValue();
                    if (value != null) {
                        values.add(value);
                    }
                }
            }
        }
        return values;
    }

    /**
     * Returns null on malformed Base64 so readCookie can skip that cookie.
     */
    private static String base64Decode(String value) {
        try {
            return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void writeCookie(HttpServletRequest request, HttpServletResponse response, Cookie cookie,
                                   boolean useBase64, SameSite sameSite) {
        // A null value is written as empty, which also forces max-age 0 below and so deletes the
        // cookie.
        String value = cookie.getValue() == null ? "" : cookie.getValue();
        if (useBase64 && !value.isEmpty()) {
            // Encodes the UTF-8 bytes with the standard Base64 alphabet, matching what readCookie
            // decodes.
            value = Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
        }
        // Without an explicit path, the cookie gets the context path, or root when that is empty,
        // so it covers the whole application.
        String path = cookie.getPath() != null ? cookie.getPath()
                : (StringUtils.hasLength(request.getContextPath()) ? request.getContextPath() : "/");
        // Secure is set if either the Cookie or the request is secure. Max-age is 0 for an empty
        // value and otherwise the Cookie's own; the Cookie default of -1 produces a session cookie
        // with no Max-Age attribute.
        ResponseCookie.ResponseCookieBuilder builder = ResponseCookie.from(cookie.getName(), value)
                .path(path)
                .domain(cookie.getDomain())
                .secure(cookie.getSecure() || request.isSecure())
                .httpOnly(cookie.isHttpOnly())
                .maxAge(value.isEmpty() ? 0 : cookie.getMaxAge());
        if (sameSite != null) {
            builder.sameSite(sameSite.getValue());
        }
        // addHeader rather than setHeader, so several cookies written in one response all survive.
        response.addHeader(HttpHeaders.SET_COOKIE, builder.build().toString());
    }

    /**
     * 使请求中携带的所有Cookie失效
     */
    public static void clearAllCookie(HttpServletRequest request, HttpServletResponse response) {
        // getCookies returns null when the request has none, hence the guard.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Only the name is copied; writeCookie gives the expiry cookie the context or root
                // path, no domain and max-age 0.
                Cookie expired = new Cookie(cookie.getName(), "");
                expired.setMaxAge(0);
                writeCookie(request, response, expired, false, null);
            }
        }
    }
}
