package com.evletix.fsc.mybatis.plus;

/**
 * TpPlusDao 标记接口
 *
 */
public interface TpPlusDao {
}
