/*
 * Numbers rows with rownum and keeps offset < rownum_ <= offset + limit, so offset 20 with limit
 * 10 keeps rows 21-30.
 */
package com.evletix.fsc.mybatis.dialect;

public class OracleDialect implements Dialect {

	@Override
	public String getLimitString(String sql, long offset, int limit) {
		return "select * from ( select row_.*, rownum rownum_ from ( " + sql + " ) row_ where rownum <= "
				+ (offset + limit) + " ) where rownum_ > " + offset;
	}
}
