/*
 * Generates business numbers from sequence configs cached as JSON in Redis hashes. A config either
 * yields its raw counter or a string built by evaluating a JEXL rule and replacing "SEQ_NO" with
 * the zero-padded counter. createSeqNoInternal reads the config and picks the global counter or,
 * when increase type is 4, a per-group counter. It formats the number, then advances the counter
 * through the update helpers, which rewrite Redis every call but only touch the tables when the
 * counter passes its cached upper bound. The formatting helpers share one StringBuilder, locked on
 * each use.
 */
package com.evletix.fsc.mybatis.internal;

import com.alibaba.fastjson.JSON;
import com.evletix.fsc.core.exception.TpcloudException;
import com.evletix.fsc.core.util.JexlMap;
import com.evletix.fsc.mybatis.model.GgSequenceGroupVo;
import com.evletix.fsc.mybatis.model.GgSequenceVo;

import java.util.Map;
import java.util.Random;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.Assert;

public class BusinessNoGenerator {
	protected final Logger LOG = LoggerFactory.getLogger(getClass());
	
	private static final String UPDATE_SEQ_SQL = "update GG_SEQUENCE SET CURRENT_NO = ?, MAX_CACHE_NO = ? where SEQUENCE_ID = ?";
	private static final String UPDATE_GROUP_SEQ_SQL = "update GG_SEQUENCE_GROUP SET CURRENT_NO = ?, MAX_CACHE_NO = ? where SEQ_GROUP_CODE = ?";
	private static final String INSERT_GROUP_SEQ_SQL = "insert into GG_SEQUENCE_GROUP (seq_group_code, sequence_id, seq_no_length, current_no, cache_size, max_cache_no) values (?, ?, ?, ?, ?, ?)";

	/**
	 * Shared scratch buffer for the three formatting methods; each one synchronizes on it and
	 * resets its length to 0 before releasing it, so no text carries over between calls.
	 */
	private StringBuilder seqNoBuilder = new StringBuilder();
	private RedisTemplate<String, Object> redisTemplate;
	private JdbcTemplate jdbcTemplate;
	private Random random;

	private JexlEngine jexl;
	
	/**
	 * Constructor
	 * @param redisTemplate
	 * @param jdbcTemplate
	 * @param jexlCacheSize JEXL表达式缓存大小
	 */
	public BusinessNoGenerator(RedisTemplate<String, Object> redisTemplate, JdbcTemplate jdbcTemplate, int jexlCacheSize) {
		Assert.notNull(redisTemplate, "RedisTemplate can not be null when init RedisSequenceUtil!");
		Assert.notNull(jdbcTemplate, "JdbcTemplate can not be null when init RedisSequenceUtil!");
		
		this.redisTemplate = redisTemplate;
		this.jdbcTemplate = jdbcTemplate;
		this.random = new Random();
		
		
		// Strict, non-silent mode makes undefined variables and evaluation errors throw instead of
		// yielding null; the cache keeps parsed expressions, so a repeated rule string is not
		// re-parsed.
		JexlBuilder jb = new JexlBuilder();
		jb.cache(jexlCacheSize);
		jb.silent(false);
		jb.strict(true);
		this.jexl = jb.create();
	}
	
	
	/**
	 * 更新序列号
	 * @param sequenceId
	 * @param config
	 */
	private void updateSeqNoInternal(String sequenceId, GgSequenceVo config) {
		// newMaxNo is the counter after the number now being issued. Example: currentNo 10,
		// maxCacheNo 10, cacheSize 20 gives newMaxNo 11 > 10, so maxCacheNo becomes 30 and
		// GG_SEQUENCE stores 11 and 30; the next calls up to that bound only rewrite Redis.
		long newMaxNo = config.getCurrentNo().longValue() + 1;
		if (config.getMaxCacheNo().longValue() < newMaxNo) {
			config.setMaxCacheNo(config.getCurrentNo().longValue() + config.getCacheSize().intValue());
			// 更新缓存区间到GG_SEQUENCE表中
			jdbcTemplate.update(UPDATE_SEQ_SQL, newMaxNo, config.getMaxCacheNo(), config.getSequenceId());
		}
		// The Redis entry is rewritten on every call, so it holds the live counter while the table
		// only records each newly reserved block.
		config.setCurrentNo(newMaxNo);
		
		// 更新缓存中的GG_SEQUENCE
		redisTemplate.opsForHash().put("GG_SEQUENCE_NO", sequenceId, JSON.toJSONString(config));
		LOG.debug("更新序列号[{}]，下次可用号码为：{}, 缓存中最大可用号码为：{}", sequenceId, newMaxNo, config.getMaxCacheNo());
	}
	
