/*
 * Spring Boot auto-configuration that builds shared beans from CommonProperties, ordered after the
 * Redis configuration named in afterName. Servlet applications get the audit-log filter, and
 * reactive ones with Tracer on the classpath get the web exception handler. Every application gets
 * the resource-register listener and an HTTP client built with a 30-second duration. The
 * business-number generator is added only when a bean named jsonRedisTemplate exists; it combines
 * that bean with the HTTP client and the configured system API URL.
 */
package com.evletix.fsc.common.config;

import com.evletix.fsc.common.error.GlobalWebExceptionHandler;
import com.evletix.fsc.common.filter.AuditLogRequestFilter;
import com.evletix.fsc.common.listener.ApiResourceRegisterListener;
import com.evletix.fsc.common.util.BusinessNoUtil;
import com.evletix.fsc.common.util.HttpClientUtil;

import io.micrometer.tracing.Tracer;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 公共组件配置：审计日志、API资源注册、响应式异常处理、业务号生成
 */
@Configuration
@AutoConfiguration(afterName = "com.evletix.fsc.redis.config.TpRedisConfiguration")
@EnableConfigurationProperties(CommonProperties.class)
public class CommonConfig {

    private static final Logger LOG = LoggerFactory.getLogger(CommonConfig.class);

    @Bean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public AuditLogRequestFilter auditLogRequestFilter(CommonProperties commonProperties) {
        LOG.info("Init CommonConfig AuditLogRequestFilter.");
        return new AuditLogRequestFilter(commonProperties);
    }

    @Bean
    public ApiResourceRegisterListener apiResourceRegisterListener(ObjectProvider<RedisTemplate<String, Object>> jsonRedisTemplate) {
        LOG.info("Init CommonConfig ApiResourceRegisterListener.");
        return new ApiResourceRegisterListener(jsonRedisTemplate.getIfAvailable());
    }

    @Bean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    @ConditionalOnClass(Tracer.class)
    public GlobalWebExceptionHandler globalWebExceptionHandler() {
        return new GlobalWebExceptionHandler();
    }

    @Bean
    public HttpClientUtil httpClientUtil() {
        // A single instance, so every component that injects HttpClientUtil shares the same
        // 30-second setting.
        return new HttpClientUtil(Duration.ofSeconds(30));
    }

    /**
     * Created only if a bean named jsonRedisTemplate is already registered. Running after the
     * Redis configuration class is what lets this condition see that bean.
     */
    @Bean
    @ConditionalOnBean(name = "jsonRedisTemplate")
    public BusinessNoUtil businessNoUtil(RedisTemplate<String, Object> jsonRedisTemplate, HttpClientUtil httpClientUtil,
                                         CommonProperties commonProperties) {
        return new BusinessNoUtil(jsonRedisTemplate, httpClientUtil, commonProperties.getSystemApiUrl());
    }
}
