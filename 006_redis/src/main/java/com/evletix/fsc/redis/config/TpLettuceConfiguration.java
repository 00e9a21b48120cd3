/*
 * Adjusts the Lettuce client that Spring Boot builds for Redis, using both the standard Redis
 * properties and the app.config.redis properties. A bean post-processor sets connection validation
 * on each LettuceConnectionFactory before it initialises. A heartbeat bean is created only when
 * such a factory exists. A builder customizer rebuilds the client options so that they carry
 * socket options for connect timeout, TCP keep-alive and TCP user timeout. The class is ordered
 * before the Boot Redis auto-configurations and TpRedisConfiguration, and it loads only when
 * Lettuce and Spring Data Redis are on the classpath.
 */
package com.evletix.fsc.redis.config;

import com.evletix.fsc.redis.redis.LettuceConnectionHeartBeat;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.RedisClient;
import io.lettuce.core.SocketOptions;
import io.lettuce.core.cluster.ClusterClientOptions;

import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.ConfigurablePropertyAccessor;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.data.redis.LettuceClientConfigurationBuilderCustomizer;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.autoconfigure.data.redis.RedisReactiveAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

/**
 * Description: 自定义Lettuce配置
 *
 */
@Configuration
@AutoConfiguration(before = {RedisAutoConfiguration.class, RedisReactiveAutoConfiguration.class, TpRedisConfiguration.class})
@EnableConfigurationProperties(TpRedisProperties.class)
@ConditionalOnClass({RedisClient.class, LettuceConnectionFactory.class})
public class TpLettuceConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(TpLettuceConfiguration.class);

    // Supplies the validation flag and the keep-alive and user-timeout settings.
    private final TpRedisProperties tpRedisProperties;

    // Standard Boot Redis properties, read here only for the connect timeout.
    private final RedisProperties properties;

    public TpLettuceConfiguration(TpRedisProperties tpRedisProperties, RedisProperties properties) {
        this.tpRedisProperties = tpRedisProperties;
        this.properties = properties;
    }

    // Runs before each bean's init callbacks, so the factory already has the flag when it sets
    // itself up.
    @Bean
    public BeanPostProcessor lettuceConnectionFactoryProcessor() {
        return new BeanPostProcessor() {
            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
                // Beans of any other type pass through unchanged.
                if (bean instanceof LettuceConnectionFactory lettuceConnectionFactory) {
                    boolean validateConnection = tpRedisProperties.isValidateConnection();
                    LOGGER.info("TpLettuceConfiguration validateConnection = {}", validateConnection);
                    // The flag is read at the moment the factory is processed and copied onto it.
                    lettuceConnectionFactory.setValidateConnection(validateConnection);
                }
                return bean;
            }
        };
    }

    // With no LettuceConnectionFactory bean the Optional is empty and null is returned, so no
    // heartbeat instance is created.
    @Bean
    public LettuceConnectionHeartBeat lettuceConnectionHeartBeat(Optional<LettuceConnectionFactory> provider) {
        return provider
            .map(factory -> new LettuceConnectionHeartBeat(factory, tpRedisProperties))
            .orElse(null);
    }

    /**
     * 自定义 Lettuce 客户端配置
     *
     * @return LettuceClientConfigurationBuilderCustomizer
     */
    @Bean
    public LettuceClientConfigurationBuilderCustomizer lettuceClientConfigurationBuilderCustomizer() {

        // The builder exposes no getter for its options, so the private field "clientOptions" is
        // read directly by name. A different field name in the builder makes this call fail.
        return clientConfigurationBuilder -> {
            ConfigurablePropertyAccessor beanWrapper = PropertyAccessorFactory.forDirectFieldAccess(clientConfigurationBuilder);
            ClientOptions preDefined = (ClientOptions)beanWrapper.getPropertyValue("clientOptions");
            // When no options were set beforehand, the builder is left as it is and the socket
            // options below are not applied.
            if (preDefined != null) {
                SocketOptions socketOptions = getSocketOptions();
                // 集群配置时保留ClusterClientOptions(拓扑刷新等)
                ClientOptions.Builder builder = preDefined instanceof ClusterClientOptions ? ClusterClientOptions.builder(preDefined) : ClientOptions.builder();
                // Each setting of the earlier options is copied over, so the rebuilt options
                // differ only in their socket options.
                ClientOptions newClientOptions = builder
                    .autoReconnect(preDefined.isAutoReconnect())
                    .decodeBufferPolicy(preDefined.getDecodeBufferPolicy())
                    .disconnectedBehavior(preDefined.getDisconnectedBehavior())
                    .pingBeforeActivateConnection(preDefined.isPingBeforeActivateConnection())
                    .protocolVersion(preDefined.getProtocolVersion())
                    .publishOnScheduler(preDefined.isPublishOnScheduler())
                    .readOnlyCommands(preDefined.getReadOnlyCommands())
                    .requestQueueSize(preDefined.getRequestQueueSize())
                    .scriptCharset(preDefined.getScriptCharset())
                    .sslOptions(preDefined.getSslOptions())
                    .suspendReconnectOnProtocolFailure(preDefined.isSuspendReconnectOnProtocolFailure())
                    .timeoutOptions(preDefined.getTimeoutOptions())
                    .socketOptions(socketOptions)
                    .build();
                // Replaces the earlier options on the builder.
                clientConfigurationBuilder.clientOptions(newClientOptions);
            }
        };
    }

    // Builds socket options from the connect timeout and the nested keep-alive and user-timeout
    // groups.
    private SocketOptions getSocketOptions() {
        Duration connectTimeout = properties.getConnectTimeout();
        SocketOptions.Builder builder = SocketOptions.builder();
        // A null timeout leaves Lettuce's own default connect timeout in place.
        if (connectTimeout != null) {
            builder.connectTimeout(connectTimeout);
        }
        TpRedisProperties.UserTimeout userTimeoutProperties = tpRedisProperties.getUserTimeout();
        TpRedisProperties.KeepAlive keepAliveConfig = tpRedisProperties.getKeepAlive();
        // With the defaults, keep-alive starts probing after 30s idle, probes every 10s and gives
        // up after 3 probes.
        if (keepAliveConfig.isEnabled()) {
            builder.keepAlive(SocketOptions.KeepAliveOptions.builder()
                .enable()
                .count(keepAliveConfig.getKeepAliveCount())
                .idle(keepAliveConfig.getKeepAliveIdle())
                .interval(keepAliveConfig.getKeepAliveInterval())
                .build()
            );
        }
        // With the defaults, unacknowledged data is allowed 30s before the connection is dropped.
        if (userTimeoutProperties.isEnabled()) {
            builder.tcpUserTimeout(SocketOptions.TcpUserTimeoutOptions.builder()
                .enable()
                .tcpUserTimeout(userTimeoutProperties.getUserTimeout())
                .build()
            );
        }
        return builder.build();
    }
}
