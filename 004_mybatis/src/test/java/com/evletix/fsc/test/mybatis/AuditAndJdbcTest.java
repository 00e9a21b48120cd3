/*
 * Integration tests that write rows to t_fsc_demo through DemoDao and check the fields the
 * persistence layer fills on save and update. They cover audit users and dates, a version that
 * starts at 1, the fallback user when no request is bound, and failures on stale or missing rows.
 * A second test changes MybatisCustomProperties at runtime to see how a preset createBy and the
 * audited field name are handled. A third test drives JdbcTemplateSupport directly for batches,
 * list and single-row queries, and connection access. Rows with A-prefixed org codes belong to
 * this class and are deleted before each test.
 */
package com.evletix.fsc.test.mybatis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evletix.fsc.core.exception.TpcloudException;
import com.evletix.fsc.mybatis.JdbcTemplateSupport;
import com.evletix.fsc.mybatis.config.MybatisCustomProperties;
import com.evletix.fsc.test.mybatis.dao.DemoDao;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.request.RequestContextHolder;

@SpringBootTest
class AuditAndJdbcTest {

    @Autowired
    private DemoDao dao;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void clean() {
        // Only the A-prefixed org codes written here are removed, so rows of other test classes in
        // the shared table stay and each test here starts with none of its own.
        jdbcTemplate.update("delete from t_fsc_demo where org_code like 'A%'");
    }

    @AfterEach
    void unbind() {
        // asUser binds a request to the current thread; without this reset that user would still
        // be bound when the next test runs on the thread.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void insertsAndUpdatesGetAuditFieldsAndVersion() {
        // The session user auditor1 is what the loop below expects in both createBy and
        // lastModifiedBy.
        MybatisTestSupport.asUser("auditor1", "/any");
        Demo one = Demo.of("one", "A1", 1);
        dao.save(one);
        // The batch insert path is checked too: its row must get the same audit values as a single
        // save.
        dao.saveList(List.of(Demo.of("two", "A1", 2)));
        Demo inherited = new Demo() { };  // the audit fields are its superclass's
        inherited.setName("three");
        inherited.setOrgCode("A1");
        dao.save(inherited);
        // All three rows (save, saveList and the anonymous subclass) must come back with version
        // 1, auditor1 in both user fields and both dates set.
        for (Demo saved : dao.findListByMap(Map.of("orgCode", "A1"))) {
            assertThat(saved.getVersion()).isEqualTo(1);
            assertThat(saved.getCreateBy()).isEqualTo("auditor1");
            assertThat(saved.getLastModifiedBy()).isEqualTo("auditor1");
            assertThat(saved.getCreateDate()).isNotNull();
            assertThat(saved.getLastModifiedDate()).isNotNull();
        }
        // With no request bound, the update below has no session user, and the test expects AUTO
        // to be written into lastModifiedBy instead.
        RequestContextHolder.resetRequestAttributes();
        Demo loaded = dao.findById(one.getId());
        // Clearing the field proves that the AUTO value read back was written by this update and
        // not kept from the insert.
        loaded.setLastModifiedBy(null);
        dao.updateById(loaded);
        assertThat(dao.findById(one.getId()).getLastModifiedBy()).isEqualTo("AUTO");

        // version 1 is gone now: a stale update and an update of no row both fail
        assertThatThrownBy(() -> dao.updateById(loaded)).hasRootCauseInstanceOf(TpcloudException.class)
                .rootCause().extracting("resCode").isEqualTo("0014");
        // The test assumes no row has id -1, so this update matches nothing.
        loaded.setId(-1);
        assertThatThrownBy(() -> dao.update(loaded, loaded)).hasRootCauseInstanceOf(TpcloudException.class);
    }

    @Test
    void overrideSwitchAndFieldNamesComeFromTheSettings(@Autowired MybatisCustomProperties properties) {
        MybatisTestSupport.asUser("auditor2", "/any");
        Demo given = Demo.of("given", "A2", 1);
        given.setCreateBy("someone");
        // With override off, a createBy set by the caller must survive the insert.
        dao.save(given);
        assertThat(dao.findById(given.getId()).getCreateBy()).isEqualTo("someone");
        properties.setOverrideDefaultName(true);
        // With override on and the createBy field name pointed at name, the session user auditor2
        // is expected in name rather than the given value.
        properties.setCreateByFieldName("name");
        try {
            Demo overridden = Demo.of("given", "A2", 1);
            dao.save(overridden);
            assertThat(dao.findById(overridden.getId()).getName()).isEqualTo("auditor2");
        } finally {
            properties.setOverrideDefaultName(false);
            properties.setCreateByFieldName("createBy");
        }
    }

    @Test
    void jdbcTemplateSupportQueriesAndBatches() throws Exception {
        // Built over the injected template, so it uses the same data source as the DAO.
        JdbcTemplateSupport support = new JdbcTemplateSupport(jdbcTemplate);
        // Each plain insert reports one affected row, which gives [1, 1].
        assertThat(support.batchUpdate(new String[] {"insert into t_fsc_demo (name, org_code) values ('j1', 'A3')",
                "insert into t_fsc_demo (name, org_code) values ('j2', 'A3')"})).containsExactly(1, 1);
        // The setter runs for i = 0 and 1, so j1 gets amount 7 and j2 gets amount 8.
        support.batchUpdate("update t_fsc_demo set amount = ? where name = ?", new org.springframework.jdbc.core.BatchPreparedStatementSetter() {
            public void setValues(java.sql.PreparedStatement ps, int i) throws java.sql.SQLException {
                ps.setInt(1, i + 7);
                ps.setString(2, "j" + (i + 1));
            }

            public int getBatchSize() {
                return 2;
            }
        });
        String sql = "select name from t_fsc_demo where org_code = ? order by name";
        // Without a row mapper each row comes back as a column-name map; ordering by name gives j1
        // before j2.
        assertThat(support.findBySQLWithParams(sql, new Object[] {"A3"})).containsExactly(Map.of("name", "j1"), Map.of("name", "j2"));
        assertThat(support.findBySQLWithParams(sql, (rs, i) -> rs.getString(1), new Object[] {"A3"})).containsExactly("j1", "j2");
        String one = "select name, amount from t_fsc_demo where name = ?";
        // Map equality uses BigDecimal.equals, which compares scale, so the expected 8.00 means
        // amount is read back with two decimal places.
        assertThat(support.findUnique(one, new Object[] {"j2"}, Map.class)).isEqualTo(Map.of("name", "j2", "amount", new java.math.BigDecimal("8.00")));
        assertThat(support.findUnique("select count(*) from t_fsc_demo where org_code = ?", new Object[] {"A3"}, Long.class)).isEqualTo(2L);
        // j1 got amount 7 in the batch above, so the mapper yields "j1" + 7 = "j17".
        assertThat(support.findUnique(one, (rs, i) -> rs.getString("name") + rs.getInt("amount"), new Object[] {"j1"})).isEqualTo("j17");
        // try-with-resources closes the connection the support hands out.
        try (Connection connection = support.getConnnection()) {
            assertThat(connection.isValid(1)).isTrue();
        }
    }
}
