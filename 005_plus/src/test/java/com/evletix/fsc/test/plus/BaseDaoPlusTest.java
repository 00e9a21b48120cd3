/*
 * Integration tests that run against a Spring Boot context and a real database. One test walks the
 * BaseDaoPlus operations on t_fsc_plus through a fixed set of rows, checking counts, updates,
 * sorting, paging, single-row selection and deletion. The others bind the custom MyBatis-Plus
 * db-type setting, run a query from the mapper's XML, and compare paging by the framework DemoDao
 * with paging by the Plus DAO in one application. Each test starts with t_fsc_plus emptied, so
 * every expected count comes only from the rows that test saves.
 */
package com.evletix.fsc.test.plus;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.evletix.fsc.core.model.Page;
import com.evletix.fsc.core.model.Pageable;
import com.evletix.fsc.mybatis.plus.config.TpMybatisPlusProperties;
import com.evletix.fsc.test.mybatis.Demo;
import com.evletix.fsc.test.mybatis.dao.DemoDao;
import com.evletix.fsc.test.plus.dao.PlusDemoDao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.exceptions.TooManyResultsException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class BaseDaoPlusTest {

    @Autowired
    private PlusDemoDao dao;

    @Autowired
    private JdbcTemplate jdbc;

    @BeforeEach
    void clean() {
        // Runs before every test; without it, rows left by an earlier test would raise counts such
        // as the 4 expected for P2.
        jdbc.update("delete from t_fsc_plus");
    }

    /**
     * Probe entity with only orgCode set; its null name and amount add no condition, as
     * count(where("P2")) returning 4 shows.
     */
    private static PlusDemo where(String orgCode) {
        return PlusDemo.of(null, orgCode, null);
    }

    @Test
    void baseDaoPlusMethods() {
        PlusDemo a = PlusDemo.of("a", "P1", 1);
        dao.save(a);
        dao.saveList(List.of(PlusDemo.of("b", "P1", 2), PlusDemo.of("c", "P2", 3)));
        dao.saveInBatches(List.of(PlusDemo.of("d", "P2", 4), PlusDemo.of("e", "P2", 5), PlusDemo.of("f", "P2", 6)), 2);
        // A batch size of 1001 must be rejected with IllegalArgumentException.
        assertThatThrownBy(() -> dao.saveInBatches(List.of(a), 1001)).isInstanceOf(IllegalArgumentException.class);
        assertThat(dao.findById(a.getId()).getName()).isEqualTo("a");
        assertThat(dao.findByIds(List.of(a.getId()))).hasSize(1);
        // P2 holds c, d, e and f, so 4 rows. countByMap keys are column names such as org_code,
        // not property names.
        assertThat(dao.count(where("P2"))).isEqualTo(4L);
        assertThat(dao.countByMap(Map.of("org_code", "P1"))).isEqualTo(2L);

        // Null fields of the update entity are not written: a and b get the name a2 but keep org
        // code P1. The next update then gives c the amount 9.
        dao.update(PlusDemo.of("a2", null, null), where("P1"));
        dao.updateByMap(PlusDemo.of(null, null, 9), Map.of("name", "c"));
        assertThat(dao.findList(where("P1"))).extracting(PlusDemo::getName).containsExactly("a2", "a2");
        // After the update, the P2 amounts are 9, 4, 5 and 6, so descending order gives 9, 6, 5,
        // 4.
        assertThat(dao.findList(where("P2"), Sort.by(Sort.Direction.DESC, "amount"))).extracting(PlusDemo::getAmount).containsExactly(9, 6, 5, 4);
        // A sort property that carries extra SQL text must be refused with
        // IllegalArgumentException.
        assertThatThrownBy(() -> dao.findList(where("P2"), Sort.by("amount;delete from t_fsc_plus"))).isInstanceOf(IllegalArgumentException.class);

        // Page numbers start at 0. Page 1 of size 3 over the ascending amounts 4, 5, 6, 9 holds
        // only 9, while the total still counts all 4 rows.
        Page<PlusDemo> page = dao.findList(where("P2"), new Pageable(1, 3, true, Sort.by("amount")));
        assertThat(page.getContent()).extracting(PlusDemo::getAmount).containsExactly(9);
        assertThat(page.getTotal()).isEqualTo(4);
        assertThat(page.getPageable().getPageNumber()).isEqualTo(1);
        assertThat(page.getSize()).isEqualTo(3);
        assertThat(dao.findListByMap(Map.of("org_code", "P2"))).hasSize(4);
        assertThat(dao.findListByMap(Map.of("org_code", "P2"), Sort.by("amount"))).extracting(PlusDemo::getAmount).startsWith(4, 5);
        assertThat(dao.findListByMap(Map.of("org_code", "P2"), new Pageable(0, 2, true, Sort.by("amount"))).getContent())
                .extracting(PlusDemo::getAmount).containsExactly(4, 5);

        // Four P2 rows make a plain selectOne fail. Passing false returns the first row instead,
        // which is amount 4 under ascending order.
        assertThatThrownBy(() -> dao.selectOne(Wrappers.<PlusDemo>query().eq("org_code", "P2"))).isInstanceOf(TooManyResultsException.class);
        assertThat(dao.selectOne(Wrappers.<PlusDemo>query().eq("org_code", "P2").orderByAsc("amount"), false).getAmount()).isEqualTo(4);
        dao.deleteByIds(List.of(a.getId()));
        assertThat(dao.findById(a.getId())).isNull();
    }

    @Test
    void customSettingsBindTheDatabaseType() {
        // Binds a map of settings without any context: db-type fills the dbType field, and the
        // text POSTGRE_SQL becomes the enum constant.
        MapConfigurationPropertySource settings = new MapConfigurationPropertySource(Map.of("mybatis-plus.custom.db-type", "POSTGRE_SQL"));
        assertThat(new Binder(settings).bind("mybatis-plus.custom", TpMybatisPlusProperties.class).get().dbType).isEqualTo(DbType.POSTGRE_SQL);
    }

    @Test
    void tableInfoHandlerFragmentsServeTheMappersOwnXml() {
        // z is in P4, so only x and y match; containsExactly also fixes their order.
        dao.saveList(List.of(PlusDemo.of("x", "P3", 1), PlusDemo.of("y", "P3", 2), PlusDemo.of("z", "P4", 3)));
        assertThat(dao.findByEntity(where("P3"))).extracting(PlusDemo::getName, PlusDemo::getOrgCode)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("x", "P3"), org.assertj.core.groups.Tuple.tuple("y", "P3"));
    }

    @Test
    void bothDaoKindsPageOnceInOneApplication(@Autowired DemoDao demoDao) {
        // The before-each step empties only t_fsc_plus, so leftover MP rows in t_fsc_demo are
        // removed here.
        jdbc.update("delete from t_fsc_demo where org_code = 'MP'");
        for (int i = 1; i <= 5; i++) {
            demoDao.save(Demo.of("n" + i, "MP", i));
            dao.save(PlusDemo.of("n" + i, "MP", i));
        }
        // The second page of size 2 over the ascending amounts 1 to 5 is 3, 4 for both DAOs. The
        // framework DAO filters by the property name orgCode, the Plus DAO by the column org_code.
        Pageable pageable = new Pageable(1, 2, true, Sort.by("amount"));
        Page<Demo> framework = demoDao.findListByMap(Map.of("orgCode", "MP"), pageable);
        Page<PlusDemo> plus = dao.findListByMap(Map.of("org_code", "MP"), pageable);
        assertThat(framework.getContent()).extracting(demo -> demo.getAmount().intValue()).containsExactly(3, 4);
        assertThat(plus.getContent()).extracting(PlusDemo::getAmount).containsExactly(3, 4);
        // Matching pages and a total of 5 from both DAOs show that the two paging paths work side
        // by side in one application.
        assertThat(framework.getTotal()).isEqualTo(plus.getTotal()).isEqualTo(5);
    }
}
