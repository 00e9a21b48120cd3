/*
 * Evicts MyBatis query caches stored in Redis for named DAOs by deleting, for each name, the key
 * with the RedisLruCache.LRU_KEY prefix and the key with the RedisCache.KEY prefix.
 */
package com.evletix.fsc.mybatis.util;

import com.evletix.fsc.mybatis.cache.RedisCache;
import com.evletix.fsc.mybatis.cache.RedisLruCache;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 刷新Redis中的Mybatis缓存
 */
public class MybatisCacheRefreshUtil {
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    private RedisTemplate<String, Object> redisTemplate;

    public MybatisCacheRefreshUtil(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * daoNames must not be null, and an empty set does nothing.
     */
    public void refreshMybatisCache(HashSet<String> daoNames) {
        for(String daoName:daoNames)
            clear(daoName);
    }

    private void clear(String daoName) {
        LOG.debug("Clear Mybatis Cache for Dao: {}", daoName);
        // Redis DEL on a missing key simply returns zero, so clearing an already empty cache is
        // harmless.
        redisTemplate.delete(RedisLruCache.LRU_KEY + daoName);
        redisTemplate.delete(RedisCache.KEY + daoName);
    }
}
