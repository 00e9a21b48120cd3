/*
 * Holds one BPM message record that links a process instance and a business item, with validity
 * dates and audit fields. Every field is mutable, and each setter returns the same object, so
 * calls can be chained, as in new BpmMessageProcess().setMsgId(1).setTitle(t). equals, hashCode
 * and toString all cover the same eighteen fields, so two records match only when every field
 * matches.
 */
package com.evletix.fsc.bpm.po;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * BpmMessageProcess
 */
public class BpmMessageProcess implements Serializable{

    /**
     * 流水id
     */
    private Integer msgId;
    /**
     * 消息类型
     */
    private String msgType;
    /**
     * 前台标识或bpm
     */
    private String actiontpye;
    /**
     * 流程id
     */
    private Long processInstanceId;
    /**
     * 用户code
     */
    private String userCode;
    /**
     * 保单号
     */
    private String businessId;
    /**
     * 业务类型
     */
    private String businessType;
    /**
     * 处理类型
     */
    private String status;
    /**
     * 标题
     */
    private String title;
    /**
     * 内容详情
     */
    private String content;
    /**
     * 生效时间
     */
    private Date validDate;
    /**
     * 失效时间
     */
    private Date invalidDate;
    /**
     * 备注
     */
    private String remark;
    /**
     * 生效标识
     */
    private Boolean validInd;
    /**
     * 创建人代码
     */
    private String creatorCode;
    /**
     * 创建时间
     */
    private Date createTime;
    /**
     * 更新人代码
     */
    private String updaterCode;
    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * Fixed at 1, so deserialization checks this value instead of an id computed from the class
     * shape; change it only when older serialized forms must be rejected.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Value equality over all eighteen fields; it must stay in step with hashCode so that equal
     * records hash alike.
     */
    @Override
    public boolean equals(Object that) {
        // The same reference returns true before any field is compared.
        if (this == that) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // BpmMessageProcess, even with identical fields.
        if (that == null || getClass() != that.getClass()) {
            return false;
        }
        BpmMessageProcess other = (BpmMessageProcess) that;
        // Objects.equals treats two nulls as equal, so two records with the same fields left
        // unset, such as remark, still match.
        return Objects.equals(this.msgId, other.msgId)
            && Objects.equals(this.msgType, other.msgType)
            && Objects.equals(this.actiontpye, other.actiontpye)
            && Objects.equals(this.processInstanceId, other.processInstanceId)
            && Objects.equals(this.userCode, other.userCode)
            && Objects.equals(this.businessId, other.businessId)
            && Objects.equals(this.businessType, other.businessType)
            && Objects.equals(this.status, other.status)
            && Objects.equals(this.title, other.title)
            && Objects.equals(this.content, other.content)
            && Objects.equals(this.validDate, other.validDate)
            && Objects.equals(this.invalidDate, other.invalidDate)
            && Objects.equals(this.remark, other.remark)
            && Objects.equals(this.validInd, other.validInd)
            && Objects.equals(this.creatorCode, other.creatorCode)
            && Objects.equals(this.createTime, other.createTime)
            && Objects.equals(this.updaterCode, other.updaterCode)
            && Objects.equals(this.updateTime, other.updateTime);
    }

    /**
     * Adding or removing a field here needs the same change in equals, or equal records could land
     * in different hash buckets.
     */
    @Override
    public int hashCode() {
        // Hashes the fields in declaration order through Objects.hash, where a null field adds 0;
        // because setters change these fields, a record used as a HashMap key or HashSet element
        // must not be modified while it is stored.
        return Objects.hash(msgId, msgType, actiontpye, processInstanceId, userCode, businessId, businessType, status, title, content, validDate, invalidDate, remark, validInd, creatorCode, createTime, updaterCode, updateTime);
    }

