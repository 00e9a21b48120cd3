/*
 * Binds settings under the mybatis.custom prefix: the audit and data-privilege switches, the
 * entity field names used for version, creator, modifier and timestamps, the table and URL filter
 * lists, a fetch-size cap and nested cache settings. @RefreshScope lets Spring Cloud rebuild the
 * bean on a refresh event, but MybatisConfig copies the cache values into static fields only once.
 */
package com.evletix.fsc.mybatis.config;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;

/**
 * Mybatis个性化配置项
 */
@ConfigurationProperties(MybatisCustomProperties.MYBATIS_CUST_PREFIX)
@RefreshScope
public class MybatisCustomProperties {

    public static final String MYBATIS_CUST_PREFIX = "mybatis.custom";

    @Getter
    @Setter
    //是否开启mybatis操作审计记录
    private boolean enableMybatisAuditing = false;

    @Getter
    @Setter
    //是否开启数据权限控制
    private boolean enableDataPrivilege = true;

    @Getter
    @Setter
    //是否覆盖默认的创建人和修改人名称
    private boolean overrideDefaultName = false;

    @Getter
    @Setter
    //是否覆盖默认的创建时间和修改时间名称
    private boolean overrideDefaultTime = false;

    @Getter
    @Setter
    //乐观锁版本号字段名称，默认为version
    private String versionFieldName = "version";

    @Getter
    @Setter
    //创建人字段名称，默认为createBy
    private String createByFieldName = "createBy";

    @Getter
    @Setter
    //创建时间字段名称，默认为createDate
    private String createDateFieldName = "createDate";

    @Getter
    @Setter
    //修改人字段名称，默认为lastModifiedBy
    private String lastModifiedByFieldName = "lastModifiedBy";

    @Getter
    @Setter
    //修改时间字段名称，默认为lastModifiedDate
    private String lastModifiedDateFieldName = "lastModifiedDate";

    /**
     * Lombok drops the is prefix for this boolean field and generates isWarnWhenNoSuchField() and
     * setWarnWhenNoSuchField(), so the bound property key is
     * mybatis.custom.warn-when-no-such-field.
     */
    @Getter
    @Setter
    //创建修改人、创建修改时间、乐观锁字段都找不到时，是否以warn日志进行告知，默认为不使用warn
    private boolean isWarnWhenNoSuchField = false;

    @Getter
    @Setter
    //默认创建人和修改人
    private String defaultAuditorCode = "AUTO";

    /**
     * The four list settings have no initializer, so each stays null rather than empty when it is
     * not configured.
     */
    @Getter
    @Setter
    //需进行操作时记录用户操作的表
    private List<String> limitedTables;

    @Getter
    @Setter
    //需进行操作时记录用户操作的接口
    private List<String> limitedUrls;

    @Getter
    @Setter
    //不需要进行操作时记录用户操作的接口
    private List<String> excludedUrls;

    @Getter
    @Setter
    //需精确拦截的mappedStatement的id
    private List<String> limitedMappedStatementIds;
    //缓存的相关配置
    @Getter
    @Setter
    private Cache cache = new Cache();
    @Getter
    @Setter
    //设置获取结果集数量,默认10000
    private int maxFetchSize = 10000;

    /**
     * These values are bound from mybatis.custom.cache; clearInterval defaults to 3600 seconds and
     * renewThreshold to 120, and MybatisConfig.afterPropertiesSet copies all four values into
     * RedisLruCache.
     */
    @Getter
    @Setter
    public static class Cache{
        /**
         * 缓存超时时间，默认1小时
         */
        private long clearInterval = TimeUnit.HOURS.toSeconds(1);
        /**
         * 缓存自动刷新的时间阈值
         */
        private long renewThreshold = 2 * 60L;
        /**
         * 缓存的大小，默认4096
         */
        private int maxSize = 4 * 1024;
        /**
         * 缓存策略的处理阈值
         */
        private int bound = 99;
    }
}
