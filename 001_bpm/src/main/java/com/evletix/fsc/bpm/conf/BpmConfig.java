/*
 * Binds settings under the bpm prefix through its setters and publishes two beans, a BeanManager
 * and a BpmHandlerAspect, logging each one as it is built. The component scan also brings in
 * components from the bpm dao and service packages.
 */
package com.evletix.fsc.bpm.conf;

import com.evletix.fsc.bpm.aop.BpmHandlerAspect;
import com.evletix.fsc.bpm.util.BeanManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

@ConfigurationProperties(prefix = "bpm")
@ComponentScan(basePackages = {"com.evletix.fsc.bpm.dao","com.evletix.fsc.bpm.service"})
public class BpmConfig {
    // Uses the runtime class, so a subclass logs under its own name.
    protected final Logger LOG = LoggerFactory.getLogger(this.getClass());

    // Spring's relaxed binding fills these fields, so a key such as bpm.kie-server-url reaches
    // setKieServerUrl; a key that is not set leaves its field null.
    private String kieServerUsername;
    private String kieServerPassword;
    private String kieServerUrl;
    private String dispatchUrl;
    // Boxed Long, so an unset timeout stays null rather than zero; the unit is not fixed here.
    private Long kieServerTimeout;
    private String claimsApiUrl;

    // Each @Bean method calls the no-argument constructor for a fresh instance.
    @Bean
    public BeanManager beanManager() {
        LOG.info("BpmConfig Init BeanManager!");
        return new BeanManager();
    }

    @Bean
    public BpmHandlerAspect bpmHandlerAspect() {
        LOG.info("BpmConfig Init BpmHandlerAspect!");
        return new BpmHandlerAspect();
    }

    public String getKieServerUsername() {
        return kieServerUsername;
    }

    public void setKieServerUsername(String kieServerUsername) {
        this.kieServerUsername = kieServerUsername;
    }

    public String getKieServerPassword() {
        return kieServerPassword;
    }

    public void setKieServerPassword(String kieServerPassword) {
        this.kieServerPassword = kieServerPassword;
    }

    public String getKieServerUrl() {
        return kieServerUrl;
    }

    public void setKieServerUrl(String kieServerUrl) {
        this.kieServerUrl = kieServerUrl;
    }

    public String getDispatchUrl() {
        return dispatchUrl;
    }

    public void setDispatchUrl(String dispatchUrl) {
        this.dispatchUrl = dispatchUrl;
    }

    public Long getKieServerTimeout() {
        return kieServerTimeout;
    }

    public void setKieServerTimeout(Long kieServerTimeout) {
        this.kieServerTimeout = kieServerTimeout;
    }

    public String getClaimsApiUrl() {
        return claimsApiUrl;
    }

    public void setClaimsApiUrl(String claimsApiUrl) {
        this.claimsApiUrl = claimsApiUrl;
    }

}
