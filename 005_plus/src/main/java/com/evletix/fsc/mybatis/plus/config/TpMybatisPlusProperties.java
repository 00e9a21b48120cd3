/*
 * Holds one setting, the database type, bound from properties under mybatis-plus.custom. The
 * refresh scope lets Spring Cloud recreate the bean when configuration is refreshed.
 */
package com.evletix.fsc.mybatis.plus.config;

import com.baomidou.mybatisplus.annotation.DbType;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;

/**
 * mybatis plus 自定义属性定义
 */

@ConfigurationProperties(prefix = "mybatis-plus.custom")
@RefreshScope
public class TpMybatisPlusProperties {

    /**
    * DBTYPE
    * */
    public DbType dbType;

    public DbType getDbType() {
        return dbType;
    }

    public void setDbType(DbType dbType) {
        this.dbType = dbType;
    }
}
