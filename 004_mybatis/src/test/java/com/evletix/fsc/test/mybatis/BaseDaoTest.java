/*
 * Integration tests of the generic DAO layer over t_fsc_demo, using rows with M-prefixed org codes
 * that are deleted before each test. One test runs CRUD through the mapper and through a
 * hand-wired BaseCombinaDaoSupport subclass, and checks that an update raises the version. Another
 * saves five amounts and checks the Pageable and Sort forms, refusal of a sort property that
 * carries SQL, and the maxFetchSize cap. The last test checks the SQL of the MySQL and Oracle
 * dialects and how MybatisConfig picks a dialect from the driver class name.
 */
package com.evletix.fsc.test.mybatis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evletix.fsc.core.exception.TpcloudException;
import com.evletix.fsc.core.model.Page;
import com.evletix.fsc.core.model.Pageable;
import com.evletix.fsc.mybatis.BaseCombinaDaoSupport;
import com.evletix.fsc.mybatis.JdbcTemplateSupport;
import com.evletix.fsc.mybatis.config.MybatisConfig;
import com.evletix.fsc.mybatis.config.MybatisCustomProperties;
import com.evletix.fsc.mybatis.dialect.Dialect;
import com.evletix.fsc.mybatis.dialect.MySQLDialect;
import com.evletix.fsc.mybatis.dialect.OracleDialect;
import com.evletix.fsc.mybatis.plugin.MybatisPageableInterceptor;
import com.evletix.fsc.test.mybatis.dao.DemoDao;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest
class BaseDaoTest {

    @Autowired
    private DemoDao dao;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Supplies the four raw-SQL query methods the base class declares, each delegating to a
     * JdbcTemplateSupport over the template set on this support.
     */
    static class DemoDaoSupport extends BaseCombinaDaoSupport<Demo, DemoDao> {

        private JdbcTemplateSupport jdbc() {
            // The template is read when the call is made, so setJdbcTemplate must run before any
            // of the query methods below.
            return new JdbcTemplateSupport(getJdbcTemplate());
        }

        @Override
        public List findBySQLWithParams(String sql, Object[] parms) {
            return jdbc().findBySQLWithParams(sql, parms);
        }

        @Override
        public List findBySQLWithParams(String sql, RowMapper rowMapper, Object[] parms) {
            return jdbc().findBySQLWithParams(sql, rowMapper, parms);
        }

        @Override
        public Object findUnique(String sql, Object[] parms, Class<?> calssT) {
            return jdbc().findUnique(sql, parms, calssT);
        }

        @Override
        public Object findUnique(String sql, RowMapper rowMapper, Object[] parms) {
            return jdbc().findUnique(sql, rowMapper, parms);
        }
    }

    @BeforeEach
    void clean() {
        jdbcTemplate.update("delete from t_fsc_demo where org_code like 'M%'");
    }

    /**
     * Only orgCode is set; the M1 lookup returning both a and b shows that the unset fields add no
     * condition.
     */
    private static Demo condition(String orgCode) {
        Demo condition = new Demo();
        condition.setOrgCode(orgCode);
        return condition;
    }

    /**
     * Turns amounts into ints so that order can be asserted with plain numbers; every amount must
     * be non-null, and intValue drops any fraction.
     */
    private static List<Integer> amounts(Iterable<Demo> demos) {
        List<Integer> amounts = new java.util.ArrayList<>();
        demos.forEach(demo -> amounts.add(demo.getAmount().intValue()));
        return amounts;
    }

    @Test
    void crudThroughTheMapperAndADaoSupport(@Autowired SqlSessionFactory sqlSessionFactory) {
        Demo a = Demo.of("a", "M1", 1);
        dao.save(a);
        dao.saveList(List.of(Demo.of("b", "M1", 2), Demo.of("c", "M2", 3)));
        assertThat(dao.findById(a.getId()).getName()).isEqualTo("a");
        // This query has no sort, so any order is accepted.
        assertThat(dao.findList(condition("M1"))).extracting(Demo::getName).containsExactlyInAnyOrder("a", "b");
        assertThat(dao.findListByMap(Map.of("orgCode", "M2"))).extracting(Demo::getName).containsExactly("c");
        assertThat(dao.findAll()).hasSize(3);
        assertThat(dao.count(condition("M1"))).isEqualTo(2L);
        assertThat(dao.countByMap(Map.of("orgCode", "M2"))).isEqualTo(1L);

        DemoDaoSupport support = new DemoDaoSupport();
        support.setSqlSessionFactory(sqlSessionFactory);
        // The support is built outside Spring, so its session factory and template are set by
        // hand; the overridden query methods need the template.
        support.setJdbcTemplate(jdbcTemplate);
        Demo loaded = support.findById(a.getId());
        loaded.setName("a2");
        // One update moves the version from 1 to 2, which is checked on the reloaded row.
        support.update(loaded, loaded);
        Demo reloaded = support.findById(a.getId());
        assertThat(reloaded.getName()).isEqualTo("a2");
        assertThat(reloaded.getVersion()).isEqualTo(2);
        reloaded.setAmount(BigDecimal.TEN);
        // reloaded carries version 2, matching the stored row, and its amount 10 is read back as
        // 10.00 further down.
        support.updateById(reloaded);
        Demo record = new Demo();
        record.setAmount(BigDecimal.ONE);
        // Writes amount 1 to each row whose orgCode is M2, which here is only c.
        dao.updateByMap(record, Map.of("orgCode", "M2"));
        assertThat(support.findByIds(List.of(a.getId()))).extracting(Demo::getAmount).containsExactly(new BigDecimal("10.00"));
        assertThat(support.findListByMap(Map.of("orgCode", "M2"))).extracting(Demo::getAmount).containsExactly(new BigDecimal("1.00"));
        // Only c has org_code M2, so exactly one row is updated.
        assertThat(support.batchUpdate(new String[] {"update t_fsc_demo set name = 'x' where org_code = 'M2'"})).containsExactly(1);

        dao.deleteById(a.getId());
        // Once a is deleted, b is the only M1 row left, so get(0) is b.
        Integer b = dao.findList(condition("M1")).get(0).getId();
        dao.deleteByIds(List.of(b));
        dao.deleteByMap(Map.of("orgCode", "M2"));
        assertThat(dao.findAll()).isEmpty();
    }

