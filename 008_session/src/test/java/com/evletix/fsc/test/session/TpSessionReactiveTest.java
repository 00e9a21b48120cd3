/*
 * Checks how the reactive session id is resolved. A new session's id comes back both in a
 * TPSESSIONID header and in a Set-Cookie, and later requests may send it in either form.
 * Invalidation clears both. The expires helper copies the Expires value from the response itself,
 * because that value depends on the clock at the time of the call.
 */
package com.evletix.fsc.test.session;

import static org.assertj.core.api.Assertions.assertThat;

import com.evletix.fsc.test.ReactiveAppTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.reactive.server.EntityExchangeResult;
import org.springframework.test.web.reactive.server.WebTestClient;

@ReactiveAppTest
class TpSessionReactiveTest {

    @Autowired
    private WebTestClient client;

    @Test
    void sessionIdIsReadFromHeaderAndCookieWrittenToBothAndClearedOnExpiry() {
        EntityExchangeResult<byte[]> created = client.get().uri("/test/session?userCode=u002").exchange()
                .expectStatus().isOk().expectBody().returnResult();
        String id = created.getResponseHeaders().getFirst("TPSESSIONID");
        assertThat(id).isNotBlank();
        // The whole cookie string is compared, so its attributes and their order are fixed: Domain
        // example.test, a 600-second life, Secure, HttpOnly and SameSite=Strict.
        assertThat(created.getResponseHeaders().getFirst("Set-Cookie")).isEqualTo("TPSESSIONID=" + id
                + "; Path=/; Domain=example.test; Max-Age=600; Expires=" + expires(created) + "; Secure; HttpOnly; SameSite=Strict");

        client.get().uri("/test/session").header("TPSESSIONID", id).exchange()
                .expectBody().jsonPath("$.id").isEqualTo(id).jsonPath("$.userCode").isEqualTo("u002");
        client.get().uri("/test/session").cookie("TPSESSIONID", id).exchange()
                .expectBody().jsonPath("$.userCode").isEqualTo("u002");

        // Invalidation sets the header to an empty value and expires the cookie with Max-Age=0.
        client.get().uri("/test/invalidate").header("TPSESSIONID", id).exchange()
                .expectHeader().valueEquals("TPSESSIONID", "")
                .expectHeader().value("Set-Cookie", cookie -> assertThat(cookie).startsWith("TPSESSIONID=;").contains("Max-Age=0"));
        client.get().uri("/test/session").header("TPSESSIONID", id).exchange()
                .expectBody().jsonPath("$.userCode").isEqualTo("none");
    }

    /**
     * Skips the 8 characters of "Expires=" and reads up to the next ';', so "Max-Age=600;
     * Expires=X; Secure" gives X.
     */
    private static String expires(EntityExchangeResult<byte[]> result) {
        String cookie = result.getResponseHeaders().getFirst("Set-Cookie");
        int start = cookie.indexOf("Expires=") + 8;
        return cookie.substring(start, cookie.indexOf(';', start));
    }
}
