/*
 * Runs the servlet security setup with its switches turned on through properties: Basic auth and
 * form login as fallbacks to the token, CSRF, CORS for one origin, required SSL, changed response
 * headers, no ignored paths and a host-specific token key. Requests built by fromClient are secure
 * and come from a forwarded address that has to authenticate. The token check therefore fails
 * unless a token signed with host-key is sent, and the next mechanism decides. Session ids are
 * read back from Set-Cookie by sessionId and sent as the TPSESSIONID cookie.
 */
package com.evletix.fsc.test.security;

import static com.evletix.fsc.security.util.SignatureUtil.DEFAULT_SIGN_KEY;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.evletix.fsc.security.util.SignatureUtil;

import jakarta.servlet.http.Cookie;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * hsts=NONE, and contentType, xss, cache and frame set to false, take those headers out. The
 * policy goes out in report-only form, and ignored=none empties the ignore list.
 */
@SpringBootTest(properties = {"app.security.enableBasicAuthFilter=true", "app.security.enableFormLogin=true",
        "app.security.enableCsrf=true", "app.security.enableCors=true", "app.security.cors.allowedOrigins=http://a.test",
        "app.security.cors.allowedMethods=GET,POST",
        "app.security.headers.hsts=NONE", "app.security.headers.contentType=false", "app.security.headers.xss=false",
        "app.security.headers.contentSecurityPolicy=default-src 'self'", "app.security.headers.contentSecurityPolicyMode=REPORT_ONLY",
        "app.security.headers.cache=false", "app.security.headers.frame=false", "app.security.requireSsl=true",
        "app.security.ignored=none", "app.security.appTokenKey=host-key"})
@AutoConfigureMockMvc
class TpSecuritySwitchedOnTest {

    @Autowired
    private MockMvc mockMvc;

    private static MockHttpServletRequestBuilder fromClient(MockHttpServletRequestBuilder builder) {
        return builder.secure(true).header("X-Forwarded-For", "10.7.7.7");
    }

    @Test
    void basicCredentialsPassWhenTheTokenCheckDidNot() throws Exception {
        // With no token and no credentials the answer is 401 with a Basic challenge for realm
        // "Realm".
        mockMvc.perform(fromClient(get("/test/hello")))
                .andExpect(status().isUnauthorized())
                .andExpect(header().string("WWW-Authenticate", "Basic realm=\"Realm\""));
        // A Basic header with other credentials is also answered 401.
        mockMvc.perform(fromClient(get("/test/hello")).header("Authorization", "Basic YWRtaW46d3Jvbmc="))
                .andExpect(status().isUnauthorized());
        // The switched-off headers are absent, and the policy appears only as
        // Content-Security-Policy-Report-Only.
        mockMvc.perform(fromClient(get("/test/hello")).header("Authorization", "Basic YWRtaW46c2VjcmV0"))
                .andExpect(content().string("hello"))
                .andExpect(header().string("Content-Security-Policy-Report-Only", "default-src 'self'"))
                .andExpect(header().doesNotExist("X-Content-Type-Options"))
                .andExpect(header().doesNotExist("X-Frame-Options"))
                .andExpect(header().doesNotExist("X-XSS-Protection"))
                .andExpect(header().doesNotExist("Cache-Control"));
        // the app token is signed with app.security.appTokenKey
        TreeMap<String, String> params = new TreeMap<>(Map.of("x-app-client-ip", "10.7.7.7", "x-app-id", "a", "x-app-random", "1"));
        // The same parameters signed with the default key now fail and fall through to the 401 of
        // the Basic challenge.
        mockMvc.perform(fromClient(get("/test/hello")).header("x-app-token", SignatureUtil.createAppToken(DEFAULT_SIGN_KEY, params))
                .header("x-app-id", "a").header("x-app-random", "1")).andExpect(status().isUnauthorized());
        mockMvc.perform(fromClient(get("/test/hello")).header("x-app-token", SignatureUtil.createAppToken("host-key", params))
                .header("x-app-id", "a").header("x-app-random", "1")).andExpect(content().string("hello"));
    }

