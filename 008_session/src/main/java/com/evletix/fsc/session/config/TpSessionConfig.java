/*
 * Wires session-id handling under one configurable name for both web stacks. In a reactive
 * application it builds a header resolver and a cookie resolver keyed by the same name, and
 * exposes a primary composite over all injected resolvers. In a servlet application it builds a
 * session-id resolver whose cookie serializer takes its name, lifetime and SameSite policy from
 * the bound properties, and adds a fallback exception filter. The properties object is shared, and
 * the servlet path writes the default cookie name back into it.
 */
package com.evletix.fsc.session.config;

import com.evletix.fsc.core.filter.ExceptionFilter;
import com.evletix.fsc.session.util.TpCookieSerializer;
import com.evletix.fsc.session.util.TpHttpSessionIdResolver;
import com.evletix.fsc.session.util.reactive.TpWebSessionIdResolver;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.reactive.WebSessionIdResolverAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.ResponseCookie;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.session.web.http.HttpSessionIdResolver;
import org.springframework.web.server.session.CookieWebSessionIdResolver;
import org.springframework.web.server.session.HeaderWebSessionIdResolver;
import org.springframework.web.server.session.WebSessionIdResolver;

@Configuration
@EnableConfigurationProperties(TpSessionProperties.class)
@AutoConfiguration(before = WebSessionIdResolverAutoConfiguration.class)
@EnableScheduling
public class TpSessionConfig {

    protected static final Logger LOG = LoggerFactory.getLogger(TpSessionConfig.class);

    @Autowired
    protected TpSessionProperties tpSessionProperties;

    public TpSessionConfig() {
        LOG.info("Init TpSessionConfig.");
    }

    /**
     * Marked primary so that, where a single WebSessionIdResolver is wanted, this composite wins
     * over the header and cookie beans below; it receives them in the injected list and consults
     * them in list order.
     */
    @Primary
    @Bean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    public TpWebSessionIdResolver tpWebSessionIdResolver(List<WebSessionIdResolver> webSessionIdResolvers) {
        LOG.info("Init tpWebSessionIdResolver");
        return new TpWebSessionIdResolver(webSessionIdResolvers);
    }

    @Bean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    public WebSessionIdResolver headerWebSessionIdResolver() {
        // Header and cookie resolvers use one name, so a client may carry the id either way.
        HeaderWebSessionIdResolver headerWebSessionIdResolver = new HeaderWebSessionIdResolver();
        headerWebSessionIdResolver.setHeaderName(getTpSessionKey());
        return headerWebSessionIdResolver;
    }

    @Bean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    public WebSessionIdResolver cookieWebSessionIdResolver() {
        CookieWebSessionIdResolver resolver = new CookieWebSessionIdResolver();
        resolver.setCookieName(getTpSessionKey());
        // The initializer runs for each cookie this resolver builds, applying the configured
        // attributes.
        resolver.addCookieInitializer(this::initializeCookie);
        return resolver;
    }

    private String getTpSessionKey() {
        String name = tpSessionProperties.getCookie().getName();
        // A missing name falls back to TPSESSIONID, the same default the servlet path writes into
        // the properties.
        return (name != null) ? name : "TPSESSIONID";
    }

    private void initializeCookie(ResponseCookie.ResponseCookieBuilder builder) {
        TpSessionProperties.Cookie cookie = tpSessionProperties.getCookie();
        // Only non-null values are copied, so any unset attribute leaves the builder's own value;
        // with only path "/app" configured, just the path changes.
        PropertyMapper map = PropertyMapper.get().alwaysApplyingWhenNonNull();
        map.from(cookie::getDomain).to(builder::domain);
        map.from(cookie::getPath).to(builder::path);
        map.from(cookie::getHttpOnly).to(builder::httpOnly);
        map.from(cookie::getSecure).to(builder::secure);
        map.from(cookie::getMaxAge).to(builder::maxAge);
        map.from(tpSessionProperties.getSameSite().getValue()).to(builder::sameSite);
    }


    /**
     * Registered only for servlet applications, and only when no other ExceptionFilter bean
     * exists.
     */
    @Bean
    @ConditionalOnMissingBean(ExceptionFilter.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public ExceptionFilter exceptionFilter() {
        LOG.info("Init TpSessionConfig ExceptionFilter.");
        return new ExceptionFilter();
    }

    @Bean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public HttpSessionIdResolver httpSessionIdResolver() {
        LOG.info("Init TpSessionConfig TpHttpSessionIdResolver.");
        TpHttpSessionIdResolver httpSessionIdResolver = new TpHttpSessionIdResolver();
        TpSessionProperties.Cookie cookie = tpSessionProperties.getCookie();
        // Writes the default into the shared properties object, so later readers of the cookie
        // name get TPSESSIONID rather than null.
        if (cookie.getName() == null) {
            cookie.setName("TPSESSIONID");
        }
        // The timeout is truncated to int, and the serializer applies it only when positive: 1800
        // gives an 1800-second cookie, while 0 keeps the -1 browser-session default.
        TpCookieSerializer cookieSerializer = new TpCookieSerializer(cookie.getName(), tpSessionProperties.getSessionTimeout().intValue()); // 可配置Cookie存放日期
        cookieSerializer.setSameSite(tpSessionProperties.getSameSite()); // 可配置
        // Ids are written and read as plain text, matching the serializer's own default.
        cookieSerializer.setUseBase64Encoding(false);
        httpSessionIdResolver.setCookieSerializer(cookieSerializer);
        return httpSessionIdResolver;
    }
}
