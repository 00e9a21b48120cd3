/*
 * Unchecked exception that carries a response code alongside its message; ExceptionFilter copies
 * that code into the JSON error body.
 */
package com.evletix.fsc.core.exception;

/**
 * 框架业务异常，携带返回码
 */
public class TpcloudException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * 未指定返回码时的系统错误码
     */
    public static final String DEFAULT_RES_CODE = "0017";

    /**
     * Set once at construction and never changed; it is null only if the two-argument constructor
     * receives null.
     */
    private final String resCode;

    public TpcloudException(String message) {
        this(message, DEFAULT_RES_CODE);
    }

    public TpcloudException(String message, String resCode) {
        super(message);
        this.resCode = resCode;
    }

    public String getResCode() {
        return resCode;
    }
}
