/*
 * Registers the reactive gateway filters when the application is a reactive web application with
 * WebFlux security and the gateway GlobalFilter type on the classpath. Within this configuration
 * the token pre-filter is created unconditionally, carrying an instance id from AppIdGenerator and
 * the app token key from TpSecurityProperties. The IP allow/deny filter and the logout filter are
 * each created by default, and are left out only when their app.security property holds a value
 * other than true.
 */
package com.evletix.fsc.security.config;

import com.evletix.fsc.security.filter.reactive.TpServerIpAddressFilter;
import com.evletix.fsc.security.filter.reactive.TpServerLogoutFilter;
import com.evletix.fsc.security.filter.reactive.TpTokenGatewayPreFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.security.SecurityProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;

@Configuration
@EnableConfigurationProperties({SecurityProperties.class, TpSecurityProperties.class})
@ConditionalOnClass({EnableWebFluxSecurity.class, GlobalFilter.class})
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
public class TpGatewayConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(TpGatewayConfig.class);

    // A new generator is created on each call, so the INSTANCE system property and the process id
    // are read at the moment of the call.
    private static String getAppId(Environment env) {
        return new AppIdGenerator(env).toString();
    }

    @Bean
    public TpTokenGatewayPreFilter tpTokenGatewayPreFilter(Environment env, TpSecurityProperties tpSecurity) {
        LOGGER.info("TpHttpClientConfig Init TpAppTokenInterceptor");
        // The id is fixed when the bean is built; a later change to the INSTANCE property does not
        // reach this filter.
        String appId = getAppId(env);
        TpTokenGatewayPreFilter tpTokenGatewayPreFilter = new TpTokenGatewayPreFilter(appId);
        tpTokenGatewayPreFilter.setAppTokenKey(tpSecurity.getAppTokenKey());
        return tpTokenGatewayPreFilter;
    }

    // matchIfMissing = true makes the filter exist by default; only an explicit value other than
    // true removes it.
    @Bean
    @ConditionalOnProperty(name = "app.security.enableIpAddressFilter", havingValue = "true", matchIfMissing = true)
    public TpServerIpAddressFilter tpServerIpAddressFilter(TpSecurityProperties tpSecurity) {
        LOGGER.info("TpGatewayConfig Init TpServerIpAddressFilter");
        // The allow and deny lists are handed over as they are read from the properties when the
        // bean is built.
        return new TpServerIpAddressFilter(tpSecurity.getAllowList(), tpSecurity.getDenyList());
    }

    // Same default-on rule as the IP filter: absent property means the logout filter is
    // registered.
    @Bean
    @ConditionalOnProperty(name = "app.security.enableHttpLogoutFilter", havingValue = "true", matchIfMissing = true)
    public TpServerLogoutFilter tpServerLogoutFilter() {
        LOGGER.info("TpGatewayConfig Init TpServerLogoutFilter");
        return new TpServerLogoutFilter();
    }


}
