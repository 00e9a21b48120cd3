/*
 * Captures the audit logger's events with a Logback ListAppender and sends requests through
 * MockMvc to check which requests the audit filter logs and what each line holds. attach and
 * detach run around every test, so the appender only sees that test's events. The last test builds
 * the filter by hand from a fresh CommonProperties to check the off switch and the required path.
 */
package com.evletix.fsc.test.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.evletix.fsc.common.config.CommonProperties;
import com.evletix.fsc.common.filter.AuditLog;
import com.evletix.fsc.common.filter.AuditLogRequestFilter;

import jakarta.servlet.http.Cookie;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class AuditLogRequestFilterTest {

    /**
     * The name must match the logger the filter writes to. The cast to the Logback Logger is what
     * allows an appender to be added.
     */
    private final Logger auditLogger = (Logger) LoggerFactory.getLogger("TP_AUDIT_LOG.AuditLogRequestFilter");

    private final ListAppender<ILoggingEvent> appender = new ListAppender<>();

    @Autowired
    private MockMvc mockMvc;

    @BeforeEach
    void attach() {
        // A Logback appender drops events until it is started.
        appender.start();
        auditLogger.addAppender(appender);
    }

    @AfterEach
    void detach() {
        // Detaching keeps the shared logger from feeding this instance's appender after the test
        // ends.
        auditLogger.detachAppender(appender);
    }

    private List<String> lines() {
        return appender.list.stream().map(ILoggingEvent::getFormattedMessage).toList();
    }

    @Test
    void gatewayRequestToAnEnabledPathIsLoggedWithCutPayloads() throws Exception {
        // This first call has no gateway header, so nothing is logged, but it sets the session
        // cookie. The id is the text between "TPSESSIONID=" and the first ';'.
        String setCookie = mockMvc.perform(get("/test/session").param("userCode", "u9"))
                .andReturn().getResponse().getHeader("Set-Cookie");
        String id = setCookie.substring("TPSESSIONID=".length(), setCookie.indexOf(';'));
        assertThat(lines()).isEmpty();

        // x-gateway-type makes the request eligible for logging. X-MENU is logged as menu and
        // X-Forwarded-For as clientIp, while client is the mock remote address.
        mockMvc.perform(post("/test/echo?x=1").header("x-gateway-type", "gw").header("X-MENU", "m1")
                .header("X-Forwarded-For", "10.8.8.8").cookie(new Cookie("TPSESSIONID", id))
                .contentType("application/json").content("{\"name\":\"abcdefghijklmnop\"}"));
        // The 27-character request body is cut to its first 12 characters ({"name":"abc), and the
        // response body is cut to 2. The session's userCode from the first call also appears.
        assertThat(lines()).singleElement().asString().contains("method=POST", "menu=m1", "url=/test/echo?x=1",
                "client=127.0.0.1", "sessionId=" + id, "userCode=u9", "clientIp=10.8.8.8", "contentType=application/json",
                "requestPayload={\"name\":\"abc}", "status=200", "responsePayload={\"");

        // Clearing the list means the next assertion sees only the second request.
        appender.list.clear();
        mockMvc.perform(get("/test/session").header("x-gateway-type", "gw").cookie(new Cookie("TPSESSIONID", id)));
        // A GET with no body is logged without any payload fields.
        assertThat(lines()).singleElement().asString().contains("url=/test/session", "status=200")
                .doesNotContain("requestPayload", "responsePayload");
    }

    @Test
    void otherRequestsAreNotLogged() throws Exception {
        // This call has no gateway header. The next three carry the header but fall outside what
        // the filter logs.
        mockMvc.perform(post("/test/echo").contentType("application/json").content("{}"));
        mockMvc.perform(get("/test/app.js").header("x-gateway-type", "gw"));
        mockMvc.perform(get("/test/hello").header("x-gateway-type", "gw"));
        mockMvc.perform(get("/api/ping").header("x-gateway-type", "gw"));
        assertThat(lines()).isEmpty();
        // An application/octet-stream body is still logged, but without its payload.
        mockMvc.perform(post("/test/echo").header("x-gateway-type", "gw").contentType("application/octet-stream").content("abc"));
        assertThat(lines()).singleElement().asString().doesNotContain("requestPayload");
    }

    @Test
    void switchedOffFilterLogsNothingAndAPathlessConfigStopsItsStart() throws Exception {
        CommonProperties properties = new CommonProperties();
        AuditLog auditLog = new AuditLog();
        auditLog.setPath("/**");
        properties.setAuditLogs(List.of(auditLog));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/any");
        request.addHeader("x-gateway-type", "gw");
        new AuditLogRequestFilter(properties).doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
        assertThat(lines()).isEmpty();

        // init rejects an audit entry whose path is null, throwing a NullPointerException with
        // this message.
        auditLog.setPath(null);
        assertThatThrownBy(() -> new AuditLogRequestFilter(properties).init(new MockFilterConfig()))
                .isInstanceOf(NullPointerException.class).hasMessage("auditLog.path can not be null");
    }
}
