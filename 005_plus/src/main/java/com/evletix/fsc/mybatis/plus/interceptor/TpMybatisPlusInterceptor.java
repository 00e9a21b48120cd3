/*
 * Runs the MyBatis-Plus inner interceptors only for statements of mappers that extend TpPlusDao.
 * Any other statement runs without those inner interceptors. intercept finds the call's
 * MappedStatement, asks the helper whether its mapper is a TpPlusDao subtype, and then either
 * proceeds directly or hands over to MybatisPlusInterceptor.
 */
package com.evletix.fsc.mybatis.plus.interceptor;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.evletix.fsc.mybatis.base.MybatisInterceptorHelper;
import com.evletix.fsc.mybatis.plus.TpPlusDao;

import java.sql.Connection;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * 仅对TpPlusDao(BaseDaoPlus)的语句执行MyBatis-Plus的内部拦截器，其他mapper的语句交给框架自身的拦截器处理
 */
@Intercepts({
        @Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}),
        @Signature(type = StatementHandler.class, method = "getBoundSql", args = {}),
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class})
})
public class TpMybatisPlusInterceptor extends MybatisPlusInterceptor {

    private final MybatisInterceptorHelper mybatisInterceptorHelper;

    public TpMybatisPlusInterceptor(MybatisInterceptorHelper mybatisInterceptorHelper) {
        this.mybatisInterceptorHelper = mybatisInterceptorHelper;
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        MappedStatement ms = mappedStatement(invocation);
        // An id the helper does not know counts as not plus and is bypassed; a call whose
        // statement cannot be found (null) still goes through the inner interceptors.
        if (ms != null && !isPlusStatement(ms.getId())) {
            return invocation.proceed();
        }
        return super.intercept(invocation);
    }

    private MappedStatement mappedStatement(Invocation invocation) {
        Object target = invocation.getTarget();
        // Every intercepted Executor method takes the MappedStatement as its first argument.
        if (target instanceof Executor) {
            return (MappedStatement) invocation.getArgs()[0];
        }
        if (target instanceof StatementHandler statementHandler) {
            // MyBatis-Plus' PluginUtils reaches the MappedStatement held inside the statement
            // handler.
            return PluginUtils.mpStatementHandler(statementHandler).mappedStatement();
        }
        return null;
    }

    private boolean isPlusStatement(String statementId) {
        // A lookup that finds nothing gives false, so an id with no helper entry is treated like
        // an ordinary mapper and skips the inner interceptors.
        return mybatisInterceptorHelper.findMybatisStatement(statementId)
                .map(statement -> statement.isSubOf(TpPlusDao.class))
                .orElse(false);
    }
}
