/*
 * Replaces each PropertySourceLocator bean after initialization with a wrapper. The wrapper runs
 * the original lookup and passes the property source it finds through TpPropertyDecrptor.decrypt.
 */
package com.evletix.fsc.security.wrapper;

import com.evletix.fsc.security.internal.TpPropertyDecrptor;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.bootstrap.config.PropertySourceLocator;

/**
 * 包装PropertySourceLocator，使其加载的配置源中的加密值被解密
 */
public class CloudPropertyDecrptorWrapper implements BeanPostProcessor {

    private final TpPropertyDecrptor tpPropertyDecrptor;

    public CloudPropertyDecrptorWrapper(TpPropertyDecrptor tpPropertyDecrptor) {
        this.tpPropertyDecrptor = tpPropertyDecrptor;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof PropertySourceLocator locator) {
            return wrap(locator);
        }
        return bean;
    }

    public PropertySourceLocator wrap(PropertySourceLocator locator) {
        // The lambda implements only PropertySourceLocator, so the bean loses its original class
        // and any other interfaces it had.
        return environment -> tpPropertyDecrptor.decrypt(locator.locate(environment));
    }
}