    @Test
    void pageableFormsReturnPagesAndSortFormsOrder(@Autowired MybatisCustomProperties properties) {
        // The amounts are saved out of order so that sorting has work to do; names n1 to n5 follow
        // the amounts.
        for (int amount : new int[] {5, 3, 1, 4, 2}) {
            dao.save(Demo.of("n" + amount, "M3", amount));
        }
        // Page 1 of size 2 in ascending amount skips 1 and 2 and returns 3 and 4, while the total
        // still counts all 5 rows.
        Page<Demo> page = dao.findList(condition("M3"), new Pageable(1, 2, true, Sort.by("amount")));
        assertThat(amounts(page)).containsExactly(3, 4);
        assertThat(page.getTotal()).isEqualTo(5);
        assertThat(page.getPageable().getPageNumber()).isEqualTo(1);
        assertThat(page.getSize()).isEqualTo(2);
        // Page 0 in descending amount gives 5 then 4.
        assertThat(amounts(dao.findListByMap(Map.of("orgCode", "M3"), new Pageable(0, 2, true, Sort.by(Sort.Direction.DESC, "amount")))))
                .containsExactly(5, 4);
        // Page 2 of size 2 starts at offset 4, so only the fifth row is left.
        Page<Demo> last = dao.findAll(new Pageable(2, 2));
        assertThat(last.getContent()).hasSize(1);
        assertThat(last.getTotal()).isEqualTo(5);
        assertThat(amounts(dao.findAll(Sort.by(Sort.Direction.DESC, "amount")))).containsExactly(5, 4, 3, 2, 1);
        // Names n1 to n5 sort in the same order as the amounts.
        assertThat(amounts(dao.findList(condition("M3"), Sort.by("name")))).containsExactly(1, 2, 3, 4, 5);
        assertThat(amounts(dao.findListByMap(Map.of("orgCode", "M3"), Sort.by(Sort.Direction.DESC, "name")))).startsWith(5, 4);
        // A sort property with extra SQL in it is expected to be refused with a TpcloudException
        // instead of being run.
        assertThatThrownBy(() -> dao.findAll(Sort.by("amount; drop table t_fsc_demo"))).hasRootCauseInstanceOf(TpcloudException.class);
        // Caps an unpaged findAll at 3 of the 5 rows; the finally block puts back 10000 so later
        // tests are not capped.
        properties.setMaxFetchSize(3);
        try {
            assertThat(dao.findAll()).hasSize(3);
        } finally {
            properties.setMaxFetchSize(10000);
        }
    }

    @Test
    void dialectsAndTheDriverChoice() {
        // The MySQL form is limit offset,count: offset 20, count 10.
        assertThat(new MySQLDialect().getLimitString("select * from t", 20, 10)).isEqualTo("select * from t limit 20,10");
        // Oracle nests the query twice: rownum <= 30 is offset plus count (20 + 10), and rownum_ >
        // 20 drops the first 20 rows.
        assertThat(new OracleDialect().getLimitString("select * from t", 20, 10)).isEqualTo(
                "select * from ( select row_.*, rownum rownum_ from ( select * from t ) row_ where rownum <= 30 ) where rownum_ > 20");
        assertThat(new OracleDialect().getCountString("select * from t")).isEqualTo("select count(1) from (select * from t) tmp_count");

        assertThat(dialectFor("oracle.jdbc.OracleDriver")).isInstanceOf(OracleDialect.class);
        // The MariaDB driver maps to the MySQL dialect, while an unsupported driver such as H2 is
        // refused with IllegalArgumentException.
        assertThat(dialectFor("org.mariadb.jdbc.Driver")).isInstanceOf(MySQLDialect.class);
        assertThatThrownBy(() -> dialectFor("org.h2.Driver")).isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Unsupport Database driver [org.h2.Driver]");
    }

    /**
     * Builds MybatisConfig outside Spring, sets its private dataSourceProperties field and reads
     * the interceptor's private dialect field by reflection, so it depends on those two field
     * names.
     */
    private static Dialect dialectFor(String driverClassName) {
        MybatisConfig config = new MybatisConfig();
        DataSourceProperties properties = new DataSourceProperties();
        properties.setDriverClassName(driverClassName);
        ReflectionTestUtils.setField(config, "dataSourceProperties", properties);
        MybatisPageableInterceptor interceptor = config.mybatisPageableInterceptor(null);
        return (Dialect) ReflectionTestUtils.getField(interceptor, "dialect");
    }
}
