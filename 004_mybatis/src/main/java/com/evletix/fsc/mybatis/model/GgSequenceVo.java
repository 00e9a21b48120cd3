package com.evletix.fsc.mybatis.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

/**
 * Sequence configuration and counter state in one row. valid (record state, 2 = logically deleted)
 * and status (business state) are independent codes, so check both. The coded fields are boxed
 * Short values: compare them with equals or shortValue(), because == between two Short objects
 * compares identity.
 */
@Schema(name = "序列号生成规则配置")
public class GgSequenceVo implements Serializable {
    /**
     * 序列ID|主键
     */
    @Schema(name = "序列ID|主键", required = true)
    private String sequenceId;

    /**
     * 序列名称
     */
    @Schema(name = "序列名称", required = true)
    private String sequenceName;

    /**
     * 版本号
     */
    @Schema(name = "版本号", required = true)
    private Integer version;

    /**
     * 序列号类型（0：数值自增长；1：自定义字符串[按规则生成]）
     */
    @Schema(name = "序列号类型（0：数值自增长；1：自定义字符串[按规则生成]）", required = true)
    private Short seqNoType;

    /**
     * 序号增长方式（0：顺序增长；1：按年循环；2：按月循环；3：按日循环；4：按分组增长）
     */
    @Schema(name = "序号增长方式（0：顺序增长；1：按年循环；2：按月循环；3：按日循环；4：按分组增长）", required = true)
    private Short increaseType;

    /**
     * 顺序号长度
     */
    @Schema(name = "顺序号长度", required = true)
    private Short seqNoLength;

    /**
     * 当前可用号码
     */
    @Schema(name = "当前可用号码", required = true)
    private Long currentNo;

    /**
     * 每次缓存号码数量
     */
    @Schema(name = "每次缓存号码数量", required = true)
    private Integer cacheSize;

    /**
     * 当前缓存的最大可用号码
     */
    @Schema(name = "当前缓存的最大可用号码", required = false)
    private Long maxCacheNo;

    /**
     * 用途描述
     */
    @Schema(name = "用途描述", required = false)
    private String description;

    /**
     * 单号规则表达式（JEXL表达式）
     */
    @Schema(name = "单号规则表达式（JEXL表达式）", required = false)
    private String sequenceRule;

    /**
     * 生效状态。1为有效，0为无效，2为逻辑删除
     */
    @Schema(name = "生效状态。1为有效，0为无效，2为逻辑删除", required = true)
    private Short valid;

    /**
     * 下次重置时间
     */
    @Schema(name = "下次重置时间", required = false)
    private Date nextResetDate;

    /**
     * 创建人
     */
    @Schema(name = "创建人", required = false)
    private String createBy;

    /**
     * 创建时间
     */
    @Schema(name = "创建时间", required = true)
    private Date createDate;

    /**
     * 最后修改人
     */
    @Schema(name = "最后修改人", required = false)
    private String lastModifiedBy;

    /**
     * 最后修改时间
     */
    @Schema(name = "最后修改时间", required = true)
    private Date lastModifiedDate;

    /**
     * 业务状态（0：未启用；1：启用中；2：已停止）
     */
    @Schema(name = "业务状态（0：未启用；1：启用中；2：已停止）", required = true)
    private Short status;

    /**
     * Keep this at 1L. Changing it makes instances serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 序列ID|主键
     *
     * @return sequence_id 序列ID|主键
     */
    public String getSequenceId() {
        return sequenceId;
    }

    /**
     * 序列ID|主键
     *
     * @param sequenceId 序列ID|主键
     */
    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    /**
     * 序列名称
     *
     * @return sequence_name 序列名称
     */
    public String getSequenceName() {
        return sequenceName;
    }

    /**
     * 序列名称
     *
     * @param sequenceName 序列名称
     */
    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    /**
     * 版本号
     *
     * @return version 版本号
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * 版本号
     *
     * @param version 版本号
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * 序列号类型（0：数值自增长；1：自定义字符串[按规则生成]）
     *
     * @return seq_no_type 序列号类型（0：数值自增长；1：自定义字符串[按规则生成]）
     */
    public Short getSeqNoType() {
        return seqNoType;
    }

    /**
     * 序列号类型（0：数值自增长；1：自定义字符串[按规则生成]）
     *
     * @param seqNoType 序列号类型（0：数值自增长；1：自定义字符串[按规则生成]）
     */
    public void setSeqNoType(Short seqNoType) {
        this.seqNoType = seqNoType;
    }

    /**
     * 序号增长方式（0：顺序增长；1：按年循环；2：按月循环；3：按日循环；4：按分组增长）
     *
     * @return increase_type 序号增长方式（0：顺序增长；1：按年循环；2：按月循环；3：按日循环；4：按分组增长）
     */
    public Short getIncreaseType() {
        // Codes 1 to 3 cycle by year, month or day, and 4 counts per group. Nothing here checks
        // that a value is one of the documented codes.
        return increaseType;
    }

