/*
 * Authenticates servlet requests by app token, unless an earlier filter's flag or an ignored URL
 * pattern already lets them through. A token in the x-app-token header is accepted if it equals
 * the token stored in the current session. Otherwise it is accepted if SignatureUtil validates it
 * against a signature over the client IP, app id and random headers, using the configured key. The
 * outcome is written back to the shared request attribute. On failure a 0009 error response naming
 * the first missing header or the invalid token is sent, unless basic auth is enabled, in which
 * case the chain continues with the flag set to false.
 */
package com.evletix.fsc.security.filter;

import com.evletix.fsc.core.model.BaseResponse;
import com.evletix.fsc.core.util.ResponseUtil;
import com.evletix.fsc.core.util.SessionUtil;
import com.evletix.fsc.security.config.TpSecurityProperties;
import com.evletix.fsc.security.util.SignatureUtil;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.TreeMap;

import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 自定义APP Token认证过滤器
 */
public class TpTokenAuthFilter extends AbstractAuthFilter {
    
    private static final int order = -122;
    
    protected TpSecurityProperties tpSecurityProperties;
    /**
     * When true, failed token checks do not block the request; the false flag stays in the request
     * attribute for filters further down the chain.
     */
    private boolean enableBasicAuth = false;
    
    public TpTokenAuthFilter(final TpSecurityProperties tpSecurityProperties) {
        super(order);
        this.tpSecurityProperties = tpSecurityProperties;
    }
    
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        boolean passed = false;
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append("App Token validate Fail! ");
        // Set by TpIpAddressFilter; null when that filter did not run, which is treated as not
        // passed.
        Boolean hasAuthFlag = (Boolean) request.getAttribute(TP_AUTH_FLAG_ATTR);
        if ((hasAuthFlag != null && hasAuthFlag) || excludedUrls(request, ignoredUrls)) {
            passed = true;
        } else {
            String requestToken = request.getHeader("x-app-token");
            if (StringUtils.hasText(requestToken)) {
                // getSession(false) avoids creating a session just to look up a token.
                HttpSession session = request.getSession(false);
                if (session != null) {
                    String appTokenInSession = (String) session.getAttribute("x-app-token");
                    if (StringUtils.hasText(appTokenInSession) && appTokenInSession.equals(requestToken)) {
                        // request token equals with token in session, pass
                        passed = true;
                    }
                }
                if (!passed) {
                    String appId = request.getHeader("x-app-id");
                    String random = request.getHeader("x-app-random");
                    String clientIp = request.getHeader("x-app-client-ip");
                    if (ObjectUtils.isEmpty(clientIp) || !clientIp.equals(request.getRemoteAddr())) {
                        clientIp = SessionUtil.getRemoteHost(request);
                    }
                    if (StringUtils.hasText(appId) && StringUtils.hasText(random)) {
                        TreeMap<String, String> params = new TreeMap<>();
                        // TreeMap keeps the parameters sorted by key
                        params.put("x-app-client-ip", clientIp);
                        params.put("x-app-id", appId);
                        params.put("x-app-random", random);
                        // TpTokenGatewayPreFilter signs the same three keys when it creates
                        // tokens, so both sides build the same parameter set.
                        passed = SignatureUtil.validateAppToken(tpSecurityProperties.getAppTokenKey(), requestToken, params);
                        if (!passed) {
                            errorMsg.append("Invalid App Token: ").append(requestToken);
                        }
                    } else {
                        // Only one missing header is reported: x-app-id if it is absent, otherwise
                        // x-app-random.
                        errorMsg.append("Miss header: ");
                        if (!StringUtils.hasText(appId)) {
                            errorMsg.append("x-app-id");
                        } else {
                            errorMsg.append("x-app-random");
                        }
                    }
                }
            } else {
                errorMsg.append("Miss header: ").append("x-app-token");
            }
        }
        // Recorded for every outcome, including a pass through the session or signature path, so
        // filters after this one can read the result.
        request.setAttribute(TP_AUTH_FLAG_ATTR, passed);
        if (!passed && !enableBasicAuth) {
            BaseResponse<String> result = new BaseResponse<>("0009", errorMsg.toString());
            ResponseUtil.sendErrorResponse(request, response, result);
        } else {
            filterChain.doFilter(request, response);
        }
    }

    public void setEnableBasicAuth(boolean enableBasicAuth) {
        this.enableBasicAuth = enableBasicAuth;
    }
}
