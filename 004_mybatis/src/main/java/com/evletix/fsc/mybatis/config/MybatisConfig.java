/*
 * Wires the MyBatis layer into Spring. It scans mapper interfaces under the package given by
 * mybatis.basePackage, which defaults to com.evletix.**.dao, and builds the paging and operate
 * interceptors, a DataSource transaction manager and two Redis-plus-JDBC utility beans. It runs
 * after MybatisCustomConfig, Redis and MyBatis auto-configuration, so the injected DataSource,
 * JdbcTemplate, jsonRedisTemplate and MybatisCustomProperties already exist. Both interceptors
 * share one MybatisInterceptorHelper bean and the same tracer and custom properties. After
 * injection, afterPropertiesSet pushes the Redis template and cache settings into static fields of
 * the cache classes.
 */
package com.evletix.fsc.mybatis.config;

import brave.Tracer;

import com.evletix.fsc.mybatis.base.MybatisInterceptorHelper;
import com.evletix.fsc.mybatis.cache.RedisCache;
import com.evletix.fsc.mybatis.cache.RedisLruCache;
import com.evletix.fsc.mybatis.dialect.MySQLDialect;
import com.evletix.fsc.mybatis.dialect.OracleDialect;
import com.evletix.fsc.mybatis.dialect.PostgreSQLDialect;
import com.evletix.fsc.mybatis.plugin.MybatisOperateInterceptor;
import com.evletix.fsc.mybatis.plugin.MybatisPageableInterceptor;
import com.evletix.fsc.mybatis.util.BizNoUtil;
import com.evletix.fsc.mybatis.util.DataPrivilegeUtil;

import javax.sql.DataSource;

import org.mybatis.spring.annotation.MapperScan;
import org.mybatis.spring.boot.autoconfigure.MybatisAutoConfiguration;
import org.mybatis.spring.boot.autoconfigure.MybatisProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.util.StringUtils;

/**
 * Mybatis框架配置项
 */
@Configuration
@EnableTransactionManagement
@EnableConfigurationProperties({ MybatisProperties.class })
@AutoConfigureAfter(value = {MybatisCustomConfig.class, RedisAutoConfiguration.class, MybatisAutoConfiguration.class})
@MapperScan("${mybatis.basePackage:com.evletix.**.dao}")
public class MybatisConfig implements InitializingBean {
	protected final Logger LOG = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private DataSource dataSource;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private DataSourceProperties dataSourceProperties;
	@Autowired
	private MybatisProperties mybatisProperties;
	@Autowired
	private MybatisCustomProperties mybatisCustomProperties;
	// This template is shared by the paging interceptor, both utility beans and, through a static
	// setter, RedisCache.
	@Autowired
	private RedisTemplate<String, Object> jsonRedisTemplate;
	@Autowired
	protected Tracer tracer;

	public MybatisConfig() {
		LOG.debug("Init MybatisConfig.");
	}

	// The helper is only created when no other MybatisInterceptorHelper bean is defined, so an
	// application can supply its own and both interceptors below will receive it.
	@Bean
	@ConditionalOnMissingBean
	public MybatisInterceptorHelper mybatisInterceptorHelper() {
		return new MybatisInterceptorHelper();
	}