	/**
	 * 更新分组序列号信息
	 * @param sequenceId
	 * @param seqGroupCode
	 * @param groupInfo
	 */
	private void updateGroupSeqNoInternal(String sequenceId, String seqGroupCode, GgSequenceGroupVo groupInfo) {
		long newMaxNo = groupInfo.getCurrentNo() + 1;
		if (groupInfo.getMaxCacheNo().longValue() < newMaxNo) {
			groupInfo.setMaxCacheNo(groupInfo.getCurrentNo().longValue() + groupInfo.getCacheSize().intValue());
			
			// 更新缓存区间到GG_SEQUENCE表中
			jdbcTemplate.update(UPDATE_SEQ_SQL, newMaxNo, groupInfo.getMaxCacheNo(), groupInfo.getSequenceId());
			// 更新缓存区间到GG_SEQUENCE_GROUP表中
			jdbcTemplate.update(UPDATE_GROUP_SEQ_SQL, newMaxNo, groupInfo.getMaxCacheNo(), groupInfo.getSeqGroupCode());
		}
		groupInfo.setCurrentNo(newMaxNo);
		redisTemplate.opsForHash().put("GG_SEQ_GROUP:"+sequenceId, seqGroupCode, JSON.toJSONString(groupInfo));
		LOG.debug("更新序列号[{}]，分组编码：{}，下次可用号码为：{}, 缓存中最大可用号码为：{}", sequenceId, seqGroupCode, newMaxNo, groupInfo.getMaxCacheNo());
	}
	
	/**
	 * 获取序列号分组编码对应的信息
	 * @param sequenceId
	 * @param seqGroupCode
	 * @param config
	 * @return
	 */
	private GgSequenceGroupVo getGgSequenceGroupInfo(String sequenceId, String seqGroupCode, GgSequenceVo config) {
		GgSequenceGroupVo groupInfo = null;
		// Group counters live in one hash per sequence, with the group code as the field.
		String redisGroupKey = "GG_SEQ_GROUP:"+sequenceId;
		// 缓存中已经存在该序列号的分组缓存
		if (redisTemplate.hasKey(redisGroupKey)) {
			Object jsonStr = redisTemplate.opsForHash().get(redisGroupKey, seqGroupCode);
			if (jsonStr != null) {
				groupInfo = JSON.parseObject((String)jsonStr, GgSequenceGroupVo.class);
			}
		}
		
		// A missing hash or field starts a new group at 1 with a block up to cacheSize, inserted
		// into GG_SEQUENCE_GROUP and cached; the table itself is not read here.
		if (groupInfo == null) {
			groupInfo = new GgSequenceGroupVo();
			groupInfo.setSeqGroupCode(seqGroupCode);
			groupInfo.setSequenceId(sequenceId);
			groupInfo.setCacheSize(config.getCacheSize());
			groupInfo.setCurrentNo(1l);
			groupInfo.setMaxCacheNo((long)config.getCacheSize().intValue());
			groupInfo.setSeqNoLength(config.getSeqNoLength());
			
			jdbcTemplate.update(INSERT_GROUP_SEQ_SQL, seqGroupCode, sequenceId, groupInfo.getSeqNoLength(),
								groupInfo.getCurrentNo(), groupInfo.getCacheSize(), groupInfo.getMaxCacheNo());
			redisTemplate.opsForHash().put(redisGroupKey, seqGroupCode, JSON.toJSONString(groupInfo));
		}
		
		return groupInfo;
	}
	
	/**
	 * 根据序列号生成业务单号
	 * @param sequenceId
	 * @param paramMap 生成单号的扩展信息
	 * @return 返回生成的业务单号
	 */
	public Object createSeqNoInternal(String sequenceId, Map<String, Object> paramMap) {
	    // 判断序列号是否存在于缓存中
		if (redisTemplate.hasKey("GG_SEQUENCE_NO")) {
			// 判断指定序列号是否存在于缓存中
		    if (!redisTemplate.opsForHash().hasKey("GG_SEQUENCE_NO", sequenceId)) {
		        // The hash exists but has no entry for this id; a missing hash is reported
		        // separately below.
		        throw new TpcloudException("序列号生成规则未配置！sequenceId: "+sequenceId, "0007");
		    }
		    Object jsonStr = redisTemplate.opsForHash().get("GG_SEQUENCE_NO", sequenceId);
		    if (jsonStr != null) {
		        // 获取指定序列号的配置信息
		        GgSequenceVo config = JSON.parseObject((String)jsonStr, GgSequenceVo.class);
		        
		        // 需要使用的序号，初始化为1
                Long currentMaxNo = 1l;
                // 序列号长度
                Short seqNoLength = config.getSeqNoLength();
                // 序列号类型：等于0表示顺序生成
                if (config.getSeqNoType().shortValue() == 0) {
                    // Type 0 returns the counter as a Long before it is advanced; no rule is
                    // evaluated and paramMap is ignored.
                    currentMaxNo = config.getCurrentNo();
                    // 更新缓存中的序列号
                    updateSeqNoInternal(sequenceId, config);
                    return currentMaxNo;
                }

                // 判断序列号规则是否已配置
                String jexlRule = config.getSequenceRule();
				// paramMap supplies the variables the rule expression can reference.
				JexlMap jexlContext = new JexlMap(paramMap);
				String seqNo = null;
				String result = null;
				if (StringUtils.isNotBlank(jexlRule)) {
					JexlExpression jexlExpr = jexl.createExpression(jexlRule);
					// The rule must evaluate to a String; any other result type fails this cast.
					result = (String)jexlExpr.evaluate(jexlContext);
					
					String seqGroupCode = null;
					GgSequenceGroupVo groupInfo = null;
					// 判断增长方式，如果增长方式为：分组增长，则根据生成的分组编码获取对应分组的当前号码
					if (config.getIncreaseType().shortValue() == 4) {
						// The evaluated text, still containing any "SEQ_NO" marker, is the group
						// code, so each distinct rule output keeps its own counter.
						seqGroupCode = result;
						groupInfo = getGgSequenceGroupInfo(sequenceId, seqGroupCode, config);
						currentMaxNo = groupInfo.getCurrentNo();
					} else {
						currentMaxNo = config.getCurrentNo();
					}
					
					// 生成序号
					seqNo = generateSequenceNum(currentMaxNo, seqNoLength);
					// Example: rule output "PO-SEQ_NO", counter 7, length 4 gives "PO-0007".
					result = result.replace("SEQ_NO", seqNo);
					
					LOG.debug("序列号[{}]，增长方式：{}，生成新单号:{}", sequenceId, config.getIncreaseType(), result);
					
					// 判断增长方式，如果增长方式为：分组增长，则需更新单独分组的号码
					if (config.getIncreaseType().shortValue() == 4) {
						updateGroupSeqNoInternal(sequenceId, seqGroupCode, groupInfo);
					} else {
						// 更新缓存中的序列号
						updateSeqNoInternal(sequenceId, config);
					}
				} else {
					// A configured non-sequential type with a blank rule cannot produce a number.
					throw new TpcloudException(String.format("序列号[%s]生成规则配置信息为错误，规则表达式为空！", sequenceId), TpcloudException.DEFAULT_RES_CODE);
				}
				return result;
		    } else {
		        throw new TpcloudException(String.format("序列号[%s]生成规则配置信息为空！", sequenceId), "0007");
		    }
		} else {
			throw new TpcloudException("序列号生成规则未初始化！", "0007");
		}
	}
	
