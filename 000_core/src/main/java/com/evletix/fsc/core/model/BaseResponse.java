/*
 * Serializable envelope returned by endpoints and error paths. It holds a response code, a
 * message, an optional payload, and trace and span identifiers that are set after construction.
 */
package com.evletix.fsc.core.model;

import java.io.Serializable;

/**
 * 统一的接口返回对象
 */
public class BaseResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String resCode;

    private String resMsg;

    private T data;

    /**
     * Filled only through its setter; it stays null unless a caller sets it after construction.
     */
    private String traceID;

    private String spanID;

    /**
     * Leaves every field null.
     */
    public BaseResponse() {
    }

    public BaseResponse(String resCode, String resMsg) {
        this.resCode = resCode;
        this.resMsg = resMsg;
    }

    public BaseResponse(String resCode, String resMsg, T data) {
        this(resCode, resMsg);
        this.data = data;
    }

    public String getResCode() {
        return resCode;
    }

    public String getResMsg() {
        return resMsg;
    }

    public T getData() {
        return data;
    }

    public String getTraceID() {
        return traceID;
    }

    public void setTraceID(String traceID) {
        this.traceID = traceID;
    }

    public String getSpanID() {
        return spanID;
    }

    public void setSpanID(String spanID) {
        this.spanID = spanID;
    }
}
