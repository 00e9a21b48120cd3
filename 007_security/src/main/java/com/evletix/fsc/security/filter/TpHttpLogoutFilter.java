/*
 * Intercepts requests matching /logout, ends the session through the shared base helper and
 * redirects to the site root instead of continuing the chain; all other requests pass through
 * unchanged.
 */
package com.evletix.fsc.security.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * 自定义/logout路径请求过滤器 
 */
public class TpHttpLogoutFilter extends AbstractAuthFilter {

    /**
     * Runs after the IP filter (-124) and before the token filter (-122), so a logout request is
     * handled without any app token being checked.
     */
    private static final int order = -123;

    protected RequestMatcher logoutRequestMatcher = new AntPathRequestMatcher("/logout");
    
    public TpHttpLogoutFilter() {
        super(order);
    }
    
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        if (isLogoutRequest(request)) {
            // clear session
            clearSessionAndCookie(request, response);
            // The chain is not called here, so no later filter or handler sees the logout request.
            response.sendRedirect("/");
        } else {
            filterChain.doFilter(request, response);
        }
    }
    
    private boolean isLogoutRequest(HttpServletRequest request) {
        return logoutRequestMatcher.matches(request);
    }
    
}
