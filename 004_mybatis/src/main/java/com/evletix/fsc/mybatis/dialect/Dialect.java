package com.evletix.fsc.mybatis.dialect;

/**
 * <p>数据库方言，生成分页及计数sql</p>
 */
public interface Dialect {

	/**
	 * 分页sql
	 *
	 * @param sql 原sql
	 * @param offset 起始记录偏移量
	 * @param limit 每页记录数
	 * @return 分页sql
	 */
	String getLimitString(String sql, long offset, int limit);

	/**
	 * 计数sql
	 */
	default String getCountString(String sql) {
		return "select count(1) from (" + sql + ") tmp_count";
	}
}
