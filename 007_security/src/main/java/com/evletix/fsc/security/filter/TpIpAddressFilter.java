/*
 * Classifies each servlet request by client address using Spring Security IpAddressMatcher lists
 * built once in the constructor. A deny-list hit aborts the request with an exception. Otherwise
 * the filter records, in a request attribute, whether the address is on the allow list, then
 * continues the chain. The allow list always contains the loopback addresses. A true flag lets the
 * token filter later skip token validation, so an allow-listed address is treated as
 * authenticated.
 */
package com.evletix.fsc.security.filter;

import com.evletix.fsc.core.exception.TpcloudException;
import com.evletix.fsc.core.util.SessionUtil;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.util.matcher.IpAddressMatcher;

/**
 * IP地址过滤器，设置IP白名单和黑名单
 */
public class TpIpAddressFilter extends AbstractAuthFilter {
    
    protected final Logger LOG = LoggerFactory.getLogger(this.getClass());
    /**
     * Lower than the token filter's order, so the flag is set before that filter reads it.
     */
    private static final int order = -124;
    
    public static final String DEFAULT_ALLOW_IPv4 = "127.0.0.1";
    
    public static final String DEFAULT_ALLOW_IPv6 = "0:0:0:0:0:0:0:1";
    
    private List<IpAddressMatcher> allowIpAddressMatchers;
    
    private List<IpAddressMatcher> denyIpAddressMatchers;
    
    public TpIpAddressFilter(List<String> allowList, List<String> denyList) {
        super(order);
        initIpAddressMatchers(allowList, denyList);
    }
    
    private void initIpAddressMatchers(List<String> allowList, List<String> denyList) {
        if (denyList != null && !denyList.isEmpty()) {
            denyIpAddressMatchers = new LinkedList<>();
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
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        boolean passed = false;
        String remoteIp = SessionUtil.getRemoteHost(request);
        // deny black list
        if (denyIpAddressMatchers != null && !denyIpAddressMatchers.isEmpty()) {
            for (IpAddressMatcher ipMatcher : denyIpAddressMatchers) {
                if (ipMatcher.matches(remoteIp)) {
                    throw new TpcloudException("\u9ed1\u540d\u5355IP. " + remoteIp, "0006");
                }
            }
        }
        // check allow list
        if (allowIpAddressMatchers != null && !allowIpAddressMatchers.isEmpty()) {
            for (IpAddressMatcher ipMatcher : allowIpAddressMatchers) {
                if (ipMatcher.matches(remoteIp)) {
                    passed = true;
                    break;
                }
            }
        }
        // cache process flag in request attribute, for token check filter
        request.setAttribute(TP_AUTH_FLAG_ATTR, passed);
        // The chain continues even when passed is false; this filter only rejects deny-listed
        // addresses.
        filterChain.doFilter(request, response);
    }
}
