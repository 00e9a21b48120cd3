package com.evletix.fsc.mybatis;

import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;

/**
 * <p>jdbcTemplate的模板方法接口</p>
 * 
 *
 */
public interface JdbcTemplateDao {
	
	/**
	 * 
	 * <p>批量执行多条sql</p>
	 *
	 * @param sql
	 * @return
	 */
	public int[] batchUpdate(String[] sql);
	
	/**
	 * 
	 * <p>以不同参数批量执行同一条sql</p>
	 *
	 * @param sql
	 * @param pss
	 * @return
	 */
	public int[] batchUpdate(String sql, BatchPreparedStatementSetter pss);
	
	
	/**
	 * 
	 * <p>多参数的查询</p>
	 *
	 * @param SQL
	 * @param parms
	 * @return List 查询到的数据,可能为多条
	 */
	public List findBySQLWithParams(String SQL, Object[] parms);

	/**
	 * <p>多参数的查询</p>
	 *
	 * @param sql
	 * @param rowMapper
	 * @param parms
	 * @return List 查询到的数据,可能为多条
	 */
	public List findBySQLWithParams(String sql, RowMapper rowMapper, Object[] parms);
	
	/**
	 * 
	 * <p>多参唯一查询</p>
	 *
	 * @param SQL
	 * @param parms
	 * @param calssT
	 * @return Object 查询到的Object
	 */
	public Object findUnique(String SQL, Object[] parms, Class<?> calssT);
	
	/**
	 * 
	 * <p>唯一查询需要我们制定唯一的sql语句并且写rowMapper</p>
	 *
	 * @param sql
	 * @param rowMapper
	 * @param parms
	 * @return Object 查询到的Object
	 */
	public Object findUnique(String sql, RowMapper rowMapper,Object[] parms);

}