    @Test
    void formLoginNeedsTheCsrfTokenAndKeepsTheLoginInTheSession() throws Exception {
        Cookie csrfCookie = new Cookie("XSRF-TOKEN", "csrf-1");
        // A login POST without the CSRF token is answered 401, not 403.
        mockMvc.perform(fromClient(post("/login")).param("username", "admin").param("password", "secret"))
                .andExpect(status().isUnauthorized());
        // A Basic-authenticated request creates a session, and its id is kept to compare with the
        // one issued at login.
        String earlier = sessionId(mockMvc.perform(fromClient(get("/test/session")).header("Authorization", "Basic YWRtaW46c2VjcmV0"))
                .andReturn().getResponse());
        // The XSRF-TOKEN cookie and the _csrf parameter carry the same value, csrf-1, and that
        // pair is accepted. The login sends the earlier session cookie and is redirected to "/".
        MockHttpServletResponse login = mockMvc.perform(fromClient(post("/login")).cookie(csrfCookie, new Cookie("TPSESSIONID", earlier))
                        .param("username", "admin").param("password", "secret").param("_csrf", "csrf-1"))
                .andExpect(redirectedUrl("/")).andReturn().getResponse();
        String id = sessionId(login);
        // The new session id alone now authenticates, with no token or credentials.
        mockMvc.perform(fromClient(get("/test/hello")).cookie(new Cookie("TPSESSIONID", id))).andExpect(content().string("hello"));
        // the login renews the session id: the earlier one does not carry it
        assertThat(id).isNotEqualTo(earlier);
        // The pre-login id gets 401, so the login was not stored under it.
        mockMvc.perform(fromClient(get("/test/hello")).cookie(new Cookie("TPSESSIONID", earlier))).andExpect(status().isUnauthorized());
    }

    // Takes the text between "TPSESSIONID=" and the first ';', so "TPSESSIONID=abc; Path=/" gives
    // abc. It relies on the session cookie being the first Set-Cookie header and on a ';'
    // following the value.
    private static String sessionId(MockHttpServletResponse response) {
        String sessionCookie = response.getHeader("Set-Cookie");
        return sessionCookie.substring("TPSESSIONID=".length(), sessionCookie.indexOf(';'));
    }

    @Test
    void chainAppliesCsrfCorsAndSsl() throws Exception {
        // The request is secure but carries no CSRF token, so the POST is refused with 403.
        mockMvc.perform(post("/test/echo").secure(true).contentType("application/json").content("{\"a\":1}"))
                .andExpect(status().isForbidden());
        // With csrf() and the allowed origin, the response echoes that origin, and the echo
        // endpoint returns the JSON body under body.
        mockMvc.perform(post("/test/echo").secure(true).with(csrf()).contentType("application/json").content("{\"a\":1}")
                        .header("Origin", "http://a.test"))
                .andExpect(header().string("Access-Control-Allow-Origin", "http://a.test"))
                .andExpect(jsonPath("$.body.a").value(1));
        // An origin outside allowedOrigins gets 403 even on a GET.
        mockMvc.perform(get("/test/hello").secure(true).header("Origin", "http://other.test")).andExpect(status().isForbidden());
        // An insecure request is redirected to the https form of the same URL. Because hsts=NONE,
        // the response has no Strict-Transport-Security header.
        mockMvc.perform(get("/test/hello")).andExpect(redirectedUrl("https://localhost/test/hello"))
                .andExpect(header().doesNotExist("Strict-Transport-Security"));
        // "none" leaves no path outside the chain, not even the default ignored ones
        mockMvc.perform(get("/css/site.css")).andExpect(redirectedUrl("https://localhost/css/site.css"));
    }
}
