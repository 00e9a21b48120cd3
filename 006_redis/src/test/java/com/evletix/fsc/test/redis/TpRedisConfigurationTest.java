/*
 * Boot-context test that writes a bean, a string and a hash field holding a map through the
 * jsonRedisTemplate bean and reads each one back. It then checks that the template's value
 * serializer is the Kryo serializer shared with the session serializer bean.
 */
package com.evletix.fsc.test.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.evletix.fsc.core.serializer.KryoRedisSerializer;
import com.evletix.fsc.mybatis.base.DataPrivilege;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

@SpringBootTest
class TpRedisConfigurationTest {

    @Autowired
    @Qualifier("jsonRedisTemplate")
    private RedisTemplate<String, Object> jsonRedisTemplate;

    @Autowired
    @Qualifier("springSessionDefaultRedisSerializer")
    private RedisSerializer<Object> sessionSerializer;

    @Test
    void storesBeansStringsMapsAndHashValuesWithKryo() {
        // DataPrivilege carries a List field, so the round trip also checks that a collection
        // inside a bean survives.
        DataPrivilege bean = new DataPrivilege();
        bean.setTableName("t_policy");
        bean.setAvailableFieldNames(List.of("a", "b"));
        jsonRedisTemplate.opsForValue().set("test:redis:bean", bean);
        jsonRedisTemplate.opsForValue().set("test:redis:string", "hello");
        jsonRedisTemplate.opsForHash().put("test:redis:hash", "map", Map.of("k", 1));

        assertThat(((DataPrivilege) jsonRedisTemplate.opsForValue().get("test:redis:bean")).getAvailableFieldNames())
                .containsExactly("a", "b");
        assertThat(jsonRedisTemplate.opsForValue().get("test:redis:string")).isEqualTo("hello");
        assertThat(jsonRedisTemplate.opsForHash().get("test:redis:hash", "map")).isEqualTo(Map.of("k", 1));
        // isSameAs requires one serializer instance behind both beans, not two equal ones.
        assertThat(jsonRedisTemplate.getValueSerializer()).isInstanceOf(KryoRedisSerializer.class).isSameAs(sessionSerializer);
        // Deletes the three test keys.
        jsonRedisTemplate.delete(List.of("test:redis:bean", "test:redis:string", "test:redis:hash"));
    }
}
