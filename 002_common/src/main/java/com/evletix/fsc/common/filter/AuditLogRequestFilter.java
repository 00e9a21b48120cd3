/*
 * Provides a servlet filter that records request and response details to a dedicated audit logger.
 * It runs only when the global audit switch is on, the request carries the gateway header and the
 * URI is not a static file. The first configured AuditLog whose Ant pattern matches the URI
 * decides whether logging happens and whether the response body is captured. Caching wrappers keep
 * the bodies so they can be read after the chain finishes; doLog then runs in a finally block and
 * builds ordered request and response maps. Payloads are logged only for text-like content types
 * and are cut to configurable byte limits.
 */
package com.evletix.fsc.common.filter;

import com.evletix.fsc.common.config.CommonProperties;
import com.evletix.fsc.common.util.Commons;
import com.evletix.fsc.core.util.SessionUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.servlet.filter.OrderedRequestContextFilter;
import org.springframework.lang.Nullable;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * 审计日志请求过滤器, 如果当前请求不是来自网管, 直接不记录
 * 如果开启了审计日志的全局开关, 记录匹配上审计日志路径下来源的网管请求的详情
 */
public class AuditLogRequestFilter extends OrderedRequestContextFilter {

    /**
     * A separate logger name lets logging configuration route audit lines apart from this class's
     * own diagnostics.
     */
    private static final String LOGGER_KEY = "TP_AUDIT_LOG.AuditLogRequestFilter";

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogRequestFilter.class);

    private static final Logger AUDIT_LOGGER = LoggerFactory.getLogger(LOGGER_KEY);

    /**
     * 设置默认的优先级
     */
    public static final int DEFAULT_ORDER = 50;

    /**
     * 允许的 content type, 文件等不允许
     * 包含以下关键字
     */
    public static final ArrayList<String> ALLOW_CONTENT_TYPE_LIST =
            Lists.newArrayList("/json", "/x-www-form-urlencoded", "/plain", "/xml");

    /**
     * 默认的审计日志配置对象，没有匹配到配置路径时走这个对象
     */
    private static final AuditLog DEFAULT_AUDIT_LOG;

    static {
        // This fallback is disabled, so a URI that matches no configured path passes through
        // without being logged.
        DEFAULT_AUDIT_LOG = new AuditLog();
        DEFAULT_AUDIT_LOG.setEnabled(false);
        DEFAULT_AUDIT_LOG.setIncludeResponse(false);
        DEFAULT_AUDIT_LOG.setPath("/");
    }

    /**
     * 请求所属菜单的请求头
     */
    private static final String REQUEST_HEADER_MENU = "X-MENU";

    /**
     * 忽略记录的请求的文件扩展名，包含这些路径的都不不记录
     */
    private final List<String> staticFileExtensions = List.of(".css", ".js", ".png", ".jpg", ".log", ".html");

    /**
     * 使用 ANT 规则匹配 request-path 判断是否配置了审计记录
     */
    private final AntPathMatcher pathMatcher;

    /**
     * 全局配置对象
     */
    private final CommonProperties commonProperties;

    /**
     * 最大的请求负载记录长度
     */
    private int maxRequestPayloadLength = 1024 * 1024;

    /**
     * 最大的返回负载记录长度
     */
    private int maxResponsePayloadLength = 1024 * 1024;

    public AuditLogRequestFilter(final CommonProperties commonProperties) {
        this.commonProperties = commonProperties;
        super.setOrder(DEFAULT_ORDER);
        this.pathMatcher = new AntPathMatcher();
        Integer maxResponsePayloadLength = commonProperties.getAuditLogMaxResponsePayloadLength();
        Integer maxRequestPayloadLength = commonProperties.getAuditLogMaxRequestPayloadLength();
        if (maxRequestPayloadLength != null) {
            this.maxRequestPayloadLength = maxRequestPayloadLength;
        }
        if (maxResponsePayloadLength != null) {
            this.maxResponsePayloadLength = maxResponsePayloadLength;
        }
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        LOGGER.debug("doFilter AuditLogRequestFilter.");
        // The cheap switches are checked first, so most requests pass through without being
        // wrapped.
        if (!enableAuditLog()) {
            filterChain.doFilter(request, response);
            return;
        }
        if (!isFromGateway(request)) {
            // 仅记录来自网管的请求
            filterChain.doFilter(request, response);
            return;
        }
        String url = request.getRequestURI();
        if (url.isEmpty() || staticFileExtensions.stream().anyMatch(url::endsWith)) {
            // 忽略静态和隐式的请求, 这些请求过多且无意义
            filterChain.doFilter(request, response);
            return;
        }
        // 匹配审计日志配置路径及对应配置对象, 不存在则走开关控制
        AuditLog auditLog = auditLogs().stream()
                .filter(item -> pathMatcher.match(item.getPath(), url))
                .findFirst().orElse(DEFAULT_AUDIT_LOG);
        if (!auditLog.isEnabled()) {
            filterChain.doFilter(request, response);
            return;
        }
        Exception exception = null;
        // Stays empty unless the response is captured, in which case createResponseMessage
        // receives zero bytes.
        byte[] responseContent = new byte[0];
        // The caching wrapper stores only the bytes that downstream code actually reads, so the
        // logged request payload is whatever the handler consumed.
        ContentCachingRequestWrapper cachingRequest = new ContentCachingRequestWrapper(request);
        HttpServletResponse loggedResponse = response;
        try {
            if (auditLog.isIncludeResponse()) {
                // 记录响应时, 需将响应包装为可缓存的类型
                ContentCachingResponseWrapper responseWrapper = new ContentCachingResponseWrapper(response);
                loggedResponse = responseWrapper;
                filterChain.doFilter(cachingRequest, responseWrapper);
                // 获取结果, 后续给日志使用
                responseContent = responseWrapper.getContentAsByteArray();
                // 把返回的内容写回 response
                responseWrapper.copyBodyToResponse();
            } else {
                filterChain.doFilter(cachingRequest, response);
            }
        } catch (Exception e) {
            // The exception is recorded for the log and then rethrown, so later error handling
            // still sees it.
            exception = e;
            // 再次抛出异常, 不影响后续的异常处理器获取异常处理
            throw e;
        } finally {
            // Runs on both success and failure. loggedResponse is the caching wrapper when the
            // response is captured, so the status is read from it.
            doLog(cachingRequest, loggedResponse, auditLog, responseContent, exception);
        }
    }

    /**
     * Only the presence of the header is checked; any value, including an empty one, counts as
     * coming through the gateway.
     */
    private boolean isFromGateway(HttpServletRequest request) {
        String gatewayMark = request.getHeader("x-gateway-type");
        return gatewayMark != null;
    }

    protected void doLog(
            ContentCachingRequestWrapper request, HttpServletResponse response, AuditLog auditLog, byte[] responseContent,
            Exception exception) {
        // Any failure while building or writing the log is caught here, so it can never change the
        // response or hide the original exception.
        try {
            Map<String, Object> requestMessage = createRequestMessage(request, auditLog);
            Map<String, Object> responseMessage = createResponseMessage(response, responseContent, auditLog);
            if (exception != null) {
                AUDIT_LOGGER.info(
                        "Request: [{}]\nResponse: [{}]\nException: [{}]",
                        requestMessage, responseMessage, exception.getLocalizedMessage());
            } else {
                AUDIT_LOGGER.info("Request: [{}]\nResponse: [{}]", requestMessage, responseMessage);
            }
        } catch (Exception e) {
            LOGGER.error("AuditLogRequestFilter doLog ERROR!", e);
        }
    }

    protected Map<String, Object> createResponseMessage(
            HttpServletResponse response, byte[] responseContent, AuditLog auditLog) {
        LinkedHashMap<String, Object> logMessage = Maps.newLinkedHashMap();
        logMessage.put("status", response.getStatus());
        if (auditLog.isIncludeResponse()) {
            String payload = getPayload(
                    response.getContentType(), responseContent, "UTF-8", this.maxResponsePayloadLength);
            if (payload != null) {
                logMessage.put("responsePayload", payload);
            }
        }
        return logMessage;
    }

    protected Map<String, Object> createRequestMessage(
            ContentCachingRequestWrapper request, AuditLog auditLog) {
        Map<String, Object> logMessage = Maps.newLinkedHashMap();
        // 获取请求方法
        logMessage.put("method", request.getMethod());
        // 请求所属菜单
        String menu = request.getHeader(REQUEST_HEADER_MENU);
        // The menu header is added only when it is non-empty.
        if (Commons.isNotEmpty(menu)) {
            logMessage.put("menu", menu);
        }
        // 获取请求路径和参数
        StringBuilder urlBuilder = new StringBuilder(request.getRequestURI());
        if (isIncludeQueryString()) {
            String queryString = request.getQueryString();
            if (queryString != null) {
                urlBuilder.append('?').append(queryString);
            }
        }
        logMessage.put("url", urlBuilder.toString());
        if (isIncludeClientInfo()) {
            String client = request.getRemoteAddr();
            if (StringUtils.hasLength(client)) {
                logMessage.put("client", client);
            }
            // Passing false reads an existing session without creating one.
            HttpSession session = request.getSession(false);
            if (session != null) {
                logMessage.put("sessionId", session.getId());
            }
            String userCode = SessionUtil.getUserCodeFromSession(request);
            if (userCode != null) {
                logMessage.put("userCode", userCode);
            }
            String remoteHost = SessionUtil.getRemoteHost(request);
            if (remoteHost != null) {
                logMessage.put("clientIp", remoteHost);
            }
        }
        // 获取请求内容类型
        logMessage.put("contentType", request.getContentType());
        // 获取请求负载
        if (auditLog.isIncludeRequest()) {
            String requestPayload =
                    getPayload(
                            request.getContentType(),
                            request.getContentAsByteArray(),
                            request.getCharacterEncoding(),
                            maxRequestPayloadLength);
            if (requestPayload != null) {
                logMessage.put("requestPayload", requestPayload);
            }
        }
        return logMessage;
    }

    /**
     * Always true for now, so client address, session, user code and remote host are logged for
     * every audited request.
     */
    private boolean isIncludeClientInfo() {
        // todo 支持配置, 若可能, 应该默认不记录
        return true;
    }

    private boolean isIncludeQueryString() {
        // todo 支持配置, 若可能, 应该默认不记录
        return true;
    }

    @Nullable
    protected String getPayload(String contentType, byte[] payload, String charset, int maxLength) {
        // 需为允许记录的 content-type
        if (contentType == null || ALLOW_CONTENT_TYPE_LIST.stream().noneMatch(contentType::contains)) {
            return null;
        }

        if (payload.length > 0) {
            // Truncation counts bytes: a 2,000,000-byte body with a 1,048,576 limit keeps only the
            // first 1,048,576 bytes.
            int length = Math.min(payload.length, maxLength);
            try {
                return new String(payload, 0, length, charset);
            } catch (UnsupportedEncodingException ex) {
                // An unsupported charset name yields the placeholder "[unknown]" instead of
                // failing the whole log entry.
                return "[unknown]";
            }
        }
        return null;
    }

    @Override
    protected void initFilterBean() throws ServletException {
        super.initFilterBean();
        if (this.auditLogs() == null) {
            throw new NullPointerException("app.common.auditLogs can not be null");
        }
        // Each configured entry needs a path, because the path is passed to AntPathMatcher.match
        // for every request; an entry without one stops startup.
        for (AuditLog auditLog : this.auditLogs()) {
            if (auditLog.getPath() == null) {
                throw new NullPointerException("auditLog.path can not be null");
            }
        }
    }

    private boolean enableAuditLog() {
        return commonProperties.isEnableAuditLog();
    }

    private List<AuditLog> auditLogs() {
        // A missing configuration list is treated as empty, so no path matches and the disabled
        // default applies.
        return commonProperties.getAuditLogs() == null ? List.of() : commonProperties.getAuditLogs();
    }
}
