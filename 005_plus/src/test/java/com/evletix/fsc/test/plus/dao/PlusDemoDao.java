/*
 * Inherits the generic BaseDaoPlus operations for PlusDemo and adds one query that takes an entity
 * probe.
 */
package com.evletix.fsc.test.plus.dao;

import com.evletix.fsc.mybatis.plus.BaseDaoPlus;
import com.evletix.fsc.test.plus.PlusDemo;

import java.util.List;

public interface PlusDemoDao extends BaseDaoPlus<PlusDemo> {

    List<PlusDemo> findByEntity(PlusDemo entity);
}
