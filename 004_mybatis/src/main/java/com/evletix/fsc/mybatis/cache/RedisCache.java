/*
 * MyBatis second-level cache that stores each namespace's entries as fields of one Redis hash once
 * the shared static RedisTemplate has been set. Until then it uses a per-instance in-memory cache.
 * Every operation checks the template at call time, so setting it later switches existing
 * instances over to Redis.
 */
package com.evletix.fsc.mybatis.cache;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheException;
import org.apache.ibatis.cache.decorators.LoggingCache;
import org.apache.ibatis.cache.decorators.LruCache;
import org.apache.ibatis.cache.decorators.ScheduledCache;
import org.apache.ibatis.cache.impl.PerpetualCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.Assert;

/*
 * L2 Cache for Mybatis Statement
 * We use RedisTemplate to set/get SQL Cache: entries are stored in a hash under KEY + namespace,
 * with CacheKey.toString() (the statement, its sql and parameters) as the hash field.
 * Without a RedisTemplate, a local LRU cache is used instead.
 * */
public class RedisCache implements Cache {

    protected final Logger LOG = LoggerFactory.getLogger(this.getClass());

    public static final String KEY = "MybatisCache2:";// namespace

    /**
     * Static and shared by every instance, and null until setRedisTemplate is called.
     */
    static RedisTemplate<String, Object> redisTemplate;

    private final String id;
    private final Cache localCache;

    public RedisCache(final String id) {
        this.id = id;
        // This must run after id is assigned, because buildLocalCache reads this.id rather than
        // its parameter.
        this.localCache = buildLocalCache(id);
    }

    private Cache buildLocalCache(String id) {
        // The local chain is an unbounded map, bounded by LRU eviction and wiped whole every
        // clearInterval. With the default 1800 seconds, that is 1,800,000 ms.
        ScheduledCache cache = new ScheduledCache(new LruCache(new PerpetualCache(this.id)));
        cache.setClearInterval(TimeUnit.SECONDS.toMillis(RedisLruCache.clearInterval));
        return new LoggingCache(cache);
    }

    public static void setRedisTemplate(RedisTemplate<String, Object> redisTemplate) {
        Assert.notNull(redisTemplate, "Set RedisTemplate of RedisCache fail. RedisTemplate cannot be null!");
        RedisCache.redisTemplate = redisTemplate;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public int getSize() {
        // In Redis mode this counts the hash fields stored under KEY + id, that is
        // "MybatisCache2:" followed by the namespace.
        return redisTemplate != null ? redisTemplate.opsForHash().size(KEY + id).intValue()
                : localCache.getSize();
    }

    @Override
    public void putObject(Object key, Object value) {
        if(redisTemplate != null) {
            // The key's string form is the hash field, so two keys with equal toString share one
            // entry.
            redisTemplate.opsForHash().put(KEY + id, key.toString(), value);
        } else {
            localCache.putObject(key, value);
        }
    }

    @Override
    public Object getObject(Object key) {
        return redisTemplate != null ? redisTemplate.opsForHash()
                .get(KEY + id, key.toString())
                : localCache.getObject(key);
    }

    @Override
    public Object removeObject(Object key) {
        // In Redis mode the return value is the Long count of deleted fields, not the removed
        // value.
        return redisTemplate != null ? redisTemplate.opsForHash()
                .delete(KEY + id, key.toString())
                : localCache.removeObject(key);
    }

    @Override
    public void clear() {
        if(redisTemplate != null) {
            // Deletes the whole hash, dropping every entry of this namespace at once.
            redisTemplate.delete(KEY + id);
        } else {
            localCache.clear();
        }
    }

    // not use
    public ReadWriteLock getReadWriteLock() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing use only the id, so any two Cache objects with the same id compare
        // equal. A null id throws.
        if (getId() == null) { throw new CacheException("Redis Cache instances require an ID."); }
        if (this == o) { return true; }
        if (!(o instanceof Cache otherCache)) { return false; }
        return getId().equals(otherCache.getId());
    }

    @Override
    public int hashCode() {
        if (getId() == null) { throw new CacheException("Redis Cache instances require an ID."); }
        return getId().hashCode();
    }
}
