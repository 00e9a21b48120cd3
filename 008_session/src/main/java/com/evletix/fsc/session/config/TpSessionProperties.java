/*
 * Binds app.config.session.* into a SameSite mode, a session cookie lifetime in seconds and a
 * nested group of cookie attributes.
 */
package com.evletix.fsc.session.config;

import com.evletix.fsc.core.util.SessionUtil;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Description: Session及其Cookie的配置属性
 *
 */
@ConfigurationProperties(prefix = "app.config.session")
public class TpSessionProperties {

    /**
     * This field is final and has only a getter, so Spring Boot fills the existing Cookie object
     * in place from app.config.session.cookie.*.
     */
    private final Cookie cookie = new Cookie();

    /**
     * Cookie的SameSite属性，默认Lax
     */
    private SessionUtil.SameSite sameSite = SessionUtil.SameSite.LAX;

    /**
     * Session Cookie的有效时间(s)，不大于0时为浏览器会话Cookie
     */
    private Integer sessionTimeout = -1;

    /**
     * Every attribute except name stays null unless configured; the Boolean wrappers let null mean
     * "not set" as distinct from false.
     */
    public static class Cookie {
        /**
         * Cookie名称，同时为响应式请求头名称，默认TPSESSIONID
         */
        private String name = "TPSESSIONID";
        private String domain;
        private String path;
        private Boolean httpOnly;
        private Boolean secure;
        /**
         * Bound from values such as 30m or PT30M; a bare number is read as milliseconds.
         */
        private Duration maxAge;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public Boolean getHttpOnly() {
            return httpOnly;
        }

        public void setHttpOnly(Boolean httpOnly) {
            this.httpOnly = httpOnly;
        }

        public Boolean getSecure() {
            return secure;
        }

        public void setSecure(Boolean secure) {
            this.secure = secure;
        }

        public Duration getMaxAge() {
            return maxAge;
        }

        public void setMaxAge(Duration maxAge) {
            this.maxAge = maxAge;
        }
    }

    /**
     * Returns the same instance on every call, so changes made through it alter the bound
     * settings.
     */
    public Cookie getCookie() {
        return cookie;
    }

    public SessionUtil.SameSite getSameSite() {
        return sameSite;
    }

    public void setSameSite(SessionUtil.SameSite sameSite) {
        this.sameSite = sameSite;
    }

    public Integer getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(Integer sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }
}
