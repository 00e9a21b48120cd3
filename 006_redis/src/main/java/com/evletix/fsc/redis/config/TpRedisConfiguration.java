/*
 * Registers the Kryo serializer bean and a primary Redis template. Which template is created
 * depends on the web application type. A servlet application gets a blocking RedisTemplate and a
 * reactive application gets a ReactiveRedisTemplate. Both templates store keys and hash keys as
 * plain strings and send values through the TpRedisSerializer bean. The class is ordered before
 * the Boot Redis auto-configurations, so these beans exist before those auto-configurations are
 * evaluated.
 */
package com.evletix.fsc.redis.config;

import com.evletix.fsc.core.serializer.KryoRedisSerializer;
import com.evletix.fsc.core.serializer.TpRedisSerializer;
import com.esotericsoftware.kryo.Kryo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisReactiveAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.ReactiveRedisConnectionFactory;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Description: TpRedisConfiguration
 *
 */
@Configuration
@AutoConfiguration(before = {RedisAutoConfiguration.class, RedisReactiveAutoConfiguration.class})
@EnableScheduling
public class TpRedisConfiguration {

    protected static final Logger LOG = LoggerFactory.getLogger(TpRedisConfiguration.class);

    public TpRedisConfiguration() {
        LOG.info("Init TpRedisConfig.");
    }

    // The bean is registered under both names and is skipped when a KryoRedisSerializer bean
    // already exists or Kryo is absent.
    @Bean(name = {"springSessionDefaultRedisSerializer", "kryoRedisSerializer"})
    @ConditionalOnMissingBean
    @ConditionalOnClass(Kryo.class)
    public KryoRedisSerializer kryoRedisSerializer() {
        LOG.info("Init KryoRedisSerializer");
        return new KryoRedisSerializer();
    }

    // This template is created only in servlet web applications. Startup needs a
    // TpRedisSerializer<Object> bean to be present.
    @Primary
    @Bean(name = {"redisTemplate", "jsonRedisTemplate"})
    @ConditionalOnClass(RedisConnectionFactory.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public RedisTemplate<String, Object> jsonRedisTemplate(RedisConnectionFactory connectionFactory,
                                                           TpRedisSerializer<Object> tpRedisSerializer) {
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setKeySerializer(RedisSerializer.string());
        redisTemplate.setHashKeySerializer(RedisSerializer.string());
        // Value and hash-value serializers are left unset, so the template falls back to this
        // default for both.
        redisTemplate.setDefaultSerializer(tpRedisSerializer);
        // The container calls afterPropertiesSet on the returned template, which applies the
        // defaults set above.
        redisTemplate.setConnectionFactory(connectionFactory);
        LOG.info("Init TpSessionConfig jsonRedisTemplate.");
        return redisTemplate;
    }


    // This bean is the reactive counterpart and is created only in reactive web applications.
    @Primary
    @Bean(name = {"reactiveRedisTemplate"})
    @ConditionalOnClass(ReactiveRedisConnectionFactory.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    public ReactiveRedisTemplate<String, Object> reactiveJsonRedisTemplate(ReactiveRedisConnectionFactory reactiveRedisConnectionFactory,
                                                                           TpRedisSerializer<Object> tpRedisSerializer) {
        LOG.info("Init TpSessionConfig reactiveRedisTemplate.");
        // Uses the same layout as the servlet template: string keys and hash keys, and the
        // TpRedisSerializer for values and hash values.
        RedisSerializationContext<String, Object> serializationContext = RedisSerializationContext.<String, Object>newSerializationContext()
                .key(RedisSerializer.string())
                .value(tpRedisSerializer)
                .hashKey(RedisSerializer.string())
                .hashValue(tpRedisSerializer)
                .build();
        return new ReactiveRedisTemplate<>(reactiveRedisConnectionFactory, serializationContext);
    }

}
