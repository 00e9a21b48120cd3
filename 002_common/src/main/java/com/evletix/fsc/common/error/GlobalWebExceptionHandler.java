/*
 * Provides a reactive WebFilter that wraps the rest of the filter chain and turns any error it
 * emits into a JSON BaseResponse with an HTTP status, a result code and a reason. Bind-validation
 * errors, TpcloudException, ResponseStatusException and all other exceptions each get their own
 * mapping and log level. Inside the error path the micrometer observation thread-locals are
 * restored from the Reactor context, so the current span's trace and span IDs can be added to the
 * body. If the response is already committed, the error is dropped and nothing is written.
 */
package com.evletix.fsc.common.error;

import com.alibaba.fastjson.JSON;
import com.evletix.fsc.core.exception.TpcloudException;
import com.evletix.fsc.core.model.BaseResponse;

import io.micrometer.context.ContextSnapshot;
import io.micrometer.tracing.Span;
import io.micrometer.tracing.TraceContext;
import io.micrometer.tracing.Tracer;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.support.WebExchangeBindException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

public class GlobalWebExceptionHandler implements WebFilter, Ordered {

    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalWebExceptionHandler.class);

    /**
     * Used only to read the current span, so that trace and span IDs can be copied into the error
     * body.
     */
    @Autowired
    private Tracer tracer;

    public GlobalWebExceptionHandler() {
        LOGGER.info("Init GlobalWebExceptionHandler");
    }

    @Override
    public int getOrder() {
        // Lower order values run earlier, so this filter wraps every filter with a higher value
        // and sees the errors they raise.
        return -129;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        // Read once before the chain runs and used only in log messages.
        String path = request.getPath().value();
        return chain.filter(exchange)
                .onErrorResume(ex -> Mono.deferContextual(contextView -> {
                        // Without restoring these thread-locals, tracer.currentSpan() could see no
                        // span here and the trace IDs would be left out. Try-with-resources closes
                        // the scope again when the lambda returns.
                        try (ContextSnapshot.Scope scope =
                                     ContextSnapshot.setThreadLocalsFrom(contextView, "micrometer.observation")) {
                            String reason;
                            HttpStatus status;
                            String resultCode;
                            Object data = null;
                            // Stays empty unless a ResponseStatusException supplies its own
                            // headers, for example Allow on a 405.
                            Optional<HttpHeaders> headers = Optional.empty();
                            // Validation failures map to 400 with code "0001". The reason joins
                            // every binding error into one string.
                            if (ex instanceof WebExchangeBindException) {
                                WebExchangeBindException bindException = (WebExchangeBindException) ex;
                                resultCode = "0001";
                                status = HttpStatus.BAD_REQUEST;
                                StringBuilder sb = new StringBuilder();
                                List<ObjectError> errors = bindException.getBindingResult().getAllErrors();
                                for (ObjectError error : errors) {
                                    if (error instanceof FieldError fieldError) {
                                        // Each field error becomes "field - message" followed by
                                        // CRLF; for example, two field errors give "name - must
                                        // not be blank\r\nage - must be positive\r\n".
                                        // Object-level errors are appended with no separator.
                                        sb.append(fieldError.getField()).append(" - ").append(fieldError.getDefaultMessage())
                                                .append("\r\n");
                                    } else {
                                        sb.append(error.getDefaultMessage());
                                    }
                                }
                                reason = sb.toString();
                                LOGGER.info("Validation failed: {}, path :{},", reason, path);
                            } else if (ex instanceof TpcloudException) {
                                // Business errors carry their own result code. The message is sent
                                // both as the reason and as the data field.
                                TpcloudException tpcloudException = (TpcloudException) ex;
                                resultCode = tpcloudException.getResCode();
                                reason = tpcloudException.getLocalizedMessage();
                                // 业务异常返回给客户端 500
                                status = HttpStatus.INTERNAL_SERVER_ERROR;
                                data = ex.getLocalizedMessage();
                                LOGGER.warn(
                                        "business exception, path :{}, resultCode: {}, reason: {}",
                                        path,
                                        resultCode,
                                        reason);
                            } else if (ex instanceof ResponseStatusException) {
                                ResponseStatusException rse = (ResponseStatusException) ex;
                                resultCode = TpcloudException.DEFAULT_RES_CODE;
                                // The numeric status is resolved to an HttpStatus constant. A code
                                // with no matching constant makes resolve return null, which
                                // empties the Optional and falls back to 500.
                                status = Optional.of(rse.getStatusCode())
                                        .map(HttpStatusCode::value)
                                        .map(HttpStatus::resolve)
                                        .orElse(HttpStatus.INTERNAL_SERVER_ERROR);
                                reason = rse.getLocalizedMessage();
                                headers = Optional.of(rse.getHeaders());
                                LOGGER.warn(
                                        "response exception, path :{}, status: {}, reason: {}",
                                        path,
                                        status.value(),
                                        reason);
                            } else {
                                // Unknown exceptions send only the generic reason phrase with 500.
                                // The real message and stack trace go to the error log, not to the
                                // client.
                                reason = HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase();
                                resultCode = TpcloudException.DEFAULT_RES_CODE;
                                status = HttpStatus.INTERNAL_SERVER_ERROR;
                                LOGGER.error(ex.getLocalizedMessage(), ex);
                            }
                            // Once the response is committed, the status and headers can no longer
                            // change, so the error is swallowed and an empty completion is
                            // returned.
                            if (exchange.getResponse().isCommitted()) {
                                return Mono.empty();
                            }
                            ServerHttpResponse response = exchange.getResponse();
                            response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
                            // Headers from a ResponseStatusException are added to the response; in
                            // every other case an empty header set is added.
                            response.getHeaders().addAll(headers.orElse(HttpHeaders.EMPTY));
                            response.setStatusCode(status);

                            // The span is null when no tracing context is active; the trace fields
                            // are then left unset.
                            Span span = tracer.currentSpan();

                            BaseResponse<Object> baseResp = new BaseResponse<>(resultCode, reason, data);
                            if(span != null){
                                TraceContext context = span.context();
                                String traceID = context.traceId();
                                String spanId = context.spanId();
                                baseResp.setTraceID(traceID);
                                baseResp.setSpanID(spanId);
                            }

                            // The body is serialized with fastjson. If serialization fails, an
                            // empty body is written with the status and headers already set.
                            try {
                                DataBuffer dataBuffer = response
                                        .bufferFactory()
                                        .wrap(JSON.toJSONBytes(baseResp));
                                return response.writeWith(Mono.just(dataBuffer));
                            } catch (Exception e) {
                                LOGGER.warn(e.getMessage());
                                return response.writeWith(Mono.empty());
                            }
                        }
                }));
    }
}
