/*
 * Serializable holder of five strings that mirror the insert object, insert list, result map,
 * message and type of RuleResult. It can be filled through the no-argument constructor plus
 * setters, or through the five-argument constructor.
 */
package com.evletix.fsc.drools.model;

import java.io.Serializable;

public class RuleJSONResult implements Serializable {

    private static final long serialVersionUID = -8047583814271926062L;

    private String insertObject;
    private String insertList;
    private String resultMap;
    private String responseMsg;
    private String responseType;

    public RuleJSONResult() {
    }

    /**
     * Arguments go in field order: insertObject, insertList, resultMap, responseMsg, responseType.
     * All are strings, so swapping two compiles without error.
     */
    public RuleJSONResult(String insertObject, String insertList, String resultMap, String responseMsg, String responseType) {
        this.insertObject = insertObject;
        this.insertList = insertList;
        this.resultMap = resultMap;
        this.responseMsg = responseMsg;
        this.responseType = responseType;
    }

    /**
     * Static, so it is not picked up as a bean property by getter-based serializers. It just
     * exposes the serialization version constant.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getInsertObject() {
        return insertObject;
    }

    public void setInsertObject(String insertObject) {
        this.insertObject = insertObject;
    }

    public String getInsertList() {
        return insertList;
    }

    public void setInsertList(String insertList) {
        this.insertList = insertList;
    }

    public String getResultMap() {
        return resultMap;
    }

    public void setResultMap(String resultMap) {
        this.resultMap = resultMap;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }
}
