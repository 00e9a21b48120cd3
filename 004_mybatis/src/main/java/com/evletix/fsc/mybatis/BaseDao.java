package com.evletix.fsc.mybatis;

import java.io.Serializable;

/**
 * <p>表的标准操作类</p>
 * 
 *
 *
 * @param <T>
 */  
public interface BaseDao<T, PK extends Serializable> extends com.evletix.fsc.core.dao.BaseDao<T,PK>{


}
