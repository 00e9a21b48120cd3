/*
 * Checks that the API resource listener turns controller mapping annotations into a resource tree
 * stored in a Redis hash, and that bad mappings stop startup with TpcloudException. The first test
 * reads the hash written when the full application context started. The second test builds small
 * contexts from a shared runner base, each adding conflicting or incomplete controllers to the
 * listener and bound CommonProperties.
 */
package com.evletix.fsc.test.common;

import static org.assertj.core.api.Assertions.assertThat;

import com.evletix.fsc.common.base.BaseApiResource;
import com.evletix.fsc.common.config.CommonProperties;
import com.evletix.fsc.common.listener.ApiResourceRegisterListener;
import com.evletix.fsc.core.annotation.TpResourceMapping;
import com.evletix.fsc.core.exception.TpcloudException;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Controller;

@SpringBootTest
class ApiResourceRegisterListenerTest {

    @Autowired
    @Qualifier("jsonRedisTemplate")
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * applicationName "app" acts as the root code, so resource ids get that prefix: resourceId
     * "05" becomes "app05", as the duplicate-id message expects. The listener is built with a null
     * argument, and a gateway prefix is set so that the name check applies.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(PropertiesConfig.class)
            .withBean(ApiResourceRegisterListener.class, () -> new ApiResourceRegisterListener(null))
            .withPropertyValues("app.common.applicationName=app", "app.common.urlPrefixOnGateway=/gw");

    @Test
    void annotatedControllersBecomeAResourceTreeInRedis() {
        // Keys chain a parent id with a two-digit child id: root "fsc-test", controller
        // "fsc-test01", method "fsc-test0102".
        Map<Object, Object> tree = redisTemplate.opsForHash().entries("tp_api_resource_hash");
        assertThat(tree).containsKeys("fsc-test", "fsc-test01", "fsc-test0101", "fsc-test0102", "fsc-test02", "fsc-test0201");
        BaseApiResource root = (BaseApiResource) tree.get("fsc-test");
        assertThat(root.getUrl()).isEqualTo("/fsc/**");
        assertThat(root.getName()).isEqualTo("FSC test");
        BaseApiResource controller = (BaseApiResource) tree.get("fsc-test01");
        assertThat(controller.getUrl()).isEqualTo("/fsc/test/**");
        assertThat(controller.getpId()).isEqualTo("fsc-test");
        BaseApiResource echo = (BaseApiResource) tree.get("fsc-test0102");
        assertThat(echo.getUrl()).isEqualTo("/fsc/test/echo");
        assertThat(echo.getpId()).isEqualTo("fsc-test01");
        // Only the echo method is flagged hidden (1). Its sibling 0101 stays visible (0).
        assertThat(echo.getHidden()).isEqualTo((short) 1);
        assertThat(echo.getDescription()).isEqualTo("echoes the body");
        assertThat(((BaseApiResource) tree.get("fsc-test0101")).getHidden()).isEqualTo((short) 0);
        assertThat(((BaseApiResource) tree.get("fsc-test0201")).getUrl()).isEqualTo("/fsc/api/ping");
    }

    @Test
    void badMappingsRaiseTpcloudExceptionAndAMissingPrefixOnlyWarns() {
        // Both controllers use resourceId "05" under root "app", so they collide on "app05".
        runner.withBean("a", SameIdA.class).withBean("b", SameIdB.class).run(context ->
                assertThat(context.getStartupFailure()).isInstanceOf(TpcloudException.class).hasMessageContaining("resourceId: app05"));
        runner.withBean(NoName.class).run(context ->
                assertThat(context.getStartupFailure()).isInstanceOf(TpcloudException.class).hasMessageContaining("ResourceName can not be blank"));
        runner.withBean(NoMethodUrl.class).run(context ->
                assertThat(context.getStartupFailure()).isInstanceOf(TpcloudException.class).hasMessageContaining("Value of TpResourceMapping can not be null"));
        // The same nameless controller starts cleanly once urlPrefixOnGateway is blank, so the
        // blank-name failure above depends on the prefix being set.
        runner.withBean(NoName.class).withPropertyValues("app.common.urlPrefixOnGateway=").run(context ->
                assertThat(context).hasNotFailed());
    }

    @EnableConfigurationProperties(CommonProperties.class)
    static class PropertiesConfig {
    }

    @Controller
    @TpResourceMapping(value = "/a", resourceId = "05", resourceName = "A")
    static class SameIdA {
    }

    @Controller
    @TpResourceMapping(value = "/b", resourceId = "05", resourceName = "B")
    static class SameIdB {
    }

    @Controller
    @TpResourceMapping(value = "/c", resourceId = "06")
    static class NoName {
    }

    @Controller
    @TpResourceMapping(value = "/d", resourceId = "07", resourceName = "D")
    static class NoMethodUrl {
        /**
         * The method mapping has no value, which gives the "Value of TpResourceMapping can not be
         * null" failure.
         */
        @TpResourceMapping(resourceId = "01", resourceName = "M")
        public void method() {
        }
    }
}
