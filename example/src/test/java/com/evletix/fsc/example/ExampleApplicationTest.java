/*
 * Starts the full example application on a random port with the example configuration. It checks
 * three things: each listed framework part registers at least one bean, exactly two security
 * filter chains exist, and startup wrote an API resource entry into Redis. The last assertion
 * reads a real Redis hash, so the test needs a reachable Redis.
 */
package com.evletix.fsc.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.evletix.fsc.bpm.service.BpmProcessService;
import com.evletix.fsc.bpm.service.BpmQueryService;
import com.evletix.fsc.common.filter.AuditLogRequestFilter;
import com.evletix.fsc.common.listener.ApiResourceRegisterListener;
import com.evletix.fsc.core.filter.ExceptionFilter;
import com.evletix.fsc.core.serializer.KryoRedisSerializer;
import com.evletix.fsc.drools.service.DroolsService;
import com.evletix.fsc.mybatis.plugin.MybatisOperateInterceptor;
import com.evletix.fsc.mybatis.plugin.MybatisPageableInterceptor;
import com.evletix.fsc.mybatis.plus.interceptor.TpMybatisPlusInterceptor;
import com.evletix.fsc.mybatis.util.BizNoUtil;
import com.evletix.fsc.mybatis.util.DataPrivilegeUtil;
import com.evletix.fsc.redis.redis.LettuceConnectionHeartBeat;
import com.evletix.fsc.security.filter.TpHttpLogoutFilter;
import com.evletix.fsc.security.filter.TpIpAddressFilter;
import com.evletix.fsc.security.filter.TpTokenAuthFilter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.session.web.http.HttpSessionIdResolver;

/**
 * spring.config.name=example makes Boot read example.* configuration files instead of
 * application.*.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.config.name=example", "stubs.port=0"})
class ExampleApplicationTest {

    @Test
    void everyPartStartsInTheExample(@Autowired ApplicationContext context, @Autowired StringRedisTemplate redis) {
        for (Class<?> type : new Class<?>[] {KryoRedisSerializer.class, LettuceConnectionHeartBeat.class, HttpSessionIdResolver.class,
                ExceptionFilter.class, TpIpAddressFilter.class, TpTokenAuthFilter.class, TpHttpLogoutFilter.class, AuditLogRequestFilter.class,
                ApiResourceRegisterListener.class, DroolsService.class, BpmProcessService.class, BpmQueryService.class,
                MybatisPageableInterceptor.class, MybatisOperateInterceptor.class, BizNoUtil.class, DataPrivilegeUtil.class,
                TpMybatisPlusInterceptor.class}) {
            // The simple name labels each assertion, so a failure names the part that has no bean.
            assertThat(context.getBeanNamesForType(type)).as(type.getSimpleName()).isNotEmpty();
        }
        // Both chains must be built, and no third one.
        assertThat(context.getBeansOfType(SecurityFilterChain.class)).hasSize(2);
        // After startup, the hash tp_api_resource_hash must hold the field fsc-example0101.
        assertThat(redis.opsForHash().hasKey("tp_api_resource_hash", "fsc-example0101")).isTrue();
    }
}
