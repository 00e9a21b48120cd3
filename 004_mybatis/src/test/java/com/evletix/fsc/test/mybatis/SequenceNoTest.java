/*
 * Tests number generation by BizNoUtil from sequence configuration. Before each test, the SEQ
 * sequences are written both to gg_sequence and, as JSON, to the Redis hash GG_SEQUENCE_NO, after
 * their old keys and rows are cleared. The cases cover plain numbers that advance a cache window
 * in the table, numbers built from a rule, per-group counters in gg_sequence_group, random
 * numbers, and refusal of missing or bad configuration.
 */
package com.evletix.fsc.test.mybatis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.evletix.fsc.core.exception.TpcloudException;
import com.evletix.fsc.mybatis.model.GgSequenceVo;
import com.evletix.fsc.mybatis.util.BizNoUtil;
import com.evletix.fsc.mybatis.util.BusinessNoUtil;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class SequenceNoTest {

    @Autowired
    private BizNoUtil bizNoUtil;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    @Qualifier("jsonRedisTemplate")
    private RedisTemplate<String, Object> redis;

    @BeforeEach
    void configure() {
        // Also clears the group key for SEQG, so its group numbers start again at 1.
        redis.delete(java.util.List.of("GG_SEQUENCE_NO", "GG_SEQ_GROUP:SEQG"));
        jdbc.update("delete from gg_sequence where sequence_id like 'SEQ%'");
        jdbc.update("delete from gg_sequence_group where sequence_id like 'SEQ%'");
        sequence("SEQ0", 0, 0, 4, null);
        sequence("SEQR", 1, 1, 4, "'POL' + orgCode + 'SEQ_NO'");
        sequence("SEQG", 1, 4, 3, "orgCode + '-SEQ_NO'");
        sequence("SEQE", 1, 1, 4, "");
        sequence("SEQN", 1, 1, 4, null);
        sequence("SEQL", 1, 1, 1, "'L' + 'SEQ_NO'");
    }

    /**
     * Each sequence goes to the table and to Redis with the same values, with cache size and max
     * cache number both 2.
     */
    private void sequence(String id, int type, int increaseType, int length, String rule) {
        GgSequenceVo vo = new GgSequenceVo();
        vo.setSequenceId(id);
        vo.setSeqNoType((short) type);
        vo.setIncreaseType((short) increaseType);
        vo.setSeqNoLength((short) length);
        // SEQL starts at 10 with length 1, and the refusal test expects its error to cite [10].
        vo.setCurrentNo("SEQL".equals(id) ? 10L : 1L);
        vo.setCacheSize(2);
        vo.setMaxCacheNo(2L);
        vo.setSequenceRule(rule);
        jdbc.update("insert into gg_sequence (sequence_id, seq_no_type, increase_type, seq_no_length, current_no, cache_size, max_cache_no, sequence_rule)"
                + " values (?, ?, ?, ?, ?, 2, 2, ?)", id, type, increaseType, length, vo.getCurrentNo(), rule);
        redis.opsForHash().put("GG_SEQUENCE_NO", id, JSON.toJSONString(vo));
    }

    @Test
    void sequencesHandOutNumbersAndWriteTheirCacheWindow() {
        // Starting from current 1 with a window up to 2, three calls give 1, 2 and 3; passing 2
        // moves max_cache_no up by the cache size to 4, and current_no records 3.
        assertThat(bizNoUtil.createSeqNo("SEQ0", null)).isEqualTo(1L);
        assertThat(bizNoUtil.createSeqNo("SEQ0", null)).isEqualTo(2L);
        assertThat(bizNoUtil.createSeqNo("SEQ0", null)).isEqualTo(3L);
        assertThat(jdbc.queryForMap("select current_no, max_cache_no from gg_sequence where sequence_id = 'SEQ0'"))
                .isEqualTo(Map.of("current_no", 3L, "max_cache_no", 4L));

        // SEQ_NO in the rule is replaced by the counter padded to length 4, so 1 gives POLM10001;
        // the counter is shared across org codes, so M2 gets 0002.
        assertThat(bizNoUtil.createSeqNo("SEQR", Map.of("orgCode", "M1"))).isEqualTo("POLM10001");
        assertThat(bizNoUtil.createSeqNo("SEQR", Map.of("orgCode", "M2"))).isEqualTo("POLM20002");

        // increaseType 4 keeps a separate counter for each rule result, so G1-SEQ_NO and G2-SEQ_NO
        // each start at 001 with length 3.
        assertThat(bizNoUtil.createSeqNo("SEQG", Map.of("orgCode", "G1"))).isEqualTo("G1-001");
        assertThat(bizNoUtil.createSeqNo("SEQG", Map.of("orgCode", "G2"))).isEqualTo("G2-001");
        assertThat(bizNoUtil.createSeqNo("SEQG", Map.of("orgCode", "G1"))).isEqualTo("G1-002");
        assertThat(bizNoUtil.createSeqNo("SEQG", Map.of("orgCode", "G1"))).isEqualTo("G1-003");
        assertThat(jdbc.queryForMap("select current_no, max_cache_no from gg_sequence_group where seq_group_code = 'G1-SEQ_NO'"))
                .isEqualTo(Map.of("current_no", 3L, "max_cache_no", 4L));

        // A second BusinessNoUtil over the same Redis and database continues SEQ0 at 4 rather than
        // starting over.
        assertThat(new BusinessNoUtil(redis, jdbc, 10).createSeqNo("SEQ0", null)).isEqualTo(4L);
        assertThat(bizNoUtil.createRandomSeqNo()).matches("\\d{23}");
        assertThat(bizNoUtil.createRandomSeqNo("P")).matches("P\\d{23}");
    }

    @Test
    void missingOrBadConfigurationIsRefused() {
        // SEQX is not configured anywhere.
        assertThatThrownBy(() -> bizNoUtil.createSeqNo("SEQX", null)).isInstanceOf(TpcloudException.class)
                .extracting("resCode").isEqualTo("0007");
        // A sequence that uses a rule is refused when its rule is empty, and also when it is null.
        assertThatThrownBy(() -> bizNoUtil.createSeqNo("SEQE", Map.of())).isInstanceOf(TpcloudException.class)
                .extracting("resCode").isEqualTo("0017");
        assertThatThrownBy(() -> bizNoUtil.createSeqNo("SEQN", Map.of())).isInstanceOf(TpcloudException.class)
                .extracting("resCode").isEqualTo("0017");
        assertThatThrownBy(() -> bizNoUtil.createSeqNo("SEQL", Map.of())).isInstanceOf(TpcloudException.class)
                .hasMessageContaining("[10]");
        // With the Redis hash gone, SEQ0 is refused with the same code as an unknown id, even
        // though its table row remains.
        redis.delete("GG_SEQUENCE_NO");
        assertThatThrownBy(() -> bizNoUtil.createSeqNo("SEQ0", null)).isInstanceOf(TpcloudException.class)
                .extracting("resCode").isEqualTo("0007");
    }
}
