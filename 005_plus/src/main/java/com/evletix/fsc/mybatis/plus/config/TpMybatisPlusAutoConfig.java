/*
 * Registers the Spring beans that customize MyBatis-Plus: a handler that adds mapper metadata per
 * table, an SQL injector, a pagination inner interceptor, and a top-level interceptor built from
 * the InnerInterceptor beans. Each of the four bean methods backs off when the application already
 * defines a matching bean. The class is ordered before
 * MybatisPlusInnerInterceptorAutoConfiguration, so these definitions are registered first.
 */
package com.evletix.fsc.mybatis.plus.config;

import com.baomidou.mybatisplus.autoconfigure.MybatisPlusInnerInterceptorAutoConfiguration;
import com.baomidou.mybatisplus.core.handlers.PostInitTableInfoHandler;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.InnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.evletix.fsc.mybatis.base.MybatisInterceptorHelper;
import com.evletix.fsc.mybatis.plus.helper.TpPostInitTableInfoHandler;
import com.evletix.fsc.mybatis.plus.injector.TpDefaultSqlInjector;
import com.evletix.fsc.mybatis.plus.interceptor.TpMybatisPlusInterceptor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Configuration
@AutoConfigureBefore(MybatisPlusInnerInterceptorAutoConfiguration.class)
public class TpMybatisPlusAutoConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(TpMybatisPlusAutoConfig.class);

    /**
     * 为每个 TableInfo 注册 BaseResultMap 及通用 sql 片段
     */
    @Bean
    @ConditionalOnMissingBean
    public PostInitTableInfoHandler tpPostInitTableInfoHandler(){
        return new TpPostInitTableInfoHandler();
    }

    /**
     * With no value given, the missing-bean condition matches on the method's return type, so any
     * existing TpDefaultSqlInjector bean suppresses this one.
     */
    @Bean
    @ConditionalOnMissingBean
    public TpDefaultSqlInjector tpDefaultSqlInjector() {
        return new TpDefaultSqlInjector();
    }


    /**
     * Supplies a pagination interceptor, which selectPage needs for paging, unless the application
     * declares its own PaginationInnerInterceptor.
     */
    @Order(1)
    @Bean
    @ConditionalOnMissingBean
    public PaginationInnerInterceptor paginationInnerInterceptor() {
        return new PaginationInnerInterceptor();
    }


    /**
     * Created only when at least one InnerInterceptor bean exists and no MybatisPlusInterceptor
     * bean has been defined. The injected list gathers every InnerInterceptor bean in the context.
     */
    @Order(10000)
    @Bean
    @ConditionalOnBean(value = InnerInterceptor.class)
    @ConditionalOnMissingBean(value = MybatisPlusInterceptor.class)
    public TpMybatisPlusInterceptor mybatisPlusInterceptor(MybatisInterceptorHelper mybatisInterceptorHelper,
                                                           List<InnerInterceptor> innerInterceptorList) {
        LOGGER.info("TpMybatisPlusAutoConfig.mybatisPlusInterceptor creating..");
        TpMybatisPlusInterceptor mybatisPlusInterceptor = new TpMybatisPlusInterceptor(mybatisInterceptorHelper);
        // The inner interceptors reach this interceptor only through this list, so an
        // InnerInterceptor that is not a Spring bean takes no part.
        mybatisPlusInterceptor.setInterceptors(innerInterceptorList);
        return mybatisPlusInterceptor;
    }
}
