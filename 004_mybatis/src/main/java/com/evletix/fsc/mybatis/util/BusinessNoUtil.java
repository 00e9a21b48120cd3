/*
 * Behaves the same as BizNoUtil, with one BusinessNoGenerator, built from the two templates and
 * jexlCacheSize, behind every method. The deprecated methods concatenate an optional prefix, a
 * yyyyMMddHHmmssSSS timestamp in the JVM's default time zone and random digits of length
 * CommonConstant.DEFAULT_RANDOM_LENGTH. createSeqNo hands all of the work to the generator.
 */
package com.evletix.fsc.mybatis.util;

import com.evletix.fsc.core.constant.CommonConstant;
import com.evletix.fsc.mybatis.internal.BusinessNoGenerator;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.Assert;

public class BusinessNoUtil {
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    private BusinessNoGenerator businessNoGenerator;

    /**
     * Null templates fail fast with IllegalArgumentException, so the generator field is never null
     * once construction has finished.
     */
    public BusinessNoUtil(RedisTemplate<String, Object> redisTemplate, JdbcTemplate jdbcTemplate, int jexlCacheSize) {
        Assert.notNull(redisTemplate, "RedisTemplate can not be null when init RedisSequenceUtil!");
        Assert.notNull(jdbcTemplate, "JdbcTemplate can not be null when init RedisSequenceUtil!");
        businessNoGenerator = new BusinessNoGenerator(redisTemplate, jdbcTemplate, jexlCacheSize);
    }

    /**
     * 默认生成17位时间戳加随机数
     * 格式：yyyyMMddHHmmssSSS + random
     * @Deprecated 请直接调用createSeqNo(String sequenceId, Map paramMap)
     * @return
     */
    @Deprecated
    public String createRandomSeqNo() {
        // The timestamp is fixed at 17 characters because each pattern field is zero-padded, so
        // two calls in the same millisecond differ only in the random part.
        return DateFormatUtils.format(new Date(), "yyyyMMddHHmmssSSS") + businessNoGenerator.generateRandomdNum(CommonConstant.DEFAULT_RANDOM_LENGTH);
    }

    /**
     * 默认生成前缀加17位时间戳加随机数
     * 格式：xxxyyyyMMddHHmmssSSS + random
     * @Deprecated 请直接调用createSeqNo(String sequenceId, Map paramMap)
     * @param prefix 前缀
     * @return
     */
    @Deprecated
    public String createRandomSeqNo(String prefix) {
        // The prefix is not checked, so an empty prefix gives the same shape as the no-argument
        // form.
        return prefix + DateFormatUtils.format(new Date(), "yyyyMMddHHmmssSSS") + businessNoGenerator.generateRandomdNum(CommonConstant.DEFAULT_RANDOM_LENGTH);
    }

    /***
     * 按照设计规则，生成相应的流水号规则
     * @param sequenceId 流水号格式
     * @return 返回按照相应规则生成的流水号
     */
    public Object createSeqNo(String sequenceId,Map<String,Object> paramMap){
        // The result is returned as Object, exactly as the generator produces it.
        return businessNoGenerator.createSeqNoInternal(sequenceId, paramMap);
    }

}
