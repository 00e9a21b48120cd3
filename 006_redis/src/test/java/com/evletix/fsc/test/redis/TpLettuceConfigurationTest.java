/*
 * Starts Redis auto-configuration together with TpLettuceConfiguration and TpRedisConfiguration in
 * small throwaway contexts, and checks the results against a Redis server at 127.0.0.1. The tests
 * check that app.config.redis settings reach the Lettuce socket options, and that the heartbeat
 * raises the server's PING count while it runs and stops when the context closes. They also check
 * that switched-off settings leave Lettuce defaults, that cluster refresh options survive, and
 * that a reactive context stores values with Kryo.
 */
package com.evletix.fsc.test.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.evletix.fsc.core.serializer.KryoRedisSerializer;
import com.evletix.fsc.redis.config.TpLettuceConfiguration;
import com.evletix.fsc.redis.config.TpRedisConfiguration;
import com.evletix.fsc.redis.redis.LettuceConnectionHeartBeat;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.SocketOptions;
import io.lettuce.core.cluster.ClusterClientOptions;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisReactiveAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.springframework.cloud.autoconfigure.RefreshAutoConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

class TpLettuceConfigurationTest {

    /**
     * Auto-configuration set shared by every test, covering both the blocking and the reactive
     * Redis auto-configuration as well as refresh support.
     */
    private static final AutoConfigurations REDIS = AutoConfigurations.of(RefreshAutoConfiguration.class, RedisAutoConfiguration.class,
            RedisReactiveAutoConfiguration.class, TpLettuceConfiguration.class, TpRedisConfiguration.class);

    /**
     * The 3s connect timeout set here is what the socket-option checks in the first and third
     * tests expect.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner().withConfiguration(REDIS)
            .withPropertyValues("spring.data.redis.host=127.0.0.1", "spring.data.redis.connect-timeout=3s");

    @Test
    void settingsReachSocketOptionsAndHeartBeatValidatesOnItsInterval() {
        // Sets keep-alive idle to 20s and count to 5, and TCP user timeout to 15s. It also turns
        // connection validation on and gives the heartbeat a 100ms check interval.
        runner.withPropertyValues("app.config.redis.validateConnection=true", "app.config.redis.connectionCheckEnabled=true",
                "app.config.redis.connectionCheckInterval=100ms", "app.config.redis.keepAlive.keepAliveIdle=20s",
                "app.config.redis.keepAlive.keepAliveCount=5", "app.config.redis.userTimeout.userTimeout=15s").run(context -> {
            LettuceConnectionFactory factory = context.getBean(LettuceConnectionFactory.class);
            // orElseThrow fails the test if the factory was built without client options.
            SocketOptions socketOptions = factory.getClientConfiguration().getClientOptions().orElseThrow().getSocketOptions();
            assertThat(socketOptions.getConnectTimeout()).isEqualTo(Duration.ofSeconds(3));
            assertThat(socketOptions.getKeepAlive().isEnabled()).isTrue();
            assertThat(socketOptions.getKeepAlive().getIdle()).isEqualTo(Duration.ofSeconds(20));
            assertThat(socketOptions.getKeepAlive().getCount()).isEqualTo(5);
            assertThat(socketOptions.getTcpUserTimeout().getTcpUserTimeout()).isEqualTo(Duration.ofSeconds(15));
            assertThat(factory.getValidateConnection()).isTrue();

            LettuceConnectionHeartBeat heartBeat = context.getBean(LettuceConnectionHeartBeat.class);
            assertThat(heartBeat.isRunning()).isTrue();
            StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
            // The counter is sampled before and after a 600ms pause. At 100ms intervals about six
            // PINGs are due, and the check asks for at least three to allow for timing slack.
            long before = pingCalls(redis);
            Thread.sleep(600);
            assertThat(pingCalls(redis)).isGreaterThan(before + 2);
            // Closing the context must stop the heartbeat.
            context.close();
            assertThat(heartBeat.isRunning()).isFalse();
        });
    }

    @Test
    void switchedOffSettingsLeaveDefaults() {
        // Only keep-alive and user timeout are switched off. Validation and the connection check
        // are left unset, so both are expected false and the heartbeat not running.
        runner.withPropertyValues("app.config.redis.keepAlive.enabled=false", "app.config.redis.userTimeout.enabled=false").run(context -> {
            LettuceConnectionFactory factory = context.getBean(LettuceConnectionFactory.class);
            SocketOptions socketOptions = factory.getClientConfiguration().getClientOptions().orElseThrow().getSocketOptions();
            assertThat(socketOptions.getKeepAlive().isEnabled()).isFalse();
            assertThat(socketOptions.getTcpUserTimeout().isEnabled()).isFalse();
            assertThat(factory.getValidateConnection()).isFalse();
            assertThat(context.getBean(LettuceConnectionHeartBeat.class).isRunning()).isFalse();
        });
    }

    @Test
    void clusterOptionsKeepTheirTopologyRefresh() {
        // A cluster node list makes the client options a ClusterClientOptions, hence the cast. The
        // 5s refresh period must survive next to the 3s connect timeout.
        runner.withPropertyValues("spring.data.redis.cluster.nodes=127.0.0.1:6379", "spring.data.redis.lettuce.cluster.refresh.period=5s").run(context -> {
            ClientOptions options = context.getBean(LettuceConnectionFactory.class).getClientConfiguration().getClientOptions().orElseThrow();
            assertThat(options.getSocketOptions().getConnectTimeout()).isEqualTo(Duration.ofSeconds(3));
            assertThat(((ClusterClientOptions) options).getTopologyRefreshOptions().getRefreshPeriod()).isEqualTo(Duration.ofSeconds(5));
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void reactiveTemplateStoresValuesAndHashValuesWithKryo() {
        // A reactive web context gets the same auto-configuration but no connect timeout.
        new ReactiveWebApplicationContextRunner().withConfiguration(REDIS)
                .withPropertyValues("spring.data.redis.host=127.0.0.1").run(context -> {
            ReactiveRedisTemplate<String, Object> template = context.getBean("reactiveRedisTemplate", ReactiveRedisTemplate.class);
            // There must be exactly one Kryo serializer, and no blocking jsonRedisTemplate in this
            // context.
            assertThat(context).hasSingleBean(KryoRedisSerializer.class).doesNotHaveBean("jsonRedisTemplate");
            // block() waits for each write so the reads below see it; both the Map value and the
            // hash field must come back unchanged.
            template.opsForValue().set("test:reactive:map", Map.of("a", 1L)).block();
            template.opsForHash().put("test:reactive:hash", "f", "value").block();
            assertThat(template.opsForValue().get("test:reactive:map").block()).isEqualTo(Map.of("a", 1L));
            assertThat(template.opsForHash().get("test:reactive:hash", "f").block()).isEqualTo("value");
            // Removes both test keys so that later runs start without them.
            template.delete("test:reactive:map", "test:reactive:hash").block();
        });
    }

    /**
     * Reads INFO commandstats. String.valueOf on the returned Properties renders each entry as
     * key=value, which is why the search text is cmdstat_ping=calls=, 19 characters long. For
     * ...cmdstat_ping=calls=12,usec=... it returns 12; when no PING entry exists yet it returns 0.
     */
    private static long pingCalls(StringRedisTemplate redis) {
        String stats = String.valueOf(redis.getRequiredConnectionFactory().getConnection().serverCommands().info("commandstats"));
        int i = stats.indexOf("cmdstat_ping=calls=");
        return i < 0 ? 0 : Long.parseLong(stats.substring(i + 19, stats.indexOf(',', i)));
    }
}