    /**
     * 序号增长方式（0：顺序增长；1：按年循环；2：按月循环；3：按日循环；4：按分组增长）
     *
     * @param increaseType 序号增长方式（0：顺序增长；1：按年循环；2：按月循环；3：按日循环；4：按分组增长）
     */
    public void setIncreaseType(Short increaseType) {
        this.increaseType = increaseType;
    }

    /**
     * 顺序号长度
     *
     * @return seq_no_length 顺序号长度
     */
    public Short getSeqNoLength() {
        return seqNoLength;
    }

    /**
     * 顺序号长度
     *
     * @param seqNoLength 顺序号长度
     */
    public void setSeqNoLength(Short seqNoLength) {
        this.seqNoLength = seqNoLength;
    }

    /**
     * 当前可用号码
     *
     * @return current_no 当前可用号码
     */
    public Long getCurrentNo() {
        return currentNo;
    }

    /**
     * 当前可用号码
     *
     * @param currentNo 当前可用号码
     */
    public void setCurrentNo(Long currentNo) {
        this.currentNo = currentNo;
    }

    /**
     * 每次缓存号码数量
     *
     * @return cache_size 每次缓存号码数量
     */
    public Integer getCacheSize() {
        return cacheSize;
    }

    /**
     * 每次缓存号码数量
     *
     * @param cacheSize 每次缓存号码数量
     */
    public void setCacheSize(Integer cacheSize) {
        this.cacheSize = cacheSize;
    }

    /**
     * 当前缓存的最大可用号码
     *
     * @return max_cache_no 当前缓存的最大可用号码
     */
    public Long getMaxCacheNo() {
        // This value is optional and may be null. Check it before doing arithmetic, or the
        // unboxing throws NullPointerException.
        return maxCacheNo;
    }

    /**
     * 当前缓存的最大可用号码
     *
     * @param maxCacheNo 当前缓存的最大可用号码
     */
    public void setMaxCacheNo(Long maxCacheNo) {
        this.maxCacheNo = maxCacheNo;
    }

    /**
     * 用途描述
     *
     * @return description 用途描述
     */
    public String getDescription() {
        return description;
    }

    /**
     * 用途描述
     *
     * @param description 用途描述
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 单号规则表达式（JEXL表达式）
     *
     * @return sequence_rule 单号规则表达式（JEXL表达式）
     */
    public String getSequenceRule() {
        // Holds the JEXL expression as plain text. It is neither parsed nor validated here.
        return sequenceRule;
    }

    /**
     * 单号规则表达式（JEXL表达式）
     *
     * @param sequenceRule 单号规则表达式（JEXL表达式）
     */
    public void setSequenceRule(String sequenceRule) {
        this.sequenceRule = sequenceRule;
    }

    /**
     * 生效状态。1为有效，0为无效，2为逻辑删除
     *
     * @return valid 生效状态。1为有效，0为无效，2为逻辑删除
     */
    public Short getValid() {
        return valid;
    }

    /**
     * 生效状态。1为有效，0为无效，2为逻辑删除
     *
     * @param valid 生效状态。1为有效，0为无效，2为逻辑删除
     */
    public void setValid(Short valid) {
        this.valid = valid;
    }

    /**
     * 下次重置时间
     *
     * @return next_reset_date 下次重置时间
     */
    public Date getNextResetDate() {
        // Returns the stored Date object itself, and Date is mutable. A caller that changes the
        // returned value also changes this object.
        return nextResetDate;
    }

    /**
     * 下次重置时间
     *
     * @param nextResetDate 下次重置时间
     */
    public void setNextResetDate(Date nextResetDate) {
        this.nextResetDate = nextResetDate;
    }

    /**
     * 创建人
     *
     * @return create_by 创建人
     */
    public String getCreateBy() {
        return createBy;
    }

    /**
     * 创建人
     *
     * @param createBy 创建人
     */
    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    /**
     * 创建时间
     *
     * @return create_date 创建时间
     */
    public Date getCreateDate() {
        // Returns the stored mutable Date. Copy it before changing it, or this record changes too.
        return createDate;
    }

    /**
     * 创建时间
     *
     * @param createDate 创建时间
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * 最后修改人
     *
     * @return last_modified_by 最后修改人
     */
    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    /**
     * 最后修改人
     *
     * @param lastModifiedBy 最后修改人
     */
    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    /**
     * 最后修改时间
     *
     * @return last_modified_date 最后修改时间
     */
    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    /**
     * 最后修改时间
     *
     * @param lastModifiedDate 最后修改时间
     */
    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    /**
     * 业务状态（0：未启用；1：启用中；2：已停止）
     *
     * @return status 业务状态（0：未启用；1：启用中；2：已停止）
     */
    public Short getStatus() {
        return status;
    }

    /**
     * 业务状态（0：未启用；1：启用中；2：已停止）
     *
     * @param status 业务状态（0：未启用；1：启用中；2：已停止）
     */
    public void setStatus(Short status) {
        this.status = status;
    }
}
