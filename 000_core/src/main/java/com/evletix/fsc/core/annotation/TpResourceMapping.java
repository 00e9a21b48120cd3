/*
 * Runtime-retained annotation for controller classes and their methods. It carries resource URLs,
 * a code, a name, a description and a hidden flag. Every element defaults to empty or false, so an
 * attribute left unset reads as empty rather than null.
 */
package com.evletix.fsc.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注Controller及其方法对应的API资源，启动时注册到资源树
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TpResourceMapping {

    /**
     * 资源url
     */
    String[] value() default {};

    /**
     * 资源编码，两位时拼接在上级资源编码之后
     */
    String resourceId() default "";

    String resourceName() default "";

    String description() default "";

    /**
     * 是否隐藏资源
     */
    boolean hidden() default false;
}
