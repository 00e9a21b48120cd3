/*
 * Base for MyBatis plugins that wrap only the Executor. Subclasses supply intercept and the
 * @Intercepts signatures, and read the tracer, settings and helper injected through the setters.
 * Those three fields stay null until their setters are called.
 */
package com.evletix.fsc.mybatis.plugin;

import brave.Tracer;

import com.evletix.fsc.mybatis.base.MybatisInterceptorHelper;
import com.evletix.fsc.mybatis.config.MybatisCustomProperties;

import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executor拦截器基类，只包装Executor
 */
public abstract class BaseMybatisInterceptor implements Interceptor {

	/**
	 * Named after the runtime subclass, so log lines show the concrete interceptor.
	 */
	protected final Logger LOG = LoggerFactory.getLogger(this.getClass());

	/** Executor.update/query参数中MappedStatement的位置 */
	protected static final int MAPPED_STATEMENT_INDEX = 0;

	/** Executor.update/query参数中参数对象的位置 */
	protected static final int PARAMETER_INDEX = 1;

	/** Executor.query参数中RowBounds的位置 */
	protected static final int ROWBOUNDS_INDEX = 2;

	protected Tracer tracer;

	protected MybatisCustomProperties properties;

	protected MybatisInterceptorHelper mybatisInterceptorHelper;

	@Override
	public Object plugin(Object target) {
		// Plugin.wrap proxies only the methods listed in the subclass's @Intercepts and fails if
		// that annotation is absent; other targets, such as a StatementHandler, pass through
		// unwrapped.
		if (target instanceof Executor) {
			return Plugin.wrap(target, this);
		}
		return target;
	}

	/**
	 * Properties from the MyBatis configuration are ignored.
	 */
	@Override
	public void setProperties(Properties properties) {

	}

	public void setTracer(Tracer tracer) {
		this.tracer = tracer;
	}

	public void setMybatisCustomProperties(MybatisCustomProperties properties) {
		this.properties = properties;
	}

	public void setMybatisInterceptorHelper(MybatisInterceptorHelper mybatisInterceptorHelper) {
		this.mybatisInterceptorHelper = mybatisInterceptorHelper;
	}
}
