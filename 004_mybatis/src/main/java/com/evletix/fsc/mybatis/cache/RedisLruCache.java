package com.evletix.fsc.mybatis.cache;

import java.util.Date;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.ibatis.cache.CacheKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RedisCache with LRU Eviction Policy
 *
 * <p>
 * A redis zset under LRU_KEY + id keeps an access score per cached key; once the cache reaches
 * {@code maxSize} entries, the lowest scored entries are evicted. The expire time of the cache
 * and its zset is renewed on access.
 * Daily in-memory statistics disable the redis cache when its hit ratio drops too low.
 * </p>
 */
public class RedisLruCache extends RedisLoggingCache {

    protected final Logger LOG = LoggerFactory.getLogger(this.getClass());

    /** Start with this key for zset LRU */
    public static final String LRU_KEY = "MybatisCacheLru2:";
    public static final String DATEFORMAT = "yyyyMMdd";

    /** Set the bar at 20% hitRatio. If the hitRatio drops below this bar, the cache will be disable */
    public static final float MIN_HIT_RATIO = 0.2f;

    /** Set the bar at 50% queryRatio. Below this bar, the hit ratio is checked to disable the cache */
    public static final float MIN_QUERY_RATIO = 0.5F;

    /** Set the bar at 100 query times */
    public static final int MIN_QUERY_THRESHOLD = 100;

    /** Set the bar at 100 cache built times */
    public static final int MAX_CREATE_THRESHOLD = 100;

    /** Set the bar at 100 cache cleared times */
    public static final int MAX_DELETE_THRESHOLD = 100;

    /** Cache clear time interval in seconds */
    public static long clearInterval = TimeUnit.MINUTES.toSeconds(30);

    /** Renew cache expire time if under 0.5x clearInterval */
    public static long renewThreshold = clearInterval / 2;

    /** The LRU cache size for each cache id */
    public static int maxSize = 4096;

    /** Last zset index removed on eviction, i.e. the 100 least used entries are evicted */
    public static int bound = 99;

    public static Random random = new Random();

    public static Date today = new Date();
    public static int STATS_RETENT_DAY = 30;

    private RedisCacheStat cacheStat;

    private long expireAt = 0;

    /** Redis cache is disabled once its cache hit ratio drops down */
    private boolean enableCache = true;

    private String lruKey;

    public RedisLruCache(String id) {
        super(id);
        this.cacheStat = new RedisCacheStat(id, new Date());
        this.lruKey = LRU_KEY + id;
    }

    @Override
    public synchronized int getSize() {
        return delegate.getSize();
    }

    @Override
    public synchronized void putObject(Object key, Object value) {
        // put cache to redis if redis cache enable for this cache id
        if(RedisCache.redisTemplate != null && enableRedisCache(delegate.getId())) {
            delegate.putObject(key, value);
            // Keys must be MyBatis CacheKey instances, or this cast throws.
            updateLruCacheStats((CacheKey) key);
            updateCacheExpireTime(delegate.getId());
            // Runs after the insert. Once the hash holds 4096 entries, the 100 lowest scored are
            // dropped.
            removeEldestCache(key);

        }
        updateCreateOpsCount();

    }

    @Override
    public synchronized Object getObject(Object key) {
        Object value = null;
        boolean hitCache = false;
        if(RedisCache.redisTemplate != null && enableRedisCache(delegate.getId())) {
            value = delegate.getObject(key);
            if(value != null) {
                hitCache = true;
            } else {
                LOG.debug("Create New Redis Cache for [" + getId() + "]: " +  key.hashCode());
            }
            // Misses also add or bump the key in the zset.
            updateLruCacheStats((CacheKey) key);
            updateCacheExpireTime(delegate.getId());
        }
        // update hit ratio
        updateHitRatio(hitCache);

        return value;
    }

    @Override
    public synchronized Object removeObject(Object key) {
        updateDeleteOpsCount();
        if(RedisCache.redisTemplate != null) {
            // The zset member and the hash field both use key.toString().
            RedisCache.redisTemplate.opsForZSet().remove(lruKey, key.toString());
        }
        return delegate.removeObject(key);
    }

