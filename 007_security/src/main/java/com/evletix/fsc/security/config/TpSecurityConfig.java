/*
 * Configures Spring Security for servlet web applications from TpSecurityProperties. It registers
 * the custom filter beans (token, basic auth, logout, IP address), a cookie CSRF repository and an
 * Ant path matcher that the filters share. It also registers two filter chains: one for actuator
 * endpoints, ordered to be tried first, and a main chain covering every path outside the ignored
 * list. The main chain takes its SSL, CSRF, CORS and header settings from the properties. The
 * token and basic-auth filters receive the same ignored list and matcher so they can skip those
 * paths themselves.
 */
package com.evletix.fsc.security.config;

import com.evletix.fsc.security.filter.TpHttpBasicAuthFilter;
import com.evletix.fsc.security.filter.TpHttpLogoutFilter;
import com.evletix.fsc.security.filter.TpIpAddressFilter;
import com.evletix.fsc.security.filter.TpTokenAuthFilter;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.actuate.autoconfigure.security.servlet.EndpointRequest;
import org.springframework.boot.actuate.health.HealthEndpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.security.SecurityProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.header.writers.HstsHeaderWriter;
import org.springframework.security.web.savedrequest.CookieRequestCache;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;

@Configuration
@EnableConfigurationProperties({SecurityProperties.class, TpSecurityProperties.class})
@ConditionalOnClass({EnableWebSecurity.class, AuthenticationEntryPoint.class})
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class TpSecurityConfig {

    private static final Logger LOG = LoggerFactory.getLogger(TpSecurityConfig.class);

    protected final TpSecurityProperties tpSecurity;

    // Filled lazily by initHttpSecurity from the csrfTokenRepository bean method; it stays null
    // until CSRF is enabled and a chain is built.
    private CsrfTokenRepository csrfTokenRepository;

    public TpSecurityConfig(TpSecurityProperties tpSecurity) {
        LOG.info("Init TpSecurityConfig!");
        this.tpSecurity = tpSecurity;
    }

    // Created by default. The basic-auth flag is passed on as read from the properties, so the
    // token filter knows whether the separate basic-auth filter is switched on.
    @Bean
    @ConditionalOnProperty(name = "app.security.enableTpTokenAuthFilter", havingValue = "true", matchIfMissing = true)
    public TpTokenAuthFilter tpTokenAuthFilter(@Qualifier("ignoredPathMatcher") PathMatcher ignoredPathMatcher) {
        LOG.info("Init TpSecurityConfig create TpHttpBasicAuthFilter!");
        TpTokenAuthFilter tpTokenAuthFilter = new TpTokenAuthFilter(tpSecurity);
        tpTokenAuthFilter.setMatcher(ignoredPathMatcher);
        tpTokenAuthFilter.setIgnoredUrls(tpSecurity.getIgnored());
        tpTokenAuthFilter.setEnableBasicAuth(tpSecurity.isEnableBasicAuthFilter());
        return tpTokenAuthFilter;
    }

    // Off unless app.security.enableBasicAuthFilter is explicitly true. Credentials come from
    // Spring Boot's spring.security.user settings, and the injected CSRF repository is the same
    // singleton the main chain uses.
    @Bean
    @ConditionalOnProperty(name = "app.security.enableBasicAuthFilter", havingValue = "true", matchIfMissing = false)
    public TpHttpBasicAuthFilter tpHttpBasicAuthFilter(SecurityProperties securityProperties,
                                                       @Qualifier("ignoredPathMatcher") PathMatcher ignoredPathMatcher,
                                                       CsrfTokenRepository csrfTokenRepository) {
        LOG.info("Init TpSecurityConfig create TpHttpBasicAuthFilter!");
        SecurityProperties.User user = securityProperties.getUser();
        TpHttpBasicAuthFilter tpHttpBasicAuthFilter = new TpHttpBasicAuthFilter(user.getName(), user.getPassword());
        tpHttpBasicAuthFilter.setMatcher(ignoredPathMatcher);
        tpHttpBasicAuthFilter.setIgnoredUrls(tpSecurity.getIgnored());
        tpHttpBasicAuthFilter.setEnableFormLogin(tpSecurity.isEnableFormLogin());
        tpHttpBasicAuthFilter.setCsrfTokenRepository(csrfTokenRepository);
        return tpHttpBasicAuthFilter;
    }

    @Bean
    @ConditionalOnProperty(name = "app.security.enableHttpLogoutFilter", havingValue = "true", matchIfMissing = true)
    public TpHttpLogoutFilter tpHttpLogoutFilter() {
        LOG.info("Init TpSecurityConfig create TpHttpLogoutFilter!");
        return new TpHttpLogoutFilter();
    }

    @Bean
    @ConditionalOnProperty(name = "app.security.enableIpAddressFilter", havingValue = "true", matchIfMissing = true)
    public TpIpAddressFilter tpIpAddressFilter() {
        LOG.info("Init TpSecurityConfig create IpAddressFilter!");
        return new TpIpAddressFilter(this.tpSecurity.getAllowList(), this.tpSecurity.getDenyList());
    }

    @Bean
    public CsrfTokenRepository csrfTokenRepository() {
        LOG.info("Init TpSecurityConfig create CsrfTokenRepository!");
        // withHttpOnlyFalse lets browser scripts read the XSRF-TOKEN cookie and send the token
        // back in a request header.
        return CookieCsrfTokenRepository.withHttpOnlyFalse();
    }

    @Bean("ignoredPathMatcher")
    public PathMatcher ignoredPathMatcher() {
        LOG.info("Init TpSecurityConfig ignoredPathMatcher.");
        // AntPathMatcher accepts ?, * and ** patterns, the same syntax AntPathRequestMatcher uses
        // for the ignored list inside the chain.
        return new AntPathMatcher();
    }

    // Each step reassigns http to the value returned by the fluent call, so the builder returned
    // at the end carries every setting applied here.
    private HttpSecurity initHttpSecurity(HttpSecurity http) throws Exception {
        // requiresSecure redirects plain HTTP requests to HTTPS for every request this chain
        // covers.
        if (this.tpSecurity.isRequireSsl()) {
            http = http.requiresChannel(channel -> channel.anyRequest().requiresSecure());
        }
        if (this.tpSecurity.isEnableCsrf()) {
            if (csrfTokenRepository == null) {
                // resolves the shared repository bean through the configuration proxy
                csrfTokenRepository = csrfTokenRepository();
            }
            http = http.csrf(
                    csrf -> csrf.csrfTokenRepository(csrfTokenRepository));
        } else {
            http = http.csrf(csrf -> csrf.disable());
        }
        // When CORS is enabled, every request gets the same CorsConfiguration from the properties,
        // whatever its path.
        if (!this.tpSecurity.isEnableCors()) {
            http = http.cors(cors -> cors.disable());
        } else {
            http = http.cors(cors -> cors.configurationSource(new GlobalCorsConfigurationSource(tpSecurity.getCors())));
        }
        http.headers(headers -> configureHeaders(headers, this.tpSecurity.getHeaders()));
        // securityMatcher decides which requests this chain handles at all; ignored paths fall
        // outside it and get no processing from this chain.
        return http.securityMatcher(new IgnoredPathRequestMatcher(this.tpSecurity));
    }

    private void configureHeaders(HeadersConfigurer<?> headersConfigurer, TpSecurityProperties.Headers headers) {
        // HSTS mode NONE writes no header, ALL adds includeSubDomains, and any other mode writes
        // the header without subdomains. AnyRequestMatcher makes the header go out on plain HTTP
        // responses too, whereas the writer's default matcher sends it only on secure requests.
        if (headers.getHsts() != TpSecurityProperties.Headers.HSTS.NONE) {
            boolean includeSubDomains = (headers.getHsts() == TpSecurityProperties.Headers.HSTS.ALL);
            HstsHeaderWriter writer = new HstsHeaderWriter(includeSubDomains);
            writer.setRequestMatcher(AnyRequestMatcher.INSTANCE);
            headersConfigurer.addHeaderWriter(writer);
        }
        // Each flag left true keeps Spring Security's default header; only a false value disables
        // it.
        if (!headers.isContentType()) {
            headersConfigurer.contentTypeOptions(config -> config.disable());
        }
        if (StringUtils.hasText(headers.getContentSecurityPolicy())) {
            String policyDirectives = headers.getContentSecurityPolicy();
            TpSecurityProperties.Headers.ContentSecurityPolicyMode mode = headers.getContentSecurityPolicyMode();
            // DEFAULT enforces the policy. Any other mode sends it as
            // Content-Security-Policy-Report-Only, which browsers report on but do not enforce.
            if (mode == TpSecurityProperties.Headers.ContentSecurityPolicyMode.DEFAULT) {
                headersConfigurer.contentSecurityPolicy(csp -> csp.policyDirectives(policyDirectives));
            } else {
                headersConfigurer.contentSecurityPolicy(csp -> {
                    csp.policyDirectives(policyDirectives);
                    csp.reportOnly();
                });
            }
        }
        if (!headers.isXss()) {
            headersConfigurer.xssProtection(config -> config.disable());
        }
        if (!headers.isCache()) {
            headersConfigurer.cacheControl(config -> config.disable());
        }
        // True sends X-Frame-Options SAMEORIGIN; false sends no frame-options header at all.
        if (headers.isFrame()) {
            headersConfigurer.frameOptions(config -> config.sameOrigin());
        } else {
            headersConfigurer.frameOptions(config -> config.disable());
        }
    }

    // Both chains exist unless app.security.basic.enabled holds a value other than true.
    @Bean
    @ConditionalOnProperty(value = "app.security.basic.enabled", havingValue = "true", matchIfMissing = true)
    @Order(SecurityProperties.BASIC_AUTH_ORDER)
    public SecurityFilterChain tpSecurityFilterChain(HttpSecurity http) throws Exception {
        return initHttpSecurity(http).build();
    }

    // Ordered one step ahead of the main chain, so actuator endpoint requests are matched here
    // first. The health endpoint is open to everyone, and every other endpoint needs HTTP Basic
    // credentials.
    @Bean
    @ConditionalOnProperty(value = "app.security.basic.enabled", havingValue = "true", matchIfMissing = true)
    @Order(SecurityProperties.BASIC_AUTH_ORDER - 1)
    public SecurityFilterChain actuatorSecurityFilterChain(HttpSecurity http) throws Exception {
        http.securityMatcher(EndpointRequest.toAnyEndpoint())
                .authorizeHttpRequests((auth) -> {
                    auth.requestMatchers(EndpointRequest.to(HealthEndpoint.class))
                            .permitAll();
                    auth.requestMatchers(EndpointRequest.toAnyEndpoint())
                            .authenticated();
                });
        // Keeps the request to resume after login in a cookie instead of the HTTP session.
        http.requestCache(cache -> cache.requestCache(new CookieRequestCache()));
        http.httpBasic(Customizer.withDefaults());
        return http.build();
    }

    // Inverts an OR of the ignored Ant patterns, so a request belongs to the main chain only when
    // none of the ignored patterns match it.
    private class IgnoredPathRequestMatcher implements RequestMatcher {

        private List<String> ignored;
        /**
         * volatile gives request threads a consistent view of the matcher written by initMatchers.
         */
        private volatile RequestMatcher delegate;

        public IgnoredPathRequestMatcher(TpSecurityProperties security) {
            this.ignored = getIgnored(security);
            initMatchers();
        }

        // matches every request whose path is not in the ignored list
        @Override
        public boolean matches(HttpServletRequest request) {
            return !this.delegate.matches(request);
        }

        private List<String> getIgnored(TpSecurityProperties security) {
            List<String> ignored = new ArrayList<>(security.getIgnored());
            if (ignored.isEmpty()) {
                ignored.addAll(TpSecurityProperties.DEFAULT_IGNORED);
            } else if (ignored.contains("none")) {
                ignored.remove("none");
            }
            return ignored;
        }

        private void initMatchers() {
            List<RequestMatcher> matchers = this.ignored.stream().map(AntPathRequestMatcher::new)
                    .collect(Collectors.toList());
            // with "none" alone no path is left outside the chain
            this.delegate = matchers.isEmpty() ? request -> false : new OrRequestMatcher(matchers);
        }
    }



    // Returns the same configuration object for every request, so CORS rules cannot differ by
    // path.
    public static class GlobalCorsConfigurationSource implements CorsConfigurationSource {
        private final CorsConfiguration config;

        public GlobalCorsConfigurationSource(CorsConfiguration config) {
            this.config = config;
        }

        @Override
        public CorsConfiguration getCorsConfiguration(HttpServletRequest request) {
            return this.config;
        }
    }

}
