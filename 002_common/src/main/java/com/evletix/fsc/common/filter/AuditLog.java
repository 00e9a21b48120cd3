/*
 * Holds one audit-log rule: an Ant-style path, plus flags for enabling it and for logging the
 * request and the response.
 */
package com.evletix.fsc.common.filter;

import lombok.Getter;
import lombok.Setter;

/**
 * 审计日志路径配置
 */
@Getter
@Setter
public class AuditLog {

    //ANT风格的请求路径
    private String path;

    private boolean enabled = true;

    //是否记录请求负载
    private boolean includeRequest = true;

    //是否记录响应状态及负载
    private boolean includeResponse = false;
}
