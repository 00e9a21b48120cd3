/*
 * Wraps a RedisCache in MyBatis's LoggingCache, which tracks the hit ratio on reads, and keeps the
 * typed delegate so subclasses can call it directly.
 */
package com.evletix.fsc.mybatis.cache;

import org.apache.ibatis.cache.decorators.LoggingCache;

public class RedisLoggingCache extends LoggingCache {

    protected final RedisCache delegate;

    public RedisLoggingCache(String id) {
        this(new RedisCache(id));
    }

    public RedisLoggingCache(RedisCache delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    @Override
    public Object getObject(Object key) {
        return super.getObject(key);
    }
}