    @Override
    public String toString() {
        // Builds the text by hand in field order, opening a brace here that the final append
        // closes.
        StringBuilder sb = new StringBuilder("{");
        // Integer, Long and Boolean fields are written without quotes, so a null id prints as
        // "msgId":null.
        sb.append("\"msgId\":").append(msgId);
        // Text fields are wrapped in quotes as they are, so a null msgType prints as
        // "msgType":"null".
        sb.append(",\"msgType\":\"").append(msgType).append('\"');
        sb.append(",\"actiontpye\":\"").append(actiontpye).append('\"');
        sb.append(",\"processInstanceId\":").append(processInstanceId);
        sb.append(",\"userCode\":\"").append(userCode).append('\"');
        sb.append(",\"businessId\":\"").append(businessId).append('\"');
        sb.append(",\"businessType\":\"").append(businessType).append('\"');
        sb.append(",\"status\":\"").append(status).append('\"');
        sb.append(",\"title\":\"").append(title).append('\"');
        sb.append(",\"content\":\"").append(content).append('\"');
        // Dates are appended through Date.toString, so the value is that method's text form inside
        // quotes, not a numeric timestamp.
        sb.append(",\"validDate\":\"").append(validDate).append('\"');
        sb.append(",\"invalidDate\":\"").append(invalidDate).append('\"');
        sb.append(",\"remark\":\"").append(remark).append('\"');
        sb.append(",\"validInd\":").append(validInd);
        sb.append(",\"creatorCode\":\"").append(creatorCode).append('\"');
        sb.append(",\"createTime\":\"").append(createTime).append('\"');
        sb.append(",\"updaterCode\":\"").append(updaterCode).append('\"');
        sb.append(",\"updateTime\":\"").append(updateTime).append('\"');
        sb.append('}');
        return sb.toString();
    }

    public Integer getMsgId() {
        return msgId;
    }

    /**
     * Each setter stores its argument without checks, so null is accepted, and returns this to
     * allow chained calls.
     */
    public BpmMessageProcess setMsgId(Integer msgId) {
        this.msgId = msgId;
        return this;
    }

    public String getMsgType() {
        return msgType;
    }

    public BpmMessageProcess setMsgType(String msgType) {
        this.msgType = msgType;
        return this;
    }

    /**
     * Accessor names follow the field name actiontpye, so any property derived from them, like the
     * toString key, uses that name.
     */
    public String getActiontpye() {
        return actiontpye;
    }

    public BpmMessageProcess setActiontpye(String actiontpye) {
        this.actiontpye = actiontpye;
        return this;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    /**
     * Takes a boxed Long, while msgId is an Integer; both may hold null.
     */
    public BpmMessageProcess setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
        return this;
    }

    public String getUserCode() {
        return userCode;
    }

    public BpmMessageProcess setUserCode(String userCode) {
        this.userCode = userCode;
        return this;
    }

    public String getBusinessId() {
        return businessId;
    }

    public BpmMessageProcess setBusinessId(String businessId) {
        this.businessId = businessId;
        return this;
    }

    public String getBusinessType() {
        return businessType;
    }

    public BpmMessageProcess setBusinessType(String businessType) {
        this.businessType = businessType;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public BpmMessageProcess setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public BpmMessageProcess setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getContent() {
        return content;
    }

    public BpmMessageProcess setContent(String content) {
        this.content = content;
        return this;
    }

    public Date getValidDate() {
        return validDate;
    }

    public BpmMessageProcess setValidDate(Date validDate) {
        this.validDate = validDate;
        return this;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public BpmMessageProcess setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public BpmMessageProcess setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public Boolean getValidInd() {
        return validInd;
    }

    /**
     * A Boolean wrapper, so the flag has three states, true, false or unset null, and toString
     * prints it unquoted.
     */
    public BpmMessageProcess setValidInd(Boolean validInd) {
        this.validInd = validInd;
        return this;
    }

    public String getCreatorCode() {
        return creatorCode;
    }

    public BpmMessageProcess setCreatorCode(String creatorCode) {
        this.creatorCode = creatorCode;
        return this;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public BpmMessageProcess setCreateTime(Date createTime) {
        this.createTime = createTime;
        return this;
    }

    public String getUpdaterCode() {
        return updaterCode;
    }

    public BpmMessageProcess setUpdaterCode(String updaterCode) {
        this.updaterCode = updaterCode;
        return this;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    /**
     * Stores only the value passed in; nothing in this class fills in the current time for the
     * audit fields.
     */
    public BpmMessageProcess setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
        return this;
    }
}
