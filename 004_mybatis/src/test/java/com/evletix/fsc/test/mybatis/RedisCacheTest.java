/*
 * Tests the MyBatis second-level cache that keeps DemoCacheDao results in a Redis hash for its
 * namespace. Reads keep being served from that hash after the table changes outside MyBatis, and a
 * write through the namespace drops it. Entries are capped at three with least-used eviction.
 * Before each test, four C-prefixed rows are saved with the name old and the namespace cache is
 * cleared. The last test removes RedisCache's static template to check the local fallback.
 */
package com.evletix.fsc.test.mybatis;

import static org.assertj.core.api.Assertions.assertThat;

import com.evletix.fsc.mybatis.cache.RedisCache;
import com.evletix.fsc.mybatis.cache.RedisLruCache;
import com.evletix.fsc.mybatis.util.MybatisCacheRefreshUtil;
import com.evletix.fsc.test.mybatis.dao.DemoCacheDao;
import com.evletix.fsc.test.mybatis.dao.DemoDao;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.cache.CacheKey;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest
class RedisCacheTest {

    private static final String NAMESPACE = DemoCacheDao.class.getName();

    /**
     * Hash key that holds this namespace's cached query results.
     */
    private static final String KEY = "MybatisCache2:" + NAMESPACE;

    @Autowired
    private DemoCacheDao cacheDao;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    @Qualifier("jsonRedisTemplate")
    private RedisTemplate<String, Object> redis;

    @BeforeEach
    void clean(@Autowired DemoDao dao) {
        jdbc.update("delete from t_fsc_demo where org_code like 'C%'");
        for (String orgCode : new String[] {"C1", "C2", "C3", "C4"}) {
            dao.save(Demo.of("old", orgCode, 1));
        }
        // The cache is cleared after the rows are saved, so no result left by an earlier test is
        // served.
        new MybatisCacheRefreshUtil(redis).refreshMybatisCache(new java.util.HashSet<>(Set.of(NAMESPACE)));
    }

    @Test
    void repeatedQueryIsServedFromRedisUntilTheNamespaceIsWritten(@Autowired DemoDao dao) {
        // The check on the expiry below relies on the 600 interval: a read must reset the key's
        // expiry to more than 500 seconds.
        assertThat(RedisLruCache.maxSize).isEqualTo(3);
        assertThat(RedisLruCache.clearInterval).isEqualTo(600);
        cacheDao.findByOrgCode("C1");
        assertThat(redis.opsForHash().size(KEY)).isEqualTo(1);
        // Plain JDBC bypasses MyBatis, so the cache is not told and still returns old.
        jdbc.update("update t_fsc_demo set name = 'new' where org_code = 'C1'");
        assertThat(cacheDao.findByOrgCode("C1").get(0).getName()).isEqualTo("old");

        // Shortens the expiry so the next read can be seen pushing it back up.
        redis.expire(KEY, 5, TimeUnit.SECONDS);
        cacheDao.findByOrgCode("C1");
        assertThat(redis.getExpire(KEY)).isGreaterThan(500);

        // touch writes through the cached namespace, which removes the whole hash, so the next
        // read sees new.
        cacheDao.touch("C1");
        assertThat(redis.hasKey(KEY)).isFalse();
        assertThat(cacheDao.findByOrgCode("C1").get(0).getName()).isEqualTo("new");

        // "CAa" and "CBB" give cache keys of one hash code
        dao.save(Demo.of("aa", "CAa", 1));
        dao.save(Demo.of("bb", "CBB", 1));
        // Each query must still get its own row, so entries with equal hash codes are kept apart.
        assertThat(cacheDao.findByOrgCode("CAa").get(0).getName()).isEqualTo("aa");
        assertThat(cacheDao.findByOrgCode("CBB").get(0).getName()).isEqualTo("bb");
    }

    @Test
    void entriesPastMaxSizeAreEvictedLeastUsedFirst() {
        // C1 is read three times so it is the most used entry.
        for (int i = 0; i < 3; i++) {
            cacheDao.findByOrgCode("C1");
        }
        cacheDao.findByOrgCode("C2");
        cacheDao.findByOrgCode("C3");
        // Three distinct queries against a cap of 3 leave two entries; C1 survives, as the stale
        // old name read next shows.
        assertThat(redis.opsForHash().size(KEY)).isEqualTo(2);
        jdbc.update("update t_fsc_demo set name = 'new' where org_code = 'C1'");
        assertThat(cacheDao.findByOrgCode("C1").get(0).getName()).isEqualTo("old");

        // A refresh removes both the result hash and the MybatisCacheLru2 key for the namespace.
        new MybatisCacheRefreshUtil(redis).refreshMybatisCache(new java.util.HashSet<>(Set.of(NAMESPACE)));
        assertThat(redis.hasKey(KEY)).isFalse();
        assertThat(redis.hasKey("MybatisCacheLru2:" + NAMESPACE)).isFalse();
    }

    @Test
    void withoutRedisTemplateALocalCacheIsUsed() {
        // redisTemplate is a static field of RedisCache; it is saved here and put back in finally
        // so other tests keep Redis caching.
        Object template = ReflectionTestUtils.getField(RedisCache.class, "redisTemplate");
        ReflectionTestUtils.setField(RedisCache.class, "redisTemplate", null);
        try {
            // With no template set, this cache must keep entries in memory, so put, get, size and
            // clear all work without Redis.
            RedisCache cache = new RedisCache("local");
            CacheKey key = new CacheKey(new Object[] {"q", 1});
            cache.putObject(key, "value");
            assertThat(cache.getObject(key)).isEqualTo("value");
            assertThat(cache.getSize()).isEqualTo(1);
            cache.clear();
            assertThat(cache.getObject(key)).isNull();
        } finally {
            ReflectionTestUtils.setField(RedisCache.class, "redisTemplate", template);
        }
    }
}
