/*
 * Generic MyBatis DAO that carries out every BaseDao operation by asking the Spring-managed
 * SqlSession for a mapper of type M and forwarding the call unchanged. The mapper interface is
 * found by reflection: getMapperClass reads the last type argument of the subclass's direct
 * generic superclass, so a subclass must extend this class, or BaseCombinaDaoSupport, directly
 * with concrete type arguments. getMapper additionally caches that mapper in mapperDao for
 * subclasses, while the overridden CRUD methods look it up again on each call.
 */
package com.evletix.fsc.mybatis;

import com.evletix.fsc.core.model.Page;
import com.evletix.fsc.core.model.Pageable;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.springframework.data.domain.Sort;

/**
 * mybatis的dao基类
 * 
 *
 *
 * @param <T>
 * @param <PK>
 * @param <M>
 */
public class BaseIbatisDaoSupport<T, PK extends Serializable, M extends BaseDao<T,Serializable>> extends SqlSessionDaoSupport implements BaseDao<T,Serializable> {
	
	// 缓存的mapper实例，由getMapper()延迟获取
	protected M mapperDao;
	
	/**
	 * <p>获取mapper的Class，即泛型的第三个参数类，为了子类更好的使用</p>
	 *
	 * @return Class<M>
	 */
	@SuppressWarnings("unchecked")
	protected Class<M> getMapperClass() {
		// Only works when the runtime class's immediate superclass is parameterized, for example
		// UserDao extends BaseCombinaDaoSupport<User, UserMapper>; a raw or further-inherited
		// subclass makes this a plain Class and the cast below throws ClassCastException.
		Type genType = getClass().getGenericSuperclass();
		Type [] params = ((ParameterizedType)genType).getActualTypeArguments(); 
		Class<M> entityClass = null;
		// The mapper is taken from the last position, so it is found both here (T, PK, M → M) and
		// in BaseCombinaDaoSupport (T, M → M), even though the argument counts differ.
		if(params[params.length - 1] != null){
			entityClass = (Class<M>)params[params.length - 1];
		}
		return entityClass;
	}
	
	
	/**
	 * <p>获取dao管理类，直接可以获得与泛型相同的类</p>
	 *
	 * @return M
	 */
	protected M getMapper(){
		// The first call resolves the mapper and stores it; later calls from the same DAO instance
		// reuse it without touching the SqlSession again.
		if(mapperDao == null){
			mapperDao = this.getSqlSession().getMapper(getMapperClass());
		}
		return this.mapperDao;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public T findById(Serializable id) {
		// Each CRUD method below fetches the mapper from the session afresh instead of using
		// mapperDao, and returns whatever the mapper returns, null included, without translation.
		return this.getSqlSession().getMapper(getMapperClass()).findById(id);
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public void save(T record) {
		this.getSqlSession().getMapper(getMapperClass()).save(record);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void saveList(List<T> records) {
		this.getSqlSession().getMapper(getMapperClass()).saveList(records);
	}


	@SuppressWarnings("unchecked")
	@Override
	public void update(T record, T condition) {
		// record carries the new column values and condition the matching criteria; how they map
		// to SQL is decided entirely by the mapper's statement.
		this.getSqlSession().getMapper(getMapperClass()).update(record, condition);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void deleteById(Serializable id) {
		this.getSqlSession().getMapper(getMapperClass()).deleteById(id);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Long countByMap(Map<String, Object> condition) {
		return this.getSqlSession().getMapper(getMapperClass()).countByMap(condition);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> findAll() {
		return this.getSqlSession().getMapper(getMapperClass()).findAll();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<T> findAll(Sort sort) {
		return this.getSqlSession().getMapper(getMapperClass()).findAll(sort);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Page<T> findAll(Pageable pageable) {
		// Paging is delegated wholesale to the mapper, so the Page content and totals depend on
		// the mapper statement handling the Pageable argument.
		return this.getSqlSession().getMapper(getMapperClass()).findAll(pageable);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> findList(T condition) {
		return this.getSqlSession().getMapper(getMapperClass()).findList(condition);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<T> findList(T condition, Sort sort) {
		return this.getSqlSession().getMapper(getMapperClass()).findList(condition,sort);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Page<T> findList(T condition, Pageable pageable) {
		return this.getSqlSession().getMapper(getMapperClass()).findList(condition,pageable);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> findListByMap(Map<String, Object> condition) {
		return this.getSqlSession().getMapper(getMapperClass()).findListByMap(condition);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<T> findListByMap(Map<String, Object> condition,Sort sort) {
		return this.getSqlSession().getMapper(getMapperClass()).findListByMap(condition,sort);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Page<T> findListByMap(Map<String, Object> condition,Pageable pageable) {
		return this.getSqlSession().getMapper(getMapperClass()).findListByMap(condition,pageable);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void updateById(T record) {
		this.getSqlSession().getMapper(getMapperClass()).updateById(record);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Long count(T condition) {
		return this.getSqlSession().getMapper(getMapperClass()).count(condition);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void deleteByIds(List<Serializable> ids) {
		this.getSqlSession().getMapper(getMapperClass()).deleteByIds(ids);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void deleteByMap(Map<String, Object> condition) {
		this.getSqlSession().getMapper(getMapperClass()).deleteByMap(condition);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> findByIds(Collection<Serializable> ids) {
		return this.getSqlSession().getMapper(getMapperClass()).findByIds(ids);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void updateByMap(T record, Map<String, Object> condition) {
		this.getSqlSession().getMapper(getMapperClass()).updateByMap(record, condition);
	}

}
