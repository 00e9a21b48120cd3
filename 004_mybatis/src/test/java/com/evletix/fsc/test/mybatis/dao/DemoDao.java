/*
 * Adds two queries to the generic BaseDao operations for Demo: a lookup by name returning a list,
 * and a count returning Long.
 */
package com.evletix.fsc.test.mybatis.dao;

import com.evletix.fsc.mybatis.BaseDao;
import com.evletix.fsc.test.mybatis.Demo;

import java.io.Serializable;
import java.util.List;

public interface DemoDao extends BaseDao<Demo, Serializable> {

    List<Demo> findWithAlias(String name);

    Long countSequences();
}
