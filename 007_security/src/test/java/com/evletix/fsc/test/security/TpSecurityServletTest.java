package com.evletix.fsc.test.security;

import static com.evletix.fsc.security.util.SignatureUtil.DEFAULT_SIGN_KEY;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;
import com.evletix.fsc.security.internal.TpTextEncryptor;
import com.evletix.fsc.security.util.SignatureUtil;

import jakarta.servlet.http.Cookie;

import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class TpSecurityServletTest {

    /**
     * Requests from this address pass only with a valid token or with a session that holds one.
     */
    private static final String CLIENT = "10.7.7.7";

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private SessionRepository<? extends Session> sessionRepository;

    @Autowired
    private ApplicationContext context;

    private static MockHttpServletRequestBuilder fromClient(String path) {
        return get(path).header("X-Forwarded-For", CLIENT);
    }

    /**
     * The TreeMap keeps the keys sorted. Only the client address changes between calls, and app id
     * and random are fixed to the header values the requests send.
     */
    private static TreeMap<String, String> tokenParams(String clientIp) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("x-app-client-ip", clientIp);
        params.put("x-app-id", "app1");
        params.put("x-app-random", "20261210000000000123456");
        return params;
    }

    @Test
    void appTokenMadeBySignatureUtilOrHeldInTheSessionPasses() throws Exception {
        String token = SignatureUtil.createAppToken(DEFAULT_SIGN_KEY, tokenParams(CLIENT));
        mockMvc.perform(fromClient("/test/hello").header("x-app-token", token).header("x-app-id", "app1")
                        .header("x-app-random", "20261210000000000123456"))
                .andExpect(content().string("hello"));
        // the token is checked against the client address; x-app-client-ip counts only when it names the calling
        // address (a gateway), not another client's
        mockMvc.perform(fromClient("/test/hello").header("x-app-token", token).header("x-app-id", "app1")
                        .header("x-app-random", "20261210000000000123456").header("x-app-client-ip", "10.1.1.1"))
                .andExpect(content().string("hello"));
        mockMvc.perform(fromClient("/test/hello").header("x-app-token", SignatureUtil.createAppToken(DEFAULT_SIGN_KEY, tokenParams("10.1.1.1")))
                        .header("x-app-id", "app1").header("x-app-random", "20261210000000000123456").header("x-app-client-ip", "10.1.1.1"))
                .andExpect(jsonPath("$.resCode").value("0009"));
        mockMvc.perform(fromClient("/test/hello").header("x-app-token", SignatureUtil.createAppToken(DEFAULT_SIGN_KEY, tokenParams("127.0.0.1")))
                        .header("x-app-id", "app1").header("x-app-random", "20261210000000000123456").header("x-app-client-ip", "127.0.0.1"))
                .andExpect(content().string("hello"));

        // A session that holds x-app-token lets a request through when its header equals the
        // stored value, without x-app-id or x-app-random.
        Session session = saveSessionWithToken(sessionRepository);
        mockMvc.perform(fromClient("/test/hello").header("x-app-token", "session-token").cookie(new Cookie("TPSESSIONID", session.getId())))
                .andExpect(content().string("hello"));
        // Removed so the saved session does not outlive this test in the shared repository.
        sessionRepository.deleteById(session.getId());
    }

    /**
     * Capturing the wildcard as S lets the created session be passed back to save. With only
     * SessionRepository<? extends Session> that call would not compile.
     */
    private static <S extends Session> S saveSessionWithToken(SessionRepository<S> repository) {
        S session = repository.createSession();
        session.setAttribute("x-app-token", "session-token");
        repository.save(session);
        return session;
    }

    @Test
    void wrongOrMissingTokenHeadersAreRefusedWith0009() throws Exception {
        // With no token headers at all, the missing header reported first is x-app-token.
        mockMvc.perform(fromClient("/test/hello"))
                .andExpect(jsonPath("$.resCode").value("0009"))
                .andExpect(jsonPath("$.resMsg").value("App Token validate Fail! Miss header: x-app-token"));
        // Each request leaves out one header, so the message names exactly that one. A token that
        // is present but wrong is reported with its value.
        mockMvc.perform(fromClient("/test/hello").header("x-app-token", "t").header("x-app-random", "1"))
                .andExpect(jsonPath("$.resMsg").value("App Token validate Fail! Miss header: x-app-id"));
        mockMvc.perform(fromClient("/test/hello").header("x-app-token", "t").header("x-app-id", "app1"))
                .andExpect(jsonPath("$.resMsg").value("App Token validate Fail! Miss header: x-app-random"));
        mockMvc.perform(fromClient("/test/hello").header("x-app-token", "bad").header("x-app-id", "app1").header("x-app-random", "1"))
                .andExpect(jsonPath("$.resCode").value("0009"))
                .andExpect(jsonPath("$.resMsg").value("App Token validate Fail! Invalid App Token: bad"));
    }

    @Test
    void localAndAllowListedAddressesPassWithoutToken() throws Exception {
        mockMvc.perform(get("/test/hello")).andExpect(content().string("hello"));
        mockMvc.perform(get("/test/hello").with(request -> {
            // The IPv6 loopback, written out in full form, is also treated as local.
            request.setRemoteAddr("0:0:0:0:0:0:0:1");
            return request;
        })).andExpect(content().string("hello"));
        mockMvc.perform(get("/test/hello").header("X-Forwarded-For", "10.8.8.8, 10.0.0.1")).andExpect(content().string("hello"));
    }

    @Test
    void logoutWithoutSessionClearsCookiesAndRedirects() throws Exception {
        // With no session to end, logout still expires the cookie it received, using Max-Age=0 and
        // an Expires at the epoch, and redirects to "/".
        mockMvc.perform(get("/logout").cookie(new Cookie("other", "1")))
                .andExpect(redirectedUrl("/"))
                .andExpect(header().string("Set-Cookie", "other=; Path=/; Max-Age=0; Expires=Thu, 1 Jan 1970 00:00:00 GMT"));
    }

    @Test
    void defaultChainHasCsrfAndCorsOffDefaultHeadersAndDefaultIgnoredPaths() throws Exception {
        // A cross-origin JSON POST without any CSRF token is accepted and gets no
        // Access-Control-Allow-Origin, which shows CSRF and CORS are both off. The default
        // security headers are present and no Content-Security-Policy is sent.
        mockMvc.perform(post("/test/echo").contentType("application/json").content("{\"a\":1}").header("Origin", "http://other.test"))
                .andExpect(status().isOk())
                .andExpect(header().doesNotExist("Access-Control-Allow-Origin"))
                .andExpect(header().string("Strict-Transport-Security", "max-age=31536000 ; includeSubDomains"))
                .andExpect(header().string("X-Content-Type-Options", "nosniff"))
                .andExpect(header().string("X-Frame-Options", "SAMEORIGIN"))
                .andExpect(header().string("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate"))
                .andExpect(header().doesNotExist("Content-Security-Policy"));
        // A path on the default ignored list bypasses the chain, so it gets no security headers.
        mockMvc.perform(get("/css/site.css")).andExpect(header().doesNotExist("X-Content-Type-Options"));
        // In this default context no fastjson converter is registered.
        assertThat(context.getBeansOfType(FastJsonHttpMessageConverter.class)).isEmpty();
    }

    @Test
    void actuatorChainLetsHealthThroughAndAsksBasicForTheRest() throws Exception {
        // Health answers without credentials. Other actuator endpoints ask for Basic auth,
        // answering 401 without it and 200 with the given header.
        mockMvc.perform(get("/actuator/health")).andExpect(status().isOk());
        mockMvc.perform(get("/actuator/info")).andExpect(status().isUnauthorized());
        mockMvc.perform(get("/actuator/info").header("Authorization", "Basic YWRtaW46c2VjcmV0")).andExpect(status().isOk());
    }

    @Test
    void encryptorWithDefaultKeyAndDecryptedSettings(@Autowired TextEncryptor encryptor, @Autowired Environment environment) {
        // The TextEncryptor bean is the project's TpTextEncryptor, and an encrypt-then-decrypt
        // round trip returns the input.
        assertThat(encryptor).isInstanceOf(TpTextEncryptor.class);
        assertThat(encryptor.decrypt(encryptor.encrypt("text"))).isEqualTo("text");
        // The environment hands out test.secret as the plain value plain-secret.
        assertThat(environment.getProperty("test.secret")).isEqualTo("plain-secret");
    }
}
