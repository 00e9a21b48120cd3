/*
 * Appends " limit offset,limit", so offset 20 with limit 10 gives " limit 20,10", which is rows
 * 21-30.
 */
package com.evletix.fsc.mybatis.dialect;

public class MySQLDialect implements Dialect {

	@Override
	public String getLimitString(String sql, long offset, int limit) {
		return sql + " limit " + offset + "," + limit;
	}
}
