/*
 * Combines the MyBatis mapper-backed CRUD base with Spring JdbcTemplate batch execution, so one
 * DAO subclass exposes both. The JdbcTemplate is injected through the setter and must be set
 * before either batchUpdate is called; both batch methods simply forward to it and return its
 * per-statement update counts.
 */
package com.evletix.fsc.mybatis;

import java.io.Serializable;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <p>mybatis的dao基类，融合jdbcTemplate</p>
 * 
 *
 * @param <T>
 * @param <M>
 */  
public abstract class BaseCombinaDaoSupport<T, M extends BaseDao<T,Serializable>> extends BaseIbatisDaoSupport<T,Serializable,M> implements JdbcTemplateDao  {

	// 提供jdbcTemplate模板操作DB
	private JdbcTemplate jdbcTemplate;

	/**
	 *
	 * @return the jdbcTemplate
	 */
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/**
	 * @param jdbcTemplate
	 *            the jdbcTemplate to set
	 */
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * Runs each string as its own statement in one JDBC batch; the returned array holds one update
	 * count per entry, in input order.
	 */
	@Override
	public int[] batchUpdate(String[] sql) {
		return this.jdbcTemplate.batchUpdate(sql);
	}

	@Override
	public int[] batchUpdate(String sql,
			BatchPreparedStatementSetter pss) {
		return this.jdbcTemplate.batchUpdate(sql, pss);
	}

}
