/*
 * Calls the reactive test app's error endpoints with WebTestClient. It checks that the global
 * handler turns each failure into a JSON body with resCode, resMsg and trace ids, and picks the
 * HTTP status for each kind of exception.
 */
package com.evletix.fsc.test.common;

import com.evletix.fsc.test.ReactiveAppTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.reactive.server.WebTestClient;

@ReactiveAppTest
class GlobalWebExceptionHandlerTest {

    @Autowired
    private WebTestClient client;

    @Test
    void errorsBecomeJsonBaseResponsesWithStatusCodeAndTrace() {
        client.get().uri("/test/error/tp").exchange()
                .expectStatus().isEqualTo(500)
                .expectBody().jsonPath("$.resCode").isEqualTo("0012").jsonPath("$.resMsg").isEqualTo("tp failed")
                .jsonPath("$.data").isEqualTo("tp failed").jsonPath("$.traceID").isNotEmpty().jsonPath("$.spanID").isNotEmpty();
        // A binding failure gives 400 with code 0001. Each field error is written as "field -
        // message" and ends with CRLF.
        client.get().uri("/test/error/bind").exchange()
                .expectStatus().isBadRequest()
                .expectBody().jsonPath("$.resCode").isEqualTo("0001").jsonPath("$.resMsg").isEqualTo("name - must not be blank\r\n");
        // A status exception keeps its own status and headers (405 with Allow: POST), with code
        // 0017. Any other error falls back to 500 with the standard reason phrase and the same
        // code.
        client.get().uri("/test/error/status").exchange()
                .expectStatus().isEqualTo(405).expectHeader().valueEquals("Allow", "POST")
                .expectBody().jsonPath("$.resCode").isEqualTo("0017");
        client.get().uri("/test/error/other").exchange()
                .expectStatus().isEqualTo(500)
                .expectBody().jsonPath("$.resCode").isEqualTo("0017").jsonPath("$.resMsg").isEqualTo("Internal Server Error");
    }
}
