package com.evletix.fsc.test;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

/**
 * 测试宿主的WebFlux接口
 */
@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
public class TestRoutes {

    @Bean
    public RouterFunction<ServerResponse> testRouter() {
        return RouterFunctions.route()
                .GET("/test/session", request -> request.session().flatMap(session -> {
                    session.getAttributes().putIfAbsent("userCode", request.queryParam("userCode").orElse("none"));
                    return ServerResponse.ok().bodyValue(Map.of("id", session.getId(), "userCode", session.getAttributes().get("userCode")));
                }))
                .GET("/test/invalidate", request -> request.session().flatMap(session -> session.invalidate().then(ServerResponse.ok().build())))
                .GET("/test/hello", request -> ServerResponse.ok().bodyValue(request.headers().asHttpHeaders().toSingleValueMap()))
                .build();
    }
}