	@Bean("mybatisPageableInterceptor")
	public MybatisPageableInterceptor mybatisPageableInterceptor(
			MybatisInterceptorHelper mybatisInterceptorHelper) {
		MybatisPageableInterceptor mybatisPageableInterceptor = new MybatisPageableInterceptor();
		mybatisPageableInterceptor.setMybatisInterceptorHelper(mybatisInterceptorHelper);
		mybatisPageableInterceptor.setJsonRedisTemplate(jsonRedisTemplate);
		mybatisPageableInterceptor.setMybatisCustomProperties(mybatisCustomProperties);
		mybatisPageableInterceptor.setTracer(tracer);

		// The driver class explicitly configured under spring.datasource is preferred; when it is
		// blank, Spring Boot derives one from the datasource settings such as the JDBC URL.
		String dBDriverClassName = dataSourceProperties.getDriverClassName();
		if (!StringUtils.hasText(dBDriverClassName)) {
			dBDriverClassName = dataSourceProperties.determineDriverClassName();
		}
		// The dialect is chosen by a case-sensitive substring match, checked in this order:
		// org.postgresql.Driver contains postgre and gets PostgreSQLDialect,
		// oracle.jdbc.OracleDriver gets OracleDialect, and com.mysql.cj.jdbc.Driver or
		// org.mariadb.jdbc.Driver gets MySQLDialect.
		if (dBDriverClassName.contains("postgre")){
			mybatisPageableInterceptor.setDialect(new PostgreSQLDialect());
		}else if (dBDriverClassName.contains("oracle")){
			mybatisPageableInterceptor.setDialect(new OracleDialect());
		}else if (dBDriverClassName.contains("mysql") || dBDriverClassName.contains("mariadb")){
			mybatisPageableInterceptor.setDialect(new MySQLDialect());
		}else{
			LOG.error("Unsupport Database driver  [" + dBDriverClassName+"]");
			throw new IllegalArgumentException("Unsupport Database driver " + "[" + dBDriverClassName + "]");
		}

		LOG.debug("Init mybatisPageableInterceptor. Current Database driver is [" + dBDriverClassName +"]");

		return mybatisPageableInterceptor;
	}

	/**
	 * 乐观锁插件
	 */
	@Bean("mybatisOptimisticLockInterceptor")
	public MybatisOperateInterceptor mybatisOptimisticLockInterceptor(
			MybatisInterceptorHelper mybatisInterceptorHelper) {
		MybatisOperateInterceptor mybatisOperateInterceptor = new MybatisOperateInterceptor();
		mybatisOperateInterceptor.setMybatisInterceptorHelper(mybatisInterceptorHelper);
		mybatisOperateInterceptor.setMybatisCustomProperties(mybatisCustomProperties);
		mybatisOperateInterceptor.setTracer(tracer);
		LOG.debug("Init mybatisOperateInterceptor.");

		return mybatisOperateInterceptor;
	}

	// The bean is registered under the name transactionManager, which @EnableTransactionManagement
	// uses for @Transactional methods; it binds transactions to the injected DataSource.
	@Bean("transactionManager")
	public PlatformTransactionManager transactionManager() {
		LOG.debug("Init MybatisConfig transactionManager: datasource type[{}]", dataSource.getClass().getName());
		return new DataSourceTransactionManager(dataSource);
	}

	@Bean
	public BizNoUtil bizNoUtil() {
		LOG.debug("Init MybatisConfig BizNoUtil.");
		return new BizNoUtil(jsonRedisTemplate, jdbcTemplate, 50);
	}

	// This bean is created when mybatis.custom.enableDataPrivilege is true or absent, matching
	// that property's default, and only if no DataPrivilegeUtil bean is already defined.
	@Bean("dataPrivilegeUtil")
	@ConditionalOnProperty(value="mybatis.custom.enableDataPrivilege",havingValue = "true",matchIfMissing = true)
	@ConditionalOnMissingBean(DataPrivilegeUtil.class)
	public DataPrivilegeUtil dataPrivilegeUtil() {
		LOG.debug("Init MybatisConfig DataPrivilegeUtil.");
		return new DataPrivilegeUtil(jdbcTemplate, jsonRedisTemplate);
	}

	// This runs after field injection, so the template and properties are set here. The values go
	// into static fields, so they apply process-wide and are read only once, at startup.
	@Override
	public void afterPropertiesSet() throws Exception {
		RedisCache.setRedisTemplate(this.jsonRedisTemplate);
		MybatisCustomProperties.Cache cache = mybatisCustomProperties.getCache();
		RedisLruCache.clearInterval = cache.getClearInterval();
		RedisLruCache.renewThreshold = cache.getRenewThreshold();
		RedisLruCache.maxSize = cache.getMaxSize();
		RedisLruCache.bound = cache.getBound();
	}
}
