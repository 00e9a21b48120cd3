/*
 * Holds short string prefixes for audit-log sequence numbers, one for each audit category.
 */
package com.evletix.fsc.common.constant;

public class SequencePreFix {
    /**
     * 特殊操作审计前缀
     */
    public static final String SpecialAuditLog = "SAL";

    /**
     * 基础数据操作审计前缀
     */
    public static final String BasicAuditLog = "BAL";
}
