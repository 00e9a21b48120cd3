/*
 * Base class for the servlet authentication filters. It sets the filter order and holds a list of
 * Ant-style URL patterns with a PathMatcher, used to exempt request paths from checks. It also
 * offers a helper that ends the user's session. Subclasses implement doFilterInternal and call
 * these helpers. Neither ignoredUrls nor matcher has a default, so both must be set before
 * excludedUrls runs on a non-empty list.
 */
package com.evletix.fsc.security.filter;

import com.evletix.fsc.core.util.SessionUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.servlet.filter.OrderedRequestContextFilter;
import org.springframework.util.PathMatcher;

public abstract class AbstractAuthFilter extends OrderedRequestContextFilter {
    
    protected final Logger LOG = LoggerFactory.getLogger(this.getClass());
    /**
     * Used by the no-argument constructor; the subclasses in this package pass their own values,
     * and lower values run earlier in Spring's filter ordering.
     */
    protected static final int DEFAULT_ORDER = -125;
    /**
     * Request attribute key shared between filters: the IP filter stores whether the client
     * address is allow-listed, and the token filter reads it to skip token checks.
     */
    protected static final String TP_AUTH_FLAG_ATTR = "TP_AUTH_FLAG_ATTR";
    
    protected List<String> ignoredUrls;
    protected PathMatcher matcher;
    
    public AbstractAuthFilter() {
        super.setOrder(DEFAULT_ORDER);
    }
    
    public AbstractAuthFilter(int order) {
        super.setOrder(order);
    }
    
    public void setMatcher(PathMatcher matcher) {
        this.matcher = matcher;
    }
    
    public List<String> getIgnoredUrls() {
        return ignoredUrls;
    }

    public void setIgnoredUrls(List<String> ignoredUrls) {
        this.ignoredUrls = ignoredUrls;
    }

    protected boolean excludedUrls(HttpServletRequest request, List<String> ignoredUrls) {
        boolean excluded = false;
        String servletPath = request.getServletPath();
        for (String url : ignoredUrls) {
            if (StringUtils.isNotEmpty(url) && matcher.match(url, servletPath)) {
                excluded = true;
                break;
            }
        }
        return excluded;
    }
    
    /**
     * Passing false means an existing session is invalidated without a new one being created;
     * cookies are cleared through SessionUtil only when there is no session.
     */
    protected void clearSessionAndCookie(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        } else {
            SessionUtil.clearAllCookie(request, response);
        }
    }
}
