/*
 * An empty serializable type with serialVersionUID 1 that carries no data.
 */
package com.evletix.fsc.common.filter;

import java.io.Serializable;

/**
 * 线程内传递的审计请求信息
 */
public class LogAuditRequestVo implements Serializable {

    private static final long serialVersionUID = 1L;

}
