/*
 * Servlet filter at order -121 that lets a request through when it is already marked
 * authenticated, is excluded by the inherited ignoredUrls check, or belongs to a session marked by
 * an earlier form login. Otherwise it accepts HTTP Basic credentials for one configured user and
 * password. With form login on, a POST to /login must pass the CSRF check and the credential
 * check; success records the mark in a new or re-identified session and redirects to /. Any other
 * request gets 401 with a Basic challenge.
 */
package com.evletix.fsc.security.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.http.HttpHeaders;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * 自定义Basic认证过滤器，APP Token认证未通过时校验Basic认证信息；
 * 开启表单登录时，POST /login 提交的用户名密码(需带CSRF Token)认证通过后记录在Session中
 */
public class TpHttpBasicAuthFilter extends AbstractAuthFilter {

    private static final int order = -121;

    protected RequestMatcher loginRequestMatcher = new AntPathRequestMatcher("/login", "POST");

    private final String user;
    private final String password;
    /**
     * Both stay off or null until their setters are called; without a repository, the CSRF check
     * passes.
     */
    private boolean enableFormLogin = false;
    private CsrfTokenRepository csrfTokenRepository;

    public TpHttpBasicAuthFilter(String user, String password) {
        super(order);
        this.user = user;
        this.password = password;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // Null and false both mean the request carries no authentication mark yet.
        Boolean hasAuthFlag = (Boolean) request.getAttribute(TP_AUTH_FLAG_ATTR);
        // Passing false keeps this filter from creating a session for a request that has none.
        HttpSession session = request.getSession(false);
        if ((hasAuthFlag != null && hasAuthFlag) || excludedUrls(request, ignoredUrls)
                || (session != null && Boolean.TRUE.equals(session.getAttribute(TP_AUTH_FLAG_ATTR)))) {
            filterChain.doFilter(request, response);
        } else if (isBasicAuthenticated(request.getHeader(HttpHeaders.AUTHORIZATION))) {
            request.setAttribute(TP_AUTH_FLAG_ATTR, true);
            filterChain.doFilter(request, response);
        } else if (enableFormLogin && loginRequestMatcher.matches(request)) {
            if (isCsrfTokenValid(request) && user.equals(request.getParameter("username"))
                    && password.equals(request.getParameter("password"))) {
                // An existing session gets a new id before the flag is stored, so the id known
                // before login no longer points to an authenticated session.
                if (session != null) {
                    request.changeSessionId();
                }
                request.getSession(true).setAttribute(TP_AUTH_FLAG_ATTR, true);
                response.sendRedirect("/");
            } else {
                LOG.warn("Form login fail. user: {}", request.getParameter("username"));
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
        } else {
            // The challenge header makes browsers ask for Basic credentials.
            response.setHeader(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"Realm\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    private boolean isBasicAuthenticated(String authorization) {
        // The scheme match ignores case, and 6 is the length of "Basic ".
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            // The decoded text must equal user:password exactly, with a single colon between them.
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            return credentials.equals(user + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private boolean isCsrfTokenValid(HttpServletRequest request) {
        if (csrfTokenRepository == null) {
            return true;
        }
        CsrfToken token = csrfTokenRepository.loadToken(request);
        // A missing stored token fails the check even if the request sends one.
        if (token == null) {
            return false;
        }
        // The header wins over the form parameter. If neither is sent, actual stays null and
        // equals returns false.
        String actual = request.getHeader(token.getHeaderName());
        if (actual == null) {
            actual = request.getParameter(token.getParameterName());
        }
        return token.getToken().equals(actual);
    }

    public void setEnableFormLogin(boolean enableFormLogin) {
        this.enableFormLogin = enableFormLogin;
    }

    public void setCsrfTokenRepository(CsrfTokenRepository csrfTokenRepository) {
        this.csrfTokenRepository = csrfTokenRepository;
    }
}
