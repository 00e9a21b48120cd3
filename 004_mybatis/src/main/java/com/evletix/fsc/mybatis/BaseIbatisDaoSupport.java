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
		Type genType = getClass().getGenericSuperclass();
		Type [] params = ((ParameterizedType)genType).getActualTypeArguments(); 
		Class<M> entityClass = null;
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
		if(mapperDao == null){
			mapperDao = (M) this.getSqlSession().getMapper(getMapperClass());
		}
		return (M) this.mapperDao;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public T findById(Serializable paramPK) {
		return (T) this.getSqlSession().getMapper(getMapperClass()).findById(paramPK);
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public void save(T paramT) {
		this.getSqlSession().getMapper(getMapperClass()).save(paramT);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void saveList(List<T> paramList) {
		this.getSqlSession().getMapper(getMapperClass()).saveList(paramList);
	}


	@SuppressWarnings("unchecked")
	@Override
	public void update(T recordParamT, T conditionParamT) {
		this.getSqlSession().getMapper(getMapperClass()).update(recordParamT, conditionParamT);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void deleteById(Serializable paramPK) {
		this.getSqlSession().getMapper(getMapperClass()).deleteById(paramPK);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Long countByMap(Map<String, Object> paramMap) {
		return this.getSqlSession().getMapper(getMapperClass()).countByMap(paramMap);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> findAll() {
		return this.getSqlSession().getMapper(getMapperClass()).findAll();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<T> findAll(Sort paramSort) {
		return this.getSqlSession().getMapper(getMapperClass()).findAll(paramSort);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Page<T> findAll(Pageable pageParam) {
		return this.getSqlSession().getMapper(getMapperClass()).findAll(pageParam);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> findList(T paramT) {
		return this.getSqlSession().getMapper(getMapperClass()).findList(paramT);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<T> findList(T paramT, Sort paramSort) {
		return this.getSqlSession().getMapper(getMapperClass()).findList(paramT,paramSort);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Page<T> findList(T paramT, Pageable pageParam) {
		return this.getSqlSession().getMapper(getMapperClass()).findList(paramT,pageParam);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> findListByMap(Map<String, Object> paramMap) {
		return this.getSqlSession().getMapper(getMapperClass()).findListByMap(paramMap);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<T> findListByMap(Map<String, Object> paramMap,Sort paramSort) {
		return this.getSqlSession().getMapper(getMapperClass()).findListByMap(paramMap,paramSort);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Page<T> findListByMap(Map<String, Object> paramMap,Pageable pageParam) {
		return this.getSqlSession().getMapper(getMapperClass()).findListByMap(paramMap,pageParam);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void updateById(T paramT) {
		this.getSqlSession().getMapper(getMapperClass()).updateById(paramT);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Long count(T paramT) {
		return this.getSqlSession().getMapper(getMapperClass()).count(paramT);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void deleteByIds(List<Serializable> paramPKs) {
		this.getSqlSession().getMapper(getMapperClass()).deleteByIds(paramPKs);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void deleteByMap(Map<String, Object> paramMap) {
		this.getSqlSession().getMapper(getMapperClass()).deleteByMap(paramMap);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> findByIds(Collection<Serializable> paramPKs) {
		return this.getSqlSession().getMapper(getMapperClass()).findByIds(paramPKs);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void updateByMap(T recordParamT, Map<String, Object> conditionParamMap) {
		this.getSqlSession().getMapper(getMapperClass()).updateByMap(recordParamT, conditionParamMap);
	}

}
