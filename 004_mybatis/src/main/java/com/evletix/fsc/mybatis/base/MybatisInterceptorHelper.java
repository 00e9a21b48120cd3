/*
 * Resolves a MyBatis statement id to its mapper interface and Java method by reflection, and
 * caches the result per id. findMybatisStatement is the entry point. loadMybatisStatement runs at
 * most once per id through computeIfAbsent. Ids it cannot resolve are cached as the EMPTY
 * sentinel, so they are not retried and come back as Optional.empty().
 */
package com.evletix.fsc.mybatis.base;

import com.evletix.fsc.common.util.Commons;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Mybatis Interceptor Helper</p>
 */
public class MybatisInterceptorHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(MybatisInterceptorHelper.class);
    private final Map<String, MybatisStatement> map = new ConcurrentHashMap<>();
    private static final MybatisStatement EMPTY = new MybatisStatement("$@EMTPY@$", null, null);

    /**
     * Find one Mybatis Statement.
     *
     * @param statementId
     *            statement id
     * @return MybatisStatement
     */
    public Optional<MybatisStatement> findMybatisStatement(String statementId) {
        MybatisStatement mybatisStatement = map.computeIfAbsent(statementId, this::loadMybatisStatement);
        // Comparing by reference against the sentinel turns cached failures into an empty
        // Optional.
        return mybatisStatement == EMPTY ? Optional.empty() : Optional.of(mybatisStatement);
    }

    /**
     * Load one MybatisStatement.
     *
     * @param statementId
     *            statement id
     * @return MybatisStatement
     */
    private MybatisStatement loadMybatisStatement(String statementId) {
        if (Commons.isEmpty(statementId)) {
            return EMPTY;
        }

        if (!statementId.contains(".")) {
            return EMPTY;
        }

        if (statementId.endsWith("!selectKey")) {
            return EMPTY;
        }

        try {
            // Splits at the last dot, so "com.a.UserMapper.findById" gives the type
            // "com.a.UserMapper" and the method "findById".
            int i = statementId.lastIndexOf(".");
            String type = statementId.substring(0, i);
            String methodName = statementId.substring(i + 1);
            // The false flag loads the class without running its static initializers.
            Class<?> mapperClass = ClassUtils.getClass(type, false);

            // When several public methods share the name, as with overloads, any one of them is
            // taken. If none matches, method stays null but the statement is still built.
            Method method = Arrays.stream(mapperClass.getMethods()).filter(m -> m.getName().equals(methodName))
                    .findAny().orElse(null);

            LOGGER.info("loadMybatisStatement {}#{}", type, methodName);
            return new MybatisStatement(statementId, mapperClass, method);
        } catch (ClassNotFoundException e) {
            LOGGER.warn(e.getMessage(), e);
            return EMPTY;
        }
    }

}
