/*
 * Tests row-level data privilege. Rules stored in saa_factor, saa_factor_field and saa_user_power
 * are loaded into Redis for one user by DataPrivilegeUtil and are then expected to narrow that
 * user's queries on t_fsc_demo. The requests bound with MybatisTestSupport choose the user and the
 * URI, and they are cleared after each test. A second test checks the SQL fragment that each
 * DataPrivilegeRule operator builds, including quoting, number checks and refusal of wrong value
 * counts, and how DataPrivilege joins rules and applies an alias.
 */
package com.evletix.fsc.test.mybatis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evletix.fsc.core.exception.TpcloudException;
import com.evletix.fsc.core.model.Pageable;
import com.evletix.fsc.mybatis.base.DataPrivilege;
import com.evletix.fsc.mybatis.base.DataPrivilegeOperator;
import com.evletix.fsc.mybatis.base.DataPrivilegeRule;
import com.evletix.fsc.mybatis.base.DataPrivilegeRuleValueType;
import com.evletix.fsc.mybatis.util.DataPrivilegeUtil;
import com.evletix.fsc.test.mybatis.dao.DemoDao;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.request.RequestContextHolder;

@SpringBootTest
class DataPrivilegeTest {

    @Autowired
    private DemoDao dao;

    @Autowired
    private DataPrivilegeUtil dataPrivilegeUtil;

    @AfterEach
    void unbind() {
        RequestContextHolder.resetRequestAttributes();
    }

    private static List<Integer> amounts(Iterable<Demo> demos) {
        List<Integer> amounts = new java.util.ArrayList<>();
        demos.forEach(demo -> amounts.add(demo.getAmount().intValue()));
        return amounts;
    }

    @Test
    void rulesFromTheSaaTablesLimitQueriesOfThatUser(@Autowired JdbcTemplate jdbc, @Autowired StringRedisTemplate redis) {
        // Earlier D-prefixed demo rows, dp1 powers and FDP factors are removed first, so the
        // inserts below do not collide when the test is run again.
        jdbc.update("delete from t_fsc_demo where org_code like 'D%'");
        jdbc.update("delete from saa_user_power where user_code = 'dp1'");
        jdbc.update("delete from saa_factor_field where factor_code like 'FDP%'");
        jdbc.update("delete from saa_factor where factor_code like 'FDP%'");
        // FDP_OFF is the only factor marked 0; its name = 'x' rule would drop every dp row, yet
        // dp1 still sees amounts 3 and 5, so that factor is not applied.
        jdbc.update("insert into saa_factor values ('FDP_ORG', 'Default', '1'), ('FDP_AMT', 'Number', '1'), ('FDP_SEQ', 'Default', '1'), ('FDP_OFF', 'Default', '0')");
        jdbc.update("insert into saa_factor_field values ('FDP_ORG', 'org_code', 'T_FSC_DEMO'), ('FDP_AMT', 'amount', 'T_FSC_DEMO'),"
                + " ('FDP_SEQ', 'sequence_id', 'GG_SEQUENCE'), ('FDP_OFF', 'name', 'T_FSC_DEMO')");
        // dp1 gets org_code = D1 and amount > 2 on T_FSC_DEMO, a sequence_id rule on GG_SEQUENCE,
        // and the rule of the factor marked 0.
        jdbc.update("insert into saa_user_power values ('dp1', 'FDP_ORG', 'EqualTo', 'D1'), ('dp1', 'FDP_AMT', 'GreaterThan', '2'),"
                + " ('dp1', 'FDP_SEQ', 'EqualTo', 'none'), ('dp1', 'FDP_OFF', 'EqualTo', 'x')");
        // Saves D1 rows with amounts 1, 3 and 5, and a D2 row with 9, all named dp.
        for (Object[] row : new Object[][] {{"D1", 1}, {"D1", 3}, {"D1", 5}, {"D2", 9}}) {
            dao.save(Demo.of("dp", (String) row[0], (Integer) row[1]));
        }

        // The rules come back grouped by table, giving two tables, and the Redis key must expire
        // in 43000 to 43200 seconds, which is at most 12 hours.
        dataPrivilegeUtil.refreshDataPrivilegeToRedis("dp1");
        List<DataPrivilege> privileges = dataPrivilegeUtil.getDataPrivilegeByUserCode("dp1");
        assertThat(privileges).extracting(DataPrivilege::getTableName).containsExactlyInAnyOrder("T_FSC_DEMO", "GG_SEQUENCE");
        assertThat(redis.getExpire("DataPrivilegeRule:dp1")).isBetween(43000L, 43200L);
        // The count is taken before any user is bound, as the baseline for the check under dp1.
        long sequences = dao.countSequences();

        MybatisTestSupport.asUser("dp1", "/test/orders");
        // Under dp1, amount > 2 removes 1 and org_code = D1 removes 9, which leaves 3 and 5.
        assertThat(amounts(dao.findListByMap(Map.of("orgCode", "D1")))).containsExactlyInAnyOrder(3, 5);
        // The same filter must hold for a query that uses a table alias.
        assertThat(amounts(dao.findWithAlias("dp"))).containsExactly(3, 5);
        // The paging count sees the filter too, so the total is 2 even with a page size of 1.
        assertThat(dao.findListByMap(Map.of("orgCode", "D1"), new Pageable(0, 1)).getTotal()).isEqualTo(2);
        // The GG_SEQUENCE rule is expected to leave this count at its unbound baseline.
        assertThat(dao.countSequences()).isEqualTo(sequences);

        // Under a URI containing /public/, the test expects no filtering, so all four rows come
        // back.
        MybatisTestSupport.asUser("dp1", "/test/public/orders");
        assertThat(dao.findWithAlias("dp")).hasSize(4);
        // dp2 has no powers inserted, so all four rows are returned.
        MybatisTestSupport.asUser("dp2", "/test/orders");
        assertThat(dao.findWithAlias("dp")).hasSize(4);
    }

