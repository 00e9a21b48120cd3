/*
 * Holds shared string constants: session and token key names, cache key prefixes, placeholder
 * tokens for expressions, and date patterns. The class is marked deprecated for removal, so new
 * code should not add to it.
 */
package com.evletix.fsc.common.constant;

@Deprecated(forRemoval = true)
public class CommonConstant {

    public static final String TP_SESSION_KEY = "TPSESSIONKEY";
    public static final String TP_TOKEN_KEY = "TPTOKEN";
    public static final String TP_USERCODE_KEY = "userCode";
    public static final String TP_REDIS_DATA_PRIVILEGE_KEY = "DataPrivilegeRule:";
    public static final String TP_REDIS_LIMITED_TABLES_KEY = "limitedTables";

    /**
     * These tokens are matched literally, braces included, so callers must use the exact spelling
     * shown here.
     */
    public static final String TP_EL_USE_CODE = "{uesrCode}";
    public static final String TP_EL_ROLE_CODE = "{roleCode}";
    public static final String TP_EL_DEPARTMENT_CODE = "{departmentCode}";
    public static final String TP_EL_AGENT_CODE = "{agentCode}";


    /**
     * The patterns follow the usual date-format letters and produce fixed widths: 17 digits for
     * milliseconds, 14 for seconds, 8 for day, 6 for month and 4 for year.
     */
    public static final String DATE_FORMAT_M_SECOND = "yyyyMMddHHmmssSSS";
    public static final String DATE_FORMAT_SECOND = "yyyyMMddHHmmss";
    public static final String DATE_FORMAT_DAY = "yyyyMMdd";
    public static final String DATE_FORMAT_MONTH = "yyyyMM";
    public static final String DATE_FORMAT_YEAR = "yyyy";

}
