package com.evletix.fsc.common.config;

import com.evletix.fsc.common.filter.AuditLog;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 公共配置项
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "app.common")
public class CommonProperties {

    //应用名称，未配置resourceRootId时作为API资源根节点编码
    private String applicationName;

    //API资源根节点编码
    private String resourceRootId;

    //API资源根节点名称
    private String resourceRootName;

    //应用在网关上的url前缀
    private String urlPrefixOnGateway;

    //是否将API资源注册到Redis
    private boolean enableApiResourceRegister = false;

    //审计日志总开关
    private boolean enableAuditLog = false;

    //审计日志路径配置
    private List<AuditLog> auditLogs = new ArrayList<>();

    //审计日志记录的最大请求负载长度
    private Integer auditLogMaxRequestPayloadLength;

    //审计日志记录的最大响应负载长度
    private Integer auditLogMaxResponsePayloadLength;

    //系统服务地址，以/结尾，业务号生成使用
    private String systemApiUrl;
}
