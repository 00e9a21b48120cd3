/*
 * Sets up property decryption. A primary TextEncryptor bean, built from the encrypt key
 * properties, feeds a TpPropertyDecrptor bean. A nested configuration wraps that decryptor as a
 * CloudPropertyDecrptorWrapper when the config-server client class is present and a
 * PropertySourceLocator bean exists. The injected key field is populated before encryptor() is
 * called, because bean methods run on the fully constructed configuration instance.
 */
package com.evletix.fsc.security.config;

import com.evletix.fsc.security.internal.TpPropertyDecrptor;
import com.evletix.fsc.security.internal.TpTextEncryptor;
import com.evletix.fsc.security.wrapper.CloudPropertyDecrptorWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.bootstrap.config.PropertySourceLocator;
import org.springframework.cloud.bootstrap.encrypt.KeyProperties;
import org.springframework.cloud.config.client.ConfigServicePropertySourceLocator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.util.StringUtils;

@Configuration
public class TpPropertySourceConfig {

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Bound from the encrypt.* properties; only its key value is read here.
     */
    @Autowired
    private KeyProperties key;

    public TpPropertySourceConfig() {
        LOG.info("Init TpPropertySourceConfig!");
    }

    /**
     * Marked primary so that any single TextEncryptor injection point, including the
     * tpPropertyDecrptor parameter below, receives this one when several encryptors exist.
     */
    @Primary
    @Bean("encryptor")
    public TextEncryptor encryptor() {
        // A null, empty or whitespace-only key fails hasText and falls through to the no-argument
        // constructor.
        if (StringUtils.hasText(key.getKey())) {
            LOG.info("Init TpPropertySourceConfig AesTextEncryptor!");
            return new TpTextEncryptor(key.getKey(), false);
        }
        LOG.info("Init TpPropertySourceConfig AesTextEncryptor with default key!");
        return new TpTextEncryptor();
    }

    @Bean("tpPropertyDecrptor")
    public TpPropertyDecrptor tpPropertyDecrptor(TextEncryptor encryptor) {
        LOG.info("Init TpPropertySourceConfig TpPropertyDecrptor!");
        return new TpPropertyDecrptor(encryptor);
    }

    /**
     * Nested and static so its class condition is checked on its own: without the config client on
     * the classpath only this inner part is skipped, and the outer beans still register.
     */
    @Configuration
    @ConditionalOnClass(ConfigServicePropertySourceLocator.class)
    protected static class LocalPropertyDecrptorSelector {

        protected final Logger LOG = LoggerFactory.getLogger(getClass());

        /**
         * The wrapper needs both the decryptor bean and an existing PropertySourceLocator bean;
         * without a locator, nothing is wrapped.
         */
        @Bean("CloudPropertyDecrptorWrapper")
        @ConditionalOnBean(PropertySourceLocator.class)
        public CloudPropertyDecrptorWrapper cloudPropertyDecrptorWrapper(TpPropertyDecrptor tpPropertyDecrptor) {
            LOG.info("Init TpPropertySourceConfig CloudPropertyDecrptorWrapper!");
            return new CloudPropertyDecrptorWrapper(tpPropertyDecrptor);
        }
    }

}
