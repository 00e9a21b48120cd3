/*
 * Reactive counterpart of the servlet test controller, loaded only in a reactive web application.
 * One router bean maps session, header echo and error routes. Each error route fails its Mono with
 * a different kind of exception: a TpcloudException with a code, a MethodNotAllowedException that
 * carries a status, a plain IllegalStateException, and a WebExchangeBindException with one field
 * error. This lets each branch of error handling be tested.
 */
package com.evletix.fsc.test;

import com.evletix.fsc.core.exception.TpcloudException;

import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpMethod;
import org.springframework.util.ReflectionUtils;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.support.WebExchangeBindException;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.MethodNotAllowedException;

import reactor.core.publisher.Mono;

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
                    // putIfAbsent keeps the first userCode stored in the session; when the query
                    // parameter is missing it stores none, and later calls cannot overwrite it.
                    session.getAttributes().putIfAbsent("userCode", request.queryParam("userCode").orElse("none"));
                    // The id and the stored value are both read back in the same response, so a
                    // test can compare sessions across calls.
                    return ServerResponse.ok().bodyValue(Map.of("id", session.getId(), "userCode", session.getAttributes().get("userCode")));
                }))
                .GET("/test/invalidate", request -> request.session().flatMap(session -> session.invalidate().then(ServerResponse.ok().build())))
                .GET("/test/hello", request -> ServerResponse.ok().bodyValue(request.headers().asHttpHeaders().toSingleValueMap()))
                .GET("/test/error/tp", request -> Mono.error(new TpcloudException("tp failed", "0012")))
                .GET("/test/error/status", request -> Mono.error(new MethodNotAllowedException(HttpMethod.GET, List.of(HttpMethod.POST))))
                .GET("/test/error/other", request -> Mono.error(new IllegalStateException("boom")))
                .GET("/test/error/bind", request -> {
                    BeanPropertyBindingResult result = new BeanPropertyBindingResult(new Object(), "form");
                    result.addError(new FieldError("form", "name", "must not be blank"));
                    // Index -1 makes the MethodParameter refer to the return type of testRouter;
                    // it only gives the exception a parameter to report.
                    MethodParameter parameter = new MethodParameter(ReflectionUtils.findMethod(TestRoutes.class, "testRouter"), -1);
                    return Mono.error(new WebExchangeBindException(parameter, result));
                })
                .build();
    }
}
