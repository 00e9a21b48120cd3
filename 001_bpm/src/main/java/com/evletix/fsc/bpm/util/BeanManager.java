/*
 * Exposes the Spring context through a static field so code outside the container can look beans
 * up by name. getBean works only after Spring has called setApplicationContext on a registered
 * instance; before that, the field is null.
 */
package com.evletix.fsc.bpm.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 按名称从Spring容器中获取Bean
 */
public class BeanManager implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        BeanManager.applicationContext = applicationContext;
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }
}
