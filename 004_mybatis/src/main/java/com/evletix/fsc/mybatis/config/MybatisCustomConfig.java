/*
 * Registers MybatisCustomProperties as a bound configuration-properties bean; MybatisConfig is
 * ordered after this class so that it can inject those properties.
 */
package com.evletix.fsc.mybatis.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Mybatis个性化配置类
 */
@Configuration
@EnableConfigurationProperties(MybatisCustomProperties.class)
public class MybatisCustomConfig {
    protected final Logger LOG = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private MybatisCustomProperties mybatisCustomProperties;

    public MybatisCustomConfig() {
        LOG.debug("Init MybatisCustomConfig.");
    }
}
