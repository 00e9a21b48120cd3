/*
 * Mapper contract that lists Demo rows by org code and offers a touch call for one org code
 * returning an int.
 */
package com.evletix.fsc.test.mybatis.dao;

import com.evletix.fsc.test.mybatis.Demo;

import java.util.List;

/**
 * 使用Redis二级缓存的mapper
 */
public interface DemoCacheDao {

    List<Demo> findByOrgCode(String orgCode);

    int touch(String orgCode);
}
