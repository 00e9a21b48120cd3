/*
 * Appends " limit 10 offset 20" for limit 10 and offset 20, giving rows 21-30.
 */
package com.evletix.fsc.mybatis.dialect;

public class PostgreSQLDialect implements Dialect {

	@Override
	public String getLimitString(String sql, long offset, int limit) {
		return sql + " limit " + limit + " offset " + offset;
	}
}
