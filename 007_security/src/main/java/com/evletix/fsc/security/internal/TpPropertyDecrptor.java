/*
 * Decrypts settings written as ENC(cipher text) with the injected TextEncryptor. At
 * afterPropertiesSet it scans each enumerable property source of the Environment and keeps a
 * decrypted value only where that source supplies the value the Environment actually resolves. It
 * then adds the results as a new first source, so later lookups see plain text. decrypt applies
 * the same conversion to a single source and returns a copy under the original source name.
 */
package com.evletix.fsc.security.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.security.crypto.encrypt.TextEncryptor;

/**
 * 解密配置项中ENC(密文)形式的生效值，解密后的值以最高优先级加入Environment
 * (作为BeanPostProcessor在普通bean创建之前完成解密)
 */
public class TpPropertyDecrptor implements EnvironmentAware, InitializingBean, BeanPostProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(TpPropertyDecrptor.class);

    public static final String CIPHER_PREFIX = "ENC(";

    public static final String CIPHER_SUFFIX = ")";

    public static final String DECRYPTED_PROPERTY_SOURCE_NAME = "tpDecryptedProperties";

    private final TextEncryptor encryptor;

    /**
     * Set through EnvironmentAware, which Spring calls before afterPropertiesSet.
     */
    private Environment environment;

    public TpPropertyDecrptor(TextEncryptor encryptor) {
        this.encryptor = encryptor;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void afterPropertiesSet() {
        if (environment instanceof ConfigurableEnvironment env) {
            Map<String, Object> decrypted = new LinkedHashMap<>();
            // Sources are visited from highest to lowest precedence.
            for (PropertySource<?> source : env.getPropertySources()) {
                // 只解密生效的值: 高优先级配置源中的同名明文值不被覆盖
                decrypted(source).forEach((name, value) -> {
                    // Example: system properties hold ENC(...) for a name while a higher source
                    // holds the plain value postgres. The resolved value is then postgres, the
                    // texts differ, and nothing from the system properties is used for that name.
                    if (String.valueOf(source.getProperty(name)).equals(env.getProperty(name))) {
                        // putIfAbsent keeps the value from the first, highest-precedence source
                        // that matched.
                        decrypted.putIfAbsent(name, value);
                    }
                });
            }
            if (!decrypted.isEmpty()) {
                // Placed first, so the plain value overrides the ENC text in its original source.
                env.getPropertySources().addFirst(new MapPropertySource(DECRYPTED_PROPERTY_SOURCE_NAME, decrypted));
            }
        }
    }

    /**
     * 返回解密后的配置源，没有加密值时返回原配置源
     */
    public PropertySource<?> decrypt(PropertySource<?> source) {
        Map<String, Object> decrypted = decrypted(source);
        if (decrypted.isEmpty()) {
            return source;
        }
        Map<String, Object> all = new LinkedHashMap<>();
        // The cast holds because decrypted only returns entries for enumerable sources.
        for (String name : ((EnumerablePropertySource<?>) source).getPropertyNames()) {
            all.put(name, source.getProperty(name));
        }
        // Decrypted values replace their cipher text; all other entries keep their values.
        all.putAll(decrypted);
        return new MapPropertySource(source.getName(), all);
    }

    private Map<String, Object> decrypted(PropertySource<?> source) {
        Map<String, Object> decrypted = new LinkedHashMap<>();
        if (source instanceof EnumerablePropertySource<?> enumerable) {
            for (String name : enumerable.getPropertyNames()) {
                Object value = enumerable.getProperty(name);
                // Only text values that both start with ENC( and end with ) are decrypted; for
                // ENC(abc), the text handed to the encryptor is abc.
                if (value instanceof CharSequence text && text.toString().startsWith(CIPHER_PREFIX) && text.toString().endsWith(CIPHER_SUFFIX)) {
                    LOG.debug("Decrypt property {} of {}", name, source.getName());
                    String cipher = text.toString();
                    // Exceptions from the encryptor are not caught here and propagate to the
                    // caller.
                    decrypted.put(name, encryptor.decrypt(cipher.substring(CIPHER_PREFIX.length(), cipher.length() - CIPHER_SUFFIX.length())));
                }
            }
        }
        return decrypted;
    }
}
