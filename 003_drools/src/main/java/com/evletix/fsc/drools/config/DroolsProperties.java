/*
 * Binds the drools.* settings: the KIE Server address and login, a timeout, and socket and connect
 * timeouts in milliseconds.
 */
package com.evletix.fsc.drools.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 规则服务(KIE Server)配置项
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "drools")
public class DroolsProperties {

    private String kieServerUrl;
    private String kieServerUsername;
    private String kieServerPassword;
    private Long kieServerTimeout;
    //读超时(ms)
    private Integer socketTimeout;
    //连接超时(ms)
    private Integer connectTimeout;
}
