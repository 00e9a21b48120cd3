/*
 * A MyBatis executor plugin that wraps every insert, update and delete in a tracing span and, when
 * auditing is enabled, fills audit fields on the parameter objects before the statement runs. The
 * intercept method reads the mapped statement, opens the span, and routes by SQL command type.
 * Inserts and updates go through the reset*Parameter methods, which call initParamField to set
 * each configured field by reflection. An update that affects zero rows is turned into an
 * exception.
 */
package com.evletix.fsc.mybatis.plugin;

import brave.Span;

import com.evletix.fsc.core.exception.TpcloudException;
import com.evletix.fsc.core.util.SessionUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.springframework.core.Ordered;

/**
 * MyBatis sends inserts, updates and deletes all through Executor.update(MappedStatement, Object),
 * so this one signature sees every write statement.
 */
@Intercepts({
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class})
})
public class MybatisOperateInterceptor extends BaseMybatisInterceptor implements Ordered {

	// Spring ordering value, returned by getOrder; a lower value means higher precedence.
	public static final int ORDER = 20000;

    @Override
    public Object intercept(Invocation inv) throws Throwable {
        Object[] queryArgs = inv.getArgs();
        MappedStatement ms = (MappedStatement) queryArgs[MAPPED_STATEMENT_INDEX];
        String id = ms.getId();
		// The greedy pattern removes everything up to the last "dao.", so
		// "com.x.dao.UserMapper.insert" gives the span the name "UserMapper.insert".
		Span span = tracer.nextSpan().name(id.replaceFirst(".*dao\\.", ""));
        LOG.debug("SQL type:{}, id: {}", ms.getSqlCommandType(), id);
        span.remoteServiceName("Mybatis");
        span.kind(Span.Kind.CLIENT);
        span.tag("daoMethod", id);
        span.start();
        Object result = null;
        try {
            // DELETE and any other command type go through unchanged; only UPDATE and INSERT get
            // audit filling.
            switch (ms.getSqlCommandType()) {
                case UPDATE : result = doUpdateSQL(inv, queryArgs); break;
                case INSERT : result = doInsertSQL(inv, queryArgs); break;
                default: result = inv.proceed(); break;
            }
            LOG.debug("SQL Affected Size: {}", result);
        } finally {
            span.finish();
        }
        return result;
    }

    // When auditing is on, the filled parameter is written back into the argument array and the
    // target method is invoked reflectively with it.
    private Object doInsertSQL(Invocation inv, Object[] queryArgs) throws Throwable {
        if(properties.isEnableMybatisAuditing()) {
            queryArgs[PARAMETER_INDEX] = resetInsertParameter(queryArgs[PARAMETER_INDEX]);
            return inv.getMethod().invoke(inv.getTarget(), queryArgs);
        }else{
            return inv.proceed();
        }
    }

    private Object doUpdateSQL(Invocation inv, Object[] queryArgs) throws Throwable {
        Object result = null;
        if(properties.isEnableMybatisAuditing()) {
            queryArgs[PARAMETER_INDEX] = resetUpdateParameter(queryArgs[PARAMETER_INDEX]);
            result = inv.getMethod().invoke(inv.getTarget(), queryArgs);
        }else {
            result = inv.proceed();
        }
        // Only an Integer row count is checked; a count of 0 raises error code "0014", so an
        // update whose version or key matches no row fails the caller instead of passing silently.
        if(result instanceof Integer) {
            if(((Integer) result) == 0) {
                throw new TpcloudException("Data update failure, because of version conflict or no such data.", "0014");
            }else {
                LOG.debug("Data update finish. Affected size : " + result);
            }
        }
        return result;
    }

    // FieldUtils.getField with forceAccess true searches the class and its superclasses, including
    // non-public fields. The value is written only if the field is currently null or override is
    // true. All exceptions are logged and swallowed, so a bean without an audit field still runs
    // its SQL.
    private void initParamField(Object param, Class<?> clazz, String fieldName, Object value, boolean override) {
        try {
            Field paramField  = FieldUtils.getField(clazz, fieldName, true);
            if(paramField == null) {
                throw new NoSuchFieldException(fieldName);
            }
            paramField.setAccessible(true);
            if(paramField.get(param) == null || override) {
                paramField.set(param, value);
            }
        }catch (Exception e) {
            if(e instanceof NoSuchFieldException) {
                if(properties.isWarnWhenNoSuchField()) {
                    LOG.warn("Can not init default value. Becouse of: No field({}) in Bean({}).", fieldName, param.getClass().getName());
                }
            }else {
                LOG.error("Init field({}) of Bean({}) fail. Becouse of: {}", fieldName, param.getClass().getName(), e.getLocalizedMessage());
            }
        }
    }

