package com.evletix.fsc.mybatis.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * One row of counter state per group code. seqNoLength, currentNo, cacheSize and maxCacheNo match
 * the same-named fields of GgSequenceVo. The required flags only document the API and are not
 * checked here. Every field is a boxed type, so an unset value reads back as null, and unboxing it
 * throws NullPointerException.
 */
@Schema(name = "序列分组号码表")
public class GgSequenceGroupVo implements Serializable {
    /**
     * 序列分组编码|主键（由序列前缀组成）
     */
    @Schema(name = "序列分组编码|主键（由序列前缀组成）", required = true)
    private String seqGroupCode;

    /**
     * 序列ID
     */
    @Schema(name = "序列ID", required = true)
    private String sequenceId;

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
     * Keep this at 1L. Changing it makes instances serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 序列分组编码|主键（由序列前缀组成）
     *
     * @return seq_group_code 序列分组编码|主键（由序列前缀组成）
     */
    public String getSeqGroupCode() {
        return seqGroupCode;
    }

    /**
     * 序列分组编码|主键（由序列前缀组成）
     *
     * @param seqGroupCode 序列分组编码|主键（由序列前缀组成）
     */
    public void setSeqGroupCode(String seqGroupCode) {
        this.seqGroupCode = seqGroupCode;
    }

    /**
     * 序列ID
     *
     * @return sequence_id 序列ID
     */
    public String getSequenceId() {
        return sequenceId;
    }

    /**
     * 序列ID
     *
     * @param sequenceId 序列ID
     */
    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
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
}
