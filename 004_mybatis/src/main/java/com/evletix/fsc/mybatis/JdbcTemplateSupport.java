package com.evletix.fsc.mybatis;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * 
 * <p>操作数据库Dao的支持</p>
 * 
 *
 */
public final class JdbcTemplateSupport implements JdbcTemplateDao {

	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Spring fills this when the instance is a bean. Otherwise the constructor or setter must
	 * supply it before any query or connection call.
	 */
	@Autowired
	private JdbcTemplate jdbcTemplate;
	
	public JdbcTemplateSupport(){
	}
	
	/**
	 * 
	 * <p>有参构造</p>
	 * @param jdbcTemplate
	 */
	public JdbcTemplateSupport(JdbcTemplate jdbcTemplate){
		this.jdbcTemplate = jdbcTemplate;
	}
	
	
	/**
	 * 
	 * <p>获取数据库连接，获取失败时返回null</p>
	 *
	 * @return Connection
	 */
	public Connection getConnnection() {
		// The connection comes straight from the DataSource, so the caller owns it and must close
		// it. Null means there is no DataSource or an SQLException was logged.
		DataSource dataSource = jdbcTemplate.getDataSource();
		if (dataSource != null) {
			try {
				return dataSource.getConnection();
			} catch (SQLException e) {
				logger.error(e.getLocalizedMessage(), e);
			}
		}
		return null;
	}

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
	 * 
	 * <p>同参数批量sql的操作</p>
	 * 
	 * @param sql
	 * @return int[]
	 */
	@Override
	public int[] batchUpdate(String[] sql) {
		return this.jdbcTemplate.batchUpdate(sql);
	}
	
	/**
	 * 
	 * <p>不同参数批量sql的操作</p>
	 *
	 * @param sql
	 * @param pss
	 * @return int[]
	 */
	@Override
	public int[] batchUpdate(String sql,
			BatchPreparedStatementSetter pss) {
		return this.jdbcTemplate.batchUpdate(sql, pss);
	}
	
	/**
	 * 多参数的查询
	 * 
	 * @param SQL
	 * @param parms
	 * @return List<Map<java.lang.String,java.lang.Object>>
	 */
	@Override
	public List<Map<String, Object>> findBySQLWithParams(String SQL, Object[] parms) {
		// Each row comes back as a map from column name to value.
		return jdbcTemplate.queryForList(SQL, parms);
	}
	
	/**
	 * 
	 * <p>多参数的查询</p>
	 *
	 * @param SQL
	 * @param rowMapper
	 * @param parms
	 * @return List
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public List findBySQLWithParams(String SQL, RowMapper rowMapper, Object[] parms) {
		return jdbcTemplate.query(SQL, rowMapper, parms);
	}
	
	/**
	 * 多参数唯一查询
	 * 
	 * @param SQL
	 * @param parms
	 * @param calssT
	 * @return Object
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object findUnique(String SQL, Object[] parms, Class<?> calssT) {
		// Map goes to queryForMap because queryForObject with a class expects a single column.
		// Both calls throw unless the query returns exactly one row.
		if (calssT == Map.class ) {
			return jdbcTemplate.queryForMap(SQL, parms);
		} else {
			return jdbcTemplate.queryForObject(SQL, calssT, parms);
		}
	}
	
	/**
	 * 唯一查询需要我们制定唯一的sql语句并且写rowMapper
	 * 
	 * @param sql
	 * @param rowMapper
	 * @param parms
	 * @return Object
	 */
	@Override
	public Object findUnique(String sql, RowMapper rowMapper,Object[] parms) {
		return jdbcTemplate.queryForObject(sql, rowMapper, parms);
	}
}