    @Override
    public synchronized void clear() {
        // A clear counts as a delete, even when enableRedisCache triggers it.
        updateDeleteOpsCount();
        if(RedisCache.redisTemplate != null) {
            RedisCache.redisTemplate.delete(LRU_KEY + delegate.getId());
        }
        delegate.clear();
    }

    private void removeEldestCache(Object key) {
        if(delegate.getSize() >= maxSize) {
            // The zset is ordered by ascending score, so indexes 0..bound are the least used keys.
            Set<Object> keys = RedisCache.redisTemplate.opsForZSet().range(LRU_KEY + delegate.getId(), 0, bound);
            RedisCache.redisTemplate.opsForHash().delete(RedisCache.KEY + delegate.getId(), keys.toArray());
            RedisCache.redisTemplate.opsForZSet().removeRange(LRU_KEY + delegate.getId(), 0, bound);
        }
    }

    private void updateCacheExpireTime(String id) {
        // Redis TTL in seconds: -1 means no expiry, and -2 means the key is missing.
        expireAt = RedisCache.redisTemplate.getExpire(RedisCache.KEY + id);

        // no expire time set (or no key), or close to expiring: renew the expire time
         if((expireAt <= 0 || expireAt < renewThreshold)) {
             expireAt = clearInterval;
             RedisCache.redisTemplate.expire(RedisCache.KEY + id, clearInterval, TimeUnit.SECONDS);
             RedisCache.redisTemplate.expire(LRU_KEY + id, clearInterval, TimeUnit.SECONDS);
        }
    }

    private boolean isNewStatPeriod(String id) {
        Date today = new Date();
        // Stats are kept per calendar day. The call that opens a new day replaces cacheStat, and
        // update*OpsCount does not count that operation.
        if (cacheStat != null && DateUtils.isSameDay(today, cacheStat.getPeriod())) {
            return false;
        }
        cacheStat = new RedisCacheStat(id, today);
        return true;
    }

    private void updateHitRatio(boolean hitCache) {
        synchronized(cacheStat) {
            cacheStat.incrQueryOpsCount();
            if (hitCache) {
                cacheStat.incrHitCount();
            }
        }

        LOG.debug("Redis Cache Stat [{}]: HitRatio: {}, QueryRatio: {}",
                this.getId(), cacheStat.getHitRatio(), cacheStat.getQueryRatio());
    }

    private boolean enableRedisCache(String id) {
        // A new day, or queries making up at least half of all operations, re-enables the cache.
        if(isNewStatPeriod(id) || cacheStat.getQueryRatio() >= MIN_QUERY_RATIO) {
            if(!enableCache) {
                enableCache = true;
            }
        } else {
            // The cache is disabled only past 100 queries with hits under 20%. For example, 150
            // queries, 20 hits (0.13) and 200 updates (query ratio 0.43) turns it off and clears
            // it.
            if(enableCache && cacheStat.getQueryOpsCount() > MIN_QUERY_THRESHOLD && isLowHitRatio()) {
                LOG.warn("Redis Cache is disable for [{}], HitRatio: {}", this.getId(), cacheStat.getHitRatio());
                enableCache = false;
                // clear cache once disable cache
                clear();
            }
        }

        return enableCache;
    }

    private boolean isLowHitRatio() {
        return cacheStat.getHitRatio() < MIN_HIT_RATIO;
    }

    /** increase by 1 */
    private void updateDeleteOpsCount() {
        if(!isNewStatPeriod(delegate.getId())) {
            cacheStat.incrDeleteOpsCount();
        }
    }

    /** increase by 1 */
    private void updateCreateOpsCount() {
        if(!isNewStatPeriod(delegate.getId())) {
            cacheStat.incrCreateOpsCount();
        }
    }

    /** increase by 1 */
    private void updateLruCacheStats(CacheKey key) {
        // A new zset starts with the key at score 0. Otherwise incrementScore adds 1, which
        // creates an absent member at 1.
        if(RedisCache.redisTemplate.hasKey(lruKey)) {
            RedisCache.redisTemplate.opsForZSet().incrementScore(lruKey, key.toString(), 1d);
        } else {
            RedisCache.redisTemplate.opsForZSet().add(lruKey, key.toString(), 0);
        }
    }

}