    // A null parameter is returned as is. One Date is shared, so create and last-modified times
    // are equal. The user comes from the session, or from the configured default auditor when
    // blank. A ParamMap is handled only when its "collection" entry is a List. Each element gets
    // version 1 plus the four audit fields, and the list is replaced by a new one. Any other
    // ParamMap is left untouched. A plain bean gets the same five fields.
    private Object resetInsertParameter(Object params) {
        if(params == null ) {
            return params;
        }
        Date currentDate = new Date();
        String currentUser = SessionUtil.getUserCodeFromSession();
        // 如果session里没有用户信息则填充默认信息
        if(StringUtils.isBlank(currentUser)) {
            currentUser = properties.getDefaultAuditorCode();
        }
        if(params instanceof MapperMethod.ParamMap) {
            if(((MapperMethod.ParamMap) params).containsKey("collection")) {
                Object collection = ((MapperMethod.ParamMap) params).get("collection");
                if(collection != null && collection instanceof List) {
                    List<Object> newParam = new ArrayList<Object>();
                    for (Object po : (List<?>) collection) {
                        Class<?> clazz = po.getClass();
						initParamField(po, clazz, properties.getVersionFieldName(), 1, properties.isOverrideDefaultName());
						initParamField(po, clazz, properties.getCreateDateFieldName(), currentDate, properties.isOverrideDefaultTime());
						initParamField(po, clazz, properties.getCreateByFieldName(), currentUser, properties.isOverrideDefaultName());
						initParamField(po, clazz, properties.getLastModifiedDateFieldName(), currentDate, properties.isOverrideDefaultTime());
						initParamField(po, clazz, properties.getLastModifiedByFieldName(), currentUser, properties.isOverrideDefaultName());
                        newParam.add(po);
                    }
                    ((MapperMethod.ParamMap) params).put("collection", newParam);
                }
            }
        }else if(!(params instanceof MapperMethod.ParamMap)){
            Class<?> clazz = params.getClass();
			initParamField(params, clazz, properties.getVersionFieldName(), 1, properties.isOverrideDefaultName());
			initParamField(params, clazz, properties.getCreateDateFieldName(), currentDate, properties.isOverrideDefaultTime());
			initParamField(params, clazz, properties.getCreateByFieldName(), currentUser, properties.isOverrideDefaultName());
			initParamField(params, clazz, properties.getLastModifiedDateFieldName(), currentDate, properties.isOverrideDefaultTime());
			initParamField(params, clazz, properties.getLastModifiedByFieldName(), currentUser, properties.isOverrideDefaultName());
        }
        return params;
    }

    // Updates set only the last-modified date and user; version and creation fields are left
    // alone. In a ParamMap only the "record" entry is filled.
    private Object resetUpdateParameter(Object params) {
        if(params == null) {
            return params;
        }

        Date currentDate = new Date();
        String currentUser = SessionUtil.getUserCodeFromSession();
        // 如果session里没有用户信息则填充默认信息
        if(StringUtils.isBlank(currentUser)) {
            currentUser = properties.getDefaultAuditorCode();
        }
        if(params instanceof MapperMethod.ParamMap) {
            if (((MapperMethod.ParamMap) params).containsKey("record")){
                Object param = ((MapperMethod.ParamMap) params).get("record");
                Class<?> clazz = param.getClass();
                initParamField(param, clazz, properties.getLastModifiedDateFieldName(), currentDate, properties.isOverrideDefaultTime());
                initParamField(param, clazz, properties.getLastModifiedByFieldName(), currentUser, properties.isOverrideDefaultName());
                ((MapperMethod.ParamMap) params).put("record", param);
            }
        }else {
            Class<?> clazz = params.getClass();
            initParamField(params, clazz, properties.getLastModifiedDateFieldName(), currentDate, properties.isOverrideDefaultTime());
            initParamField(params, clazz, properties.getLastModifiedByFieldName(), currentUser, properties.isOverrideDefaultName());
        }
        return params;
    }

	// Only Executor instances are proxied; every other target is returned unwrapped.
	@Override
	public Object plugin(Object target) {
		if(Executor.class.isAssignableFrom(target.getClass())) {
		    return Plugin.wrap(target, this);
		}
		return target;
	}


    // The body is empty; the audit settings used above come from the inherited properties object,
    // not from this Properties argument.
    @Override
    public void setProperties(Properties properties) {

    }

	@Override
	public int getOrder() {
		return ORDER;
	}

}
