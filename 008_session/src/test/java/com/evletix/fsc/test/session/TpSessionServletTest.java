/*
 * Checks the servlet session against a real Redis: the cookie issued for a new session, the Redis
 * key behind it, reading the session back by cookie, and removal of both on logout. A second test
 * shows that a refusal by a filter and an exception from a controller both come back as JSON
 * responses with resCode and resMsg.
 */
package com.evletix.fsc.test.session;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import jakarta.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class TpSessionServletTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private StringRedisTemplate redis;

    @Test
    void sessionCookieIsWrittenReadBackFromRedisAndClearedOnExpiry() throws Exception {
        String setCookie = mockMvc.perform(get("/test/session").param("userCode", "u001"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getHeader("Set-Cookie");
        // Unlike the reactive cookie, this one lives 1800 seconds and uses SameSite=Lax.
        assertThat(setCookie).startsWith("TPSESSIONID=").contains("Max-Age=1800", "HttpOnly", "SameSite=Lax", "Path=/");
        // The id is the cookie value up to the first ';'.
        String id = setCookie.substring("TPSESSIONID=".length(), setCookie.indexOf(';'));
        // Spring Session's Redis store keeps each session under spring:session:sessions: plus its
        // id, so this key proves the session was written.
        assertThat(redis.hasKey("spring:session:sessions:" + id)).isTrue();

        mockMvc.perform(get("/test/session").cookie(new Cookie("TPSESSIONID", id)))
                .andExpect(jsonPath("$.id").value(id))
                .andExpect(jsonPath("$.userCode").value("u001"));

        // Logout must redirect, expire the cookie and delete the Redis key, all checked below.
        String cleared = mockMvc.perform(get("/logout").cookie(new Cookie("TPSESSIONID", id)))
                .andExpect(status().is3xxRedirection())
                .andReturn().getResponse().getHeader("Set-Cookie");
        assertThat(cleared).startsWith("TPSESSIONID=;").contains("Max-Age=0");
        assertThat(redis.hasKey("spring:session:sessions:" + id)).isFalse();
    }

    @Test
    void exceptionFromALaterFilterBecomesJsonBaseResponse() throws Exception {
        mockMvc.perform(get("/test/hello").header("X-Forwarded-For", "10.9.9.7"))
                .andExpect(header().string("Content-Type", "application/json;charset=UTF-8"))
                .andExpect(jsonPath("$.resCode").value("0006"))
                .andExpect(jsonPath("$.resMsg").value("\u9ed1\u540d\u5355IP. 10.9.9.7"));
        // An exception with the message "boom" on /test/fail becomes resCode 0017 carrying that
        // message.
        mockMvc.perform(get("/test/fail"))
                .andExpect(jsonPath("$.resCode").value("0017"))
                .andExpect(jsonPath("$.resMsg").value("boom"));
    }
}
