/*
 * Outcome of one call to the rule service. It holds the inserted object or list as the engine
 * returned it, an optional object array, a map of global values, and the server's response type
 * and message. DroolsServiceImpl sets only responseType and responseMsg when the reply is not
 * SUCCESS. On SUCCESS it may also set insertObject (single call) or insertList (batch), plus
 * resultMap. It never sets insertArray, which only the array and six-argument constructors or the
 * setter fill.
 */
package com.evletix.fsc.drools.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RuleResult<T> implements Serializable {

    private static final long serialVersionUID = 4153384867930431336L;

    /**
     * DroolsServiceImpl compares the server's "type" field against SUCCESS only. Any other value,
     * or a missing type, is handled as a non-success reply.
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";
    public static final String NO_RESPONSE = "NO_RESPONSE";
    public static final String MISS = "MISS";


    private T insertObject;
    private List<T> insertList;
    private Object[] insertArray;
    /**
     * Raw Map. In DroolsServiceImpl its keys are the global names sent with the request, such as
     * "resultMap" and "resultList". Its values are the parsed JSON the server returned for them,
     * not the Java objects that were sent.
     */
    private Map resultMap;
    private String responseMsg;
    private String responseType;

    public RuleResult() {
    }
    public RuleResult(T insertObject, Map resultMap, String responseMsg, String responseType) {
        this.insertObject = insertObject;
        this.resultMap = resultMap;
        this.responseMsg = responseMsg;
        this.responseType = responseType;
    }

    public RuleResult(List<T> insertList, Map resultMap, String responseMsg, String responseType) {
        this.insertList = insertList;
        this.resultMap = resultMap;
        this.responseMsg = responseMsg;
        this.responseType = responseType;
    }

    public RuleResult(Object[] insertArray, Map resultMap, String responseMsg, String responseType) {
        this.insertArray = insertArray;
        this.resultMap = resultMap;
        this.responseMsg = responseMsg;
        this.responseType = responseType;
    }

    /**
     * The only constructor that sets all six fields. The shorter overloads leave the other insert
     * fields null.
     */
    public RuleResult(T insertObject, List<T> insertList, Object[] insertArray, Map resultMap, String responseMsg, String responseType) {
        this.insertObject = insertObject;
        this.insertList = insertList;
        this.insertArray = insertArray;
        this.resultMap = resultMap;
        this.responseMsg = responseMsg;
        this.responseType = responseType;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public T getInsertObject() {
        return insertObject;
    }

    public void setInsertObject(T insertObject) {
        this.insertObject = insertObject;
    }

    public List<T> getInsertList() {
        return insertList;
    }

    public void setInsertList(List<T> insertList) {
        this.insertList = insertList;
    }

    public Object[] getInsertArray() {
        return insertArray;
    }

    public void setInsertArray(Object[] insertArray) {
        this.insertArray = insertArray;
    }

    public Map getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map resultMap) {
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

    /**
     * Arrays.toString prints the array's elements, not its identity hash, and prints "null" for a
     * null array.
     */
    @Override
    public String toString() {
        return "RuleResult{" +
                "insertObject=" + insertObject +
                ", insertList=" + insertList +
                ", insertArray=" + Arrays.toString(insertArray) +
                ", resultMap=" + resultMap +
                ", responseMsg='" + responseMsg + '\'' +
                ", responseType='" + responseType + '\'' +
                '}';
    }
}
