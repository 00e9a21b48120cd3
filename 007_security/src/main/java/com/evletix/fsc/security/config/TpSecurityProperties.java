/*
 * Holds the app.security.* settings, bound by Spring Boot, with nested groups for the basic switch
 * and for response headers. By default the token, logout and IP address filter switches are on.
 * Basic auth, form login, CSRF, CORS and the SSL requirement are off, and the token key is
 * SignatureUtil.DEFAULT_SIGN_KEY.
 */
package com.evletix.fsc.security.config;

import com.evletix.fsc.security.util.SignatureUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.web.cors.CorsConfiguration;

/**
 * 安全配置项
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "app.security")
public class TpSecurityProperties {

    /**
     * 未配置ignored时不经过安全过滤链的路径
     */
    public static final List<String> DEFAULT_IGNORED = Arrays.asList("/css/**", "/js/**",
            "/images/**", "/webjars/**", "/**/favicon.ico");

    //不经过安全过滤链及认证过滤器的路径，none表示没有
    private List<String> ignored = new ArrayList<>();

    //IP白名单
    private List<String> allowList = new ArrayList<>();

    //IP黑名单
    private List<String> denyList = new ArrayList<>();

    //APP Token签名密钥
    private String appTokenKey = SignatureUtil.DEFAULT_SIGN_KEY;

    /**
     * Bound as a Spring CorsConfiguration that starts empty.
     */
    private CorsConfiguration cors = new CorsConfiguration();

    private Headers headers = new Headers();

    /**
     * Filter and feature switches, each bound from the relaxed name, such as
     * app.security.enable-tp-token-auth-filter.
     */
    private boolean enableTpTokenAuthFilter = true;

    private boolean enableBasicAuthFilter = false;

    private boolean enableHttpLogoutFilter = true;

    private boolean enableIpAddressFilter = true;

    private boolean enableFormLogin = false;

    private boolean enableCsrf = false;

    private boolean enableCors = false;

    private boolean requireSsl = false;

    /**
     * Bound under app.security.basic.
     */
    private Basic basic = new Basic();

    @Getter
    @Setter
    public static class Basic {
        //是否启用安全过滤链
        private boolean enabled = true;
    }

    /**
     * The four boolean header switches default to true, HSTS defaults to ALL and the policy mode
     * to DEFAULT.
     */
    @Getter
    @Setter
    public static class Headers {

        public enum HSTS {
            NONE, DOMAIN, ALL
        }

        public enum ContentSecurityPolicyMode {
            DEFAULT, REPORT_ONLY
        }

        private boolean xss = true;

        private boolean cache = true;

        private boolean frame = true;

        private boolean contentType = true;

        /**
         * Has no default and stays null unless configured.
         */
        private String contentSecurityPolicy;

        private ContentSecurityPolicyMode contentSecurityPolicyMode = ContentSecurityPolicyMode.DEFAULT;

        private HSTS hsts = HSTS.ALL;
    }
}
