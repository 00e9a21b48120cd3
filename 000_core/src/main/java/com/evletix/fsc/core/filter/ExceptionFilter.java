/*
 * Servlet filter that wraps the rest of the chain and turns any escaping exception into a JSON
 * BaseResponse holding a response code and the exception message. It unwraps a ServletException to
 * its cause, takes the code from a TpcloudException or else the default code, and logs a warning.
 * If the response is already committed, it rethrows the exception instead.
 */
package com.evletix.fsc.core.filter;

import com.evletix.fsc.core.exception.TpcloudException;
import com.evletix.fsc.core.model.BaseResponse;
import com.evletix.fsc.core.util.ResponseUtil;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 将后续过滤器抛出的异常转为JSON格式的BaseResponse返回
 */
public class ExceptionFilter extends OncePerRequestFilter implements Ordered {

    private static final Logger LOG = LoggerFactory.getLogger(ExceptionFilter.class);

    /**
     * Under Ordered, lower values run earlier, so -126 puts this filter ahead of filters with
     * larger order values and lets it catch what they throw.
     */
    public static final int DEFAULT_ORDER = -126;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        try {
            filterChain.doFilter(request, response);
        } catch (Exception e) {
            // A ServletException that has a cause is replaced by that cause, so a TpcloudException
            // wrapped inside one still yields its own code and message.
            Throwable cause = e instanceof ServletException && e.getCause() != null ? e.getCause() : e;
            String resCode = cause instanceof TpcloudException tpcloudException ? tpcloudException.getResCode()
                    : TpcloudException.DEFAULT_RES_CODE;
            LOG.warn("Request {} fail, resCode: {}, reason: {}", request.getRequestURI(), resCode, cause.getMessage());
            // Once the response is committed, its body can no longer be replaced, so the original
            // exception propagates instead.
            if (response.isCommitted()) {
                throw e;
            }
            // Discards any partly buffered output so the JSON error is the only body sent.
            response.resetBuffer();
            ResponseUtil.sendErrorResponse(request, response, new BaseResponse<>(resCode, cause.getMessage()));
        }
    }

    @Override
    public int getOrder() {
        return DEFAULT_ORDER;
    }
}
