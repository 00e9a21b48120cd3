/*
 * A serializable bean with three string fields, each reached through a plain getter and setter,
 * that holds one record of a sequence number that was generated but left unused. It carries a
 * time-based id used for ordering, the key of the owning sequence or sequence group, and the
 * number itself as text. The Swagger Schema annotations describe it for API docs.
 */
package com.evletix.fsc.mybatis.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

@Schema(name = "序列遗漏号码表")
public class GgSequenceLostVo implements Serializable {
    /**
     * 逻辑主键（按时间生成用于排序）
     */
    @Schema(name = "逻辑主键（按时间生成用于排序）", required = true)
    private String id;

    /**
     * 序列遗漏编码（序列ID或序列分组编码）
     */
    @Schema(name = "序列遗漏编码（序列ID或序列分组编码）", required = true)
    private String seqLostKey;

    /**
     * 已生成的单号
     */
    @Schema(name = "已生成的单号", required = true)
    private String seqNo;

    /**
     * Fixed serial version, so serialized copies stay readable while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 逻辑主键（按时间生成用于排序）
     *
     * @return id 逻辑主键（按时间生成用于排序）
     */
    public String getId() {
        return id;
    }

    /**
     * 逻辑主键（按时间生成用于排序）
     *
     * @param id 逻辑主键（按时间生成用于排序）
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 序列遗漏编码（序列ID或序列分组编码）
     *
     * @return seq_lost_key 序列遗漏编码（序列ID或序列分组编码）
     */
    public String getSeqLostKey() {
        return seqLostKey;
    }

    /**
     * 序列遗漏编码（序列ID或序列分组编码）
     *
     * @param seqLostKey 序列遗漏编码（序列ID或序列分组编码）
     */
    public void setSeqLostKey(String seqLostKey) {
        this.seqLostKey = seqLostKey;
    }

    /**
     * 已生成的单号
     *
     * @return seq_no 已生成的单号
     */
    public String getSeqNo() {
        return seqNo;
    }

    /**
     * 已生成的单号
     *
     * @param seqNo 已生成的单号
     */
    public void setSeqNo(String seqNo) {
        this.seqNo = seqNo;
    }
}
