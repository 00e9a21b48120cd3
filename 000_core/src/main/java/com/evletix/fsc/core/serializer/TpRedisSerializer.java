package com.evletix.fsc.core.serializer;

import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * 框架统一的Redis值序列化器
 */
public interface TpRedisSerializer<T> extends RedisSerializer<T> {

}