    /**
     * Builds a rule on table t and field f to check only its SQL fragment.
     */
    private static String sql(DataPrivilegeOperator operator, DataPrivilegeRuleValueType type, String... values) {
        return new DataPrivilegeRule("t", "f", operator, values, type).getSql();
    }

    @Test
    void eachOperatorMakesItsSql() {
        // Default values are quoted, and an embedded single quote is doubled.
        assertThat(sql(DataPrivilegeOperator.EqualTo, DataPrivilegeRuleValueType.Default, "O'Brien")).isEqualTo("f = 'O''Brien'");
        // Number values are trimmed and written without quotes.
        assertThat(sql(DataPrivilegeOperator.NotEqualTo, DataPrivilegeRuleValueType.Number, " 7 ")).isEqualTo("f <> 7");
        assertThat(sql(DataPrivilegeOperator.GreaterThanOrEqualTo, DataPrivilegeRuleValueType.Number, "1.5")).isEqualTo("f >= 1.5");
        assertThat(sql(DataPrivilegeOperator.LessThan, DataPrivilegeRuleValueType.Default, "b")).isEqualTo("f < 'b'");
        assertThat(sql(DataPrivilegeOperator.Between, DataPrivilegeRuleValueType.Number, "1", "5")).isEqualTo("f between 1 and 5");
        assertThat(sql(DataPrivilegeOperator.NotBetween, DataPrivilegeRuleValueType.Default, "a", "c")).isEqualTo("f not between 'a' and 'c'");
        // In values are joined by commas with no spaces, and each value is quoted and escaped on
        // its own.
        assertThat(sql(DataPrivilegeOperator.In, DataPrivilegeRuleValueType.Default, "a", "b'")).isEqualTo("f in('a','b''')");
        assertThat(sql(DataPrivilegeOperator.NotIn, DataPrivilegeRuleValueType.Number, "1", "2")).isEqualTo("f not in(1,2)");
        assertThat(sql(DataPrivilegeOperator.IsNull, DataPrivilegeRuleValueType.Default)).isEqualTo("f is null");
        assertThat(new DataPrivilegeRule("t", "f", DataPrivilegeOperator.IsNotNull).getSql()).isEqualTo("f is not null");
        // A Number value that does not parse as a number is refused with a TpcloudException.
        assertThatThrownBy(() -> sql(DataPrivilegeOperator.EqualTo, DataPrivilegeRuleValueType.Number, "1 or 1=1"))
                .isInstanceOf(TpcloudException.class).hasMessageContaining("not a number");
        // EqualTo with two values is refused, and so is In with no values.
        assertThatThrownBy(() -> sql(DataPrivilegeOperator.EqualTo, DataPrivilegeRuleValueType.Default, "a", "b"))
                .isInstanceOf(TpcloudException.class).extracting("resCode").isEqualTo("0014");
        // Prefix and suffix rules become like patterns with % on the open side.
        assertThat(sql(DataPrivilegeOperator.WithPrefix, DataPrivilegeRuleValueType.Default, "D")).isEqualTo("f like 'D%'");
        assertThat(sql(DataPrivilegeOperator.WithSuffix, DataPrivilegeRuleValueType.Default, "1")).isEqualTo("f like '%1'");
        assertThatThrownBy(() -> sql(DataPrivilegeOperator.In, DataPrivilegeRuleValueType.Default))
                .isInstanceOf(TpcloudException.class).extracting("resCode").isEqualTo("0014");

        DataPrivilege privilege = new DataPrivilege();
        privilege.setTableName("t");
        privilege.addDataPrivilegeRules(new DataPrivilegeRule("t", "a", DataPrivilegeOperator.EqualTo, new String[] {"1"}, DataPrivilegeRuleValueType.Number));
        privilege.addDataPrivilegeRules(new DataPrivilegeRule("t", "b", DataPrivilegeOperator.IsNull));
        // Rules are joined with and inside parentheses, after a leading space.
        assertThat(privilege.getDataPrivilegeSql()).isEqualTo(" ( a = 1 and b is null )");
        // The alias is put before each field name.
        assertThat(privilege.getDataPrivilegeSqlWithAliasCust("x")).isEqualTo(" ( x.a = 1 and x.b is null )");
        assertThat(privilege.getDataPrivilegeSqlWithAliasCust("b")).isEqualTo(" ( b.a = 1 and b.b is null )");
        // the alias b is also a field name
        assertThat(privilege.getDataPrivilegeSqlWithAliasCust("z")).isEqualTo(" ( z.a = 1 and z.b is null )");
        // With an empty rule list the aliased SQL is null, not empty parentheses.
        privilege.setDataPrivilegeRules(new java.util.ArrayList<>());
        assertThat(privilege.getDataPrivilegeSqlWithAliasCust("z")).isNull();
    }
}
