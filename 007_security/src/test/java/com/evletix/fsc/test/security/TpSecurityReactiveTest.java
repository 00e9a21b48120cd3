/*
 * Drives the reactive security pieces of the test app: the IP address filter, both over
 * WebTestClient and called directly, logout of a session carried in a header, and the gateway
 * pre-filter that signs outgoing requests. Direct filter calls wrap a mock request in a
 * MockServerWebExchange, pass a chain lambda that returns Mono.empty(), then block. The test can
 * then read the exchange attributes or the headers handed on down the chain.
 */
package com.evletix.fsc.test.security;

import static com.evletix.fsc.security.util.SignatureUtil.DEFAULT_SIGN_KEY;
import static org.assertj.core.api.Assertions.assertThat;

import com.evletix.fsc.security.config.AppIdGenerator;
import com.evletix.fsc.security.filter.reactive.TpServerIpAddressFilter;
import com.evletix.fsc.security.filter.reactive.TpTokenGatewayPreFilter;
import com.evletix.fsc.security.util.SignatureUtil;
import com.evletix.fsc.test.ReactiveAppTest;

import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.system.ApplicationPid;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.core.publisher.Mono;

@ReactiveAppTest
class TpSecurityReactiveTest {

    @Autowired
    private WebTestClient client;

    @Test
    void deniedAddressIsRefusedWith0006AndOthersPass(@Autowired TpServerIpAddressFilter ipFilter) {
        client.get().uri("/test/hello").header("X-Forwarded-For", "10.9.9.7").exchange()
                .expectStatus().isEqualTo(500)
                .expectBody().jsonPath("$.resCode").isEqualTo("0006").jsonPath("$.resMsg").isEqualTo("\u9ed1\u540d\u5355IP. 10.9.9.7");
        client.get().uri("/test/hello").header("X-Forwarded-For", "10.7.7.7").exchange().expectStatus().isOk();
        for (String ip : new String[] {"10.8.8.8", "10.7.7.7"}) {
            MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/any").header("X-Forwarded-For", ip));
            ipFilter.filter(exchange, passed -> Mono.empty()).block();
            assertThat(exchange.<Boolean>getAttribute("TP_AUTH_FLAG_ATTR")).isEqualTo("10.8.8.8".equals(ip));
        }
    }

    @Test
    void logoutInvalidatesTheSessionAndRedirects() {
        // The reactive session id travels in the TPSESSIONID response header, which the later
        // calls send back as a request header.
        String id = client.get().uri("/test/session?userCode=u3").exchange().returnResult(String.class)
                .getResponseHeaders().getFirst("TPSESSIONID");
        // Logout answers 303 See Other with Location "/".
        client.get().uri("/logout").header("TPSESSIONID", id).exchange()
                .expectStatus().isSeeOther().expectHeader().location("/");
        // After logout the same id no longer finds a session, so the endpoint reports its fallback
        // user code "none".
        client.get().uri("/test/session").header("TPSESSIONID", id).exchange()
                .expectBody().jsonPath("$.userCode").isEqualTo("none");
    }

    @Test
    void gatewayFilterAddsAValidAppTokenUnlessOneIsThere(@Autowired TpTokenGatewayPreFilter filter, @Autowired Environment env) {
        // The chain lambda stores the headers it receives, so they can be checked after block()
        // returns.
        AtomicReference<HttpHeaders> forwarded = new AtomicReference<>();
        filter.filter(MockServerWebExchange.from(MockServerHttpRequest.get("/any")), exchange -> {
            forwarded.set(exchange.getRequest().getHeaders());
            return Mono.empty();
        }).block();
        HttpHeaders headers = forwarded.get();
        // The expected app id is fsc-test, a colon, EMPTY_PORT_ and the current process id.
        assertThat(headers.getFirst("x-app-id")).isEqualTo("fsc-test:EMPTY_PORT_" + new ApplicationPid());
        // The three headers the filter added are put into a sorted map and checked with the
        // default sign key, so the forwarded token must be a valid signature over exactly these
        // values.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("x-app-client-ip", headers.getFirst("x-app-client-ip"));
        params.put("x-app-id", headers.getFirst("x-app-id"));
        params.put("x-app-random", headers.getFirst("x-app-random"));
        assertThat(SignatureUtil.validateAppToken(DEFAULT_SIGN_KEY, headers.getFirst("x-app-token"), params)).isTrue();

        // When the request already carries x-app-token, the forwarded headers must hold that
        // single entry only: the filter neither replaces it nor adds id, random or client address
        // headers.
        filter.filter(MockServerWebExchange.from(MockServerHttpRequest.get("/any").header("x-app-token", "own")), exchange -> {
            forwarded.set(exchange.getRequest().getHeaders());
            return Mono.empty();
        }).block();
        assertThat(forwarded.get().toSingleValueMap()).containsExactly(java.util.Map.entry("x-app-token", "own"));

        // A set INSTANCE system property becomes the whole app id. It is cleared in finally so it
        // does not leak into later tests.
        System.setProperty("INSTANCE", "instance-1");
        try {
            assertThat(new AppIdGenerator(env).toString()).isEqualTo("instance-1");
        } finally {
            System.clearProperty("INSTANCE");
        }
    }
}
