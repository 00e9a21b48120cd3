/*
 * Tests encrypted settings in contexts built with TpPropertySourceConfig and Spring Cloud's
 * KeyProperties. ENC(...) settings must become plain values both in the Environment and in sources
 * returned by a PropertySourceLocator. A @Value holder and the Hikari data source must get plain
 * text whether encrypt.key is set or the AesUtil default key is used. A last test checks AesUtil
 * round trips, and that a value encrypted with another key fails with the default one.
 */
package com.evletix.fsc.test.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evletix.fsc.security.config.TpPropertySourceConfig;
import com.evletix.fsc.security.util.AesUtil;

import com.zaxxer.hikari.HikariDataSource;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.assertj.AssertableApplicationContext;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.bootstrap.config.PropertySourceLocator;
import org.springframework.cloud.bootstrap.encrypt.KeyProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.security.crypto.encrypt.TextEncryptor;

class EncryptedSettingsTest {

    /**
     * Base runner shared by the context tests; each test adds its own configuration and properties
     * on top.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(KeyPropertiesConfig.class)
            .withConfiguration(AutoConfigurations.of(TpPropertySourceConfig.class));

    @Test
    void encryptKeyIsUsedForSettingsAndLocatedPropertySources() {
        String encrypted = AesUtil.aesEncrypt("k-1", "db-password");
        runner.withUserConfiguration(LocatorConfig.class)
                .withPropertyValues("encrypt.key=k-1", "test.password=ENC(" + encrypted + ")", "test.plain=p").run(context -> {
            TextEncryptor encryptor = context.getBean("encryptor", TextEncryptor.class);
            // The encryptor bean must round-trip any text and open values that AesUtil made with
            // key k-1.
            assertThat(encryptor.decrypt(encryptor.encrypt("x"))).isEqualTo("x");
            assertThat(encryptor.decrypt(encrypted)).isEqualTo("db-password");
            assertThat(context.getEnvironment().getProperty("test.password")).isEqualTo("db-password");
            assertThat(context.getEnvironment().getProperty("test.plain")).isEqualTo("p");

            // The context's locator bean returns remote.password decrypted and the plain
            // remote.url unchanged; the test locator ignores the MockEnvironment argument.
            PropertySource<?> located = context.getBean(PropertySourceLocator.class).locate(new MockEnvironment());
            assertThat(located.getProperty("remote.password")).isEqualTo("db-password");
            assertThat(located.getProperty("remote.url")).isEqualTo("jdbc:x");
        });
    }

    @Test
    void hostBeansGetThePlainValuesWithAndWithoutEncryptKey() {
        // Adds DataSourceAutoConfiguration so the Hikari data source binds
        // spring.datasource.username, and SecretHolder for the @Value injection.
        ApplicationContextRunner host = runner.withUserConfiguration(SecretHolder.class)
                .withConfiguration(AutoConfigurations.of(DataSourceAutoConfiguration.class))
                .withPropertyValues("spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/test");
        String keyed = "ENC(" + AesUtil.aesEncrypt("k-1", "postgres") + ")";
        // Encrypted with AesUtil's default key, for the second run, in which no encrypt.key is
        // set.
        String defaulted = "ENC(" + AesUtil.encrypt("postgres") + ")";
        host.withPropertyValues("encrypt.key=k-1", "test.secret=" + keyed, "spring.datasource.username=" + keyed).run(this::hostBeansArePlain);
        host.withPropertyValues("test.secret=" + defaulted, "spring.datasource.username=" + defaulted).run(this::hostBeansArePlain);
        // a plain value of a source before the encrypted one stays in force
        String lower = "ENC(" + AesUtil.encrypt("other") + ")";
        // If the lower-precedence ENC(other) were applied, both beans would receive other instead
        // of postgres and the check would fail.
        host.withSystemProperties("test.secret=" + lower, "spring.datasource.username=" + lower)
                .withPropertyValues("test.secret=postgres", "spring.datasource.username=postgres").run(this::hostBeansArePlain);
    }

    private void hostBeansArePlain(AssertableApplicationContext context) {
        assertThat(context.getBean(SecretHolder.class).secret).isEqualTo("postgres");
        assertThat(context.getBean(HikariDataSource.class).getUsername()).isEqualTo("postgres");
    }

    @Test
    void aesUtilEncryptsWithTheDefaultKeyAndWithAGivenKey() {
        assertThat(AesUtil.decrypt(AesUtil.encrypt("text"))).isEqualTo("text");
        String encrypted = AesUtil.aesEncrypt("key-2", "text");
        assertThat(AesUtil.aesDecrypt("key-2", encrypted)).isEqualTo("text");
        // Text encrypted with key-2 cannot be opened with the default key and raises
        // IllegalStateException.
        assertThatThrownBy(() -> AesUtil.decrypt(encrypted)).isInstanceOf(IllegalStateException.class);
    }

    /**
     * Binds the encrypt.* settings, including encrypt.key, into KeyProperties.
     */
    @Configuration
    @EnableConfigurationProperties(KeyProperties.class)
    static class KeyPropertiesConfig {
    }

    static class SecretHolder {
        @Value("${test.secret}")
        String secret;
    }

    @Configuration
    static class LocatorConfig {
        @Bean
        PropertySourceLocator remoteLocator() {
            // Uses the same key, k-1, as the first test's encrypt.key, so the context can decrypt
            // it.
            String encrypted = AesUtil.aesEncrypt("k-1", "db-password");
            return environment -> new MapPropertySource("remote", Map.of("remote.password", "ENC(" + encrypted + ")", "remote.url", "jdbc:x"));
        }
    }
}