	/**
	 * 获取指定长度的随机数
	 */
	public String generateRandomdNum(int length) {
		// A length of 0 or less throws IllegalArgumentException.
		Assert.isTrue(length > 0, "length must be greater than 0!");
	
		String sequencStr = null;
		synchronized (seqNoBuilder) {
			for (int i=0; i<length; i++) {
				// Each digit is drawn from 0 to 9 independently and leading zeros are kept, so the
				// string is always exactly length characters.
				seqNoBuilder.append(random.nextInt(10));
			}
			sequencStr = seqNoBuilder.toString();
			seqNoBuilder.setLength(0);
		}
		return sequencStr;
	}
	
	/**
	* 根据increment自动增长
	 * @param currentMaxNo 上次使用的最大Sequence值, 需要大于0。
	 * @param length 序列号长度
	 * @return
	 */
	public String generateSequenceNum(long currentMaxNo, short length) {
		Assert.isTrue(currentMaxNo > 0, "currentMaxNo must be greater than 0!");
		Assert.isTrue(length > 0, "length must be greater than 0!");
		
		String sequencStr = "";
		int prefixLength = 0;
		synchronized (seqNoBuilder) {
			sequencStr = String.valueOf(currentMaxNo);
			// Example: 42 with length 5 gives prefixLength 3 and "00042"; 123456 with length 5
			// gives -1 and throws below.
			prefixLength = length-sequencStr.length();
			if (prefixLength < 0) {
				throw new TpcloudException("生成单号失败，需要使用的序号["+currentMaxNo+"]已经超过最大可用序号，请联系管理员增加序号长度。");
			} else {
				for (int i=0; i<prefixLength; i++) {
					seqNoBuilder.append("0");
				}
				seqNoBuilder.append(sequencStr);
			}
			sequencStr = seqNoBuilder.toString();
			seqNoBuilder.setLength(0);
		}
		return sequencStr;
	}
	
	/**
	* 根据increment自动增长
	 * @param currentMaxNo 上次使用的最大Sequence值, 需要大于0。
	 * @param length 序列号长度
	 * @return
	 */
	public String generateSequenceNum2(long currentMaxNo, short length) {
		Assert.isTrue(currentMaxNo > 0, "currentMaxNo must be greater than 0!");
		Assert.isTrue(length > 0, "length must be greater than 0!");
		// With eleven zeros prepended and at least one digit appended, the buffer is at least 12
		// characters, so any length up to 12 is a valid substring.
		Assert.isTrue(length < 13, "length can not be greater than 12!");
		
		String sequencStr = "";
		synchronized (seqNoBuilder) {
			seqNoBuilder.append("00000000000");
			seqNoBuilder.append(String.valueOf(currentMaxNo));
			sequencStr = seqNoBuilder.toString();
			seqNoBuilder.setLength(0);
		}
		// Keeps only the last length characters, so unlike generateSequenceNum an overlong number
		// is cut to its low digits: 123456 with length 4 gives "3456", while 42 with length 5
		// gives "00042".
		return sequencStr.substring(sequencStr.length() - length, sequencStr.length());
	}
}
