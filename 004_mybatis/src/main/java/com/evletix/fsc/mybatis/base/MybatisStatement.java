/*
 * Immutable value that holds a statement id together with the mapper class and method resolved for
 * it. Either of the last two may be null, as in the helper's EMPTY sentinel.
 */
package com.evletix.fsc.mybatis.base;

import java.lang.reflect.Method;
import java.util.StringJoiner;

public class MybatisStatement {
    private final String statementId;
    private final Class<?> mapperClass;
    private final Method method;

    public MybatisStatement(String statementId, Class<?> mapperClass, Method method) {
        this.statementId = statementId;
        this.mapperClass = mapperClass;
        this.method = method;
    }

    public String getStatementId() {
        return statementId;
    }

    public Method getMethod() {
        return method;
    }

    public Class<?> getMapperClass() {
        return mapperClass;
    }

    /**
     * Returns true when mapperClass is clazz or a subtype of it. A null mapperClass always yields
     * false.
     */
    public boolean isSubOf(Class<?> clazz) {
        if (mapperClass == null) {
            return false;
        }

        return clazz.isAssignableFrom(mapperClass);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", MybatisStatement.class.getSimpleName() + "[", "]")
                .add("statementId='" + statementId + "'").add("method=" + method).add("mapperClass=" + mapperClass)
                .toString();
    }
}
