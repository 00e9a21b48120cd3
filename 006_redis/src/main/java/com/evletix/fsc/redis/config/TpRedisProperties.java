/*
 * Binds the settings under app.config.redis. These include a namespace, connection validation,
 * periodic connection checks, TCP keep-alive and TCP user timeout. The bean is refresh-scoped, so
 * a context refresh rebuilds it from the current configuration. The two nested groups are created
 * eagerly with their defaults and are filled in place by the binder.
 */
package com.evletix.fsc.redis.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;

/**
 * Description: Redis扩展配置属性
 *
 */
@ConfigurationProperties(prefix = "app.config.redis")
@RefreshScope
public class TpRedisProperties {

    /**
     * 命名空间
     */
    private String namespace;

    /**
     * 连接校验
     */
    private boolean validateConnection = false;

    /**
     * 连接检查
     */
    private boolean connectionCheckEnabled = false;

    /**
     * 连接检查间隔时间，默认30s
     */
    private Duration connectionCheckInterval = Duration.ofSeconds(30);

    /**
     * The field is final with no setter, so binding writes into this instance through its getter.
     * Unset keys keep the defaults.
     */
    private final KeepAlive keepAlive = new KeepAlive();

    /**
     * These values become the keep-alive options passed to the socket. The values take effect only
     * when enabled is true.
     */
    public static class KeepAlive {
        /**
         * 启用KeepAlive,默认启用
         */
        private boolean enabled = true;
        /**
         * 闲置多少时间后(s)开始探测,默认30s
         */
        private Duration keepAliveIdle = Duration.ofSeconds(30);
        /**
         * 探测间隔时间(s)，此时间后进行下一次探测,默认10s
         */
        private Duration keepAliveInterval = Duration.ofSeconds(10);
        /**
         * 探测次数,默认3次
         */
        private int keepAliveCount = 3;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public Duration getKeepAliveIdle() {
            return keepAliveIdle;
        }

        public void setKeepAliveIdle(Duration keepAliveIdle) {
            this.keepAliveIdle = keepAliveIdle;
        }

        public Duration getKeepAliveInterval() {
            return keepAliveInterval;
        }

        public void setKeepAliveInterval(Duration keepAliveInterval) {
            this.keepAliveInterval = keepAliveInterval;
        }

        public int getKeepAliveCount() {
            return keepAliveCount;
        }

        public void setKeepAliveCount(int keepAliveCount) {
            this.keepAliveCount = keepAliveCount;
        }
    }

    /**
     * The field is bound in place like keepAlive. Its default enables a 30s TCP user timeout.
     */
    private final UserTimeout userTimeout = new UserTimeout();

    public static class UserTimeout {
        /**
         * 启用UserTimeout,默认启用
         */
        private boolean enabled = true;
        /**
         * TCP超时时间,默认30s
         */
        private Duration userTimeout = Duration.ofSeconds(30);

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public Duration getUserTimeout() {
            return userTimeout;
        }

        public void setUserTimeout(Duration userTimeout) {
            this.userTimeout = userTimeout;
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public boolean isValidateConnection() {
        return validateConnection;
    }

    public void setValidateConnection(boolean validateConnection) {
        this.validateConnection = validateConnection;
    }

    public boolean isConnectionCheckEnabled() {
        return connectionCheckEnabled;
    }

    public void setConnectionCheckEnabled(boolean connectionCheckEnabled) {
        this.connectionCheckEnabled = connectionCheckEnabled;
    }

    public Duration getConnectionCheckInterval() {
        return connectionCheckInterval;
    }

    public void setConnectionCheckInterval(Duration connectionCheckInterval) {
        this.connectionCheckInterval = connectionCheckInterval;
    }

    /**
     * Returns the same instance on every call, never null.
     */
    public KeepAlive getKeepAlive() {
        return keepAlive;
    }

    public UserTimeout getUserTimeout() {
        return userTimeout;
    }
}
