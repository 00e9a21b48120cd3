package com.evletix.fsc.bpm.constant;

/**
 * 描述: Bpm常量
 */
public class BpmConstants {

    /**
     *  transFlag
     */
    public static final String BPM_TRANS_FLAG = "transFlag";



    /**
     *  End
     */
    public static final String BPM_NODE_ENDNODE = "End";

    /**
     *  Start
     */
    public static final String BPM_NODE_STARTNODE = "Start";

    /**
     *  Created
     */
    public static final String BPM_STATUS_CREATED = "Created";

    /**
     *  Ready
     */
    public static final String BPM_STATUS_READY = "Ready";

    /**
     *  Reserved
     */
    public static final String BPM_STATUS_RESERVED = "Reserved";

    /**
     *  InProgress
     */
    public static final String BPM_STATUS_IN_PROGRESS = "InProgress";

    /**
     *  Suspended
     */
    public static final String BPM_STATUS_SUSPENDED = "Suspended";

    /**
     *  Completed
     */
    public static final String BPM_STATUS_COMPLETED = "Completed";

    /**
     *  Failed
     */
    public static final String BPM_STATUS_FAILED = "Failed";

    /**
     *  Error
     */
    public static final String BPM_STATUS_ERROR = "Error";

    /**
     *  Exited
     */
    public static final String BPM_STATUS_EXITED = "Exited";

    /**
     *  Obsolete
     */
    public static final String BPM_STATUS_OBSOLETE = "Obsolete";

    /**
     * Pending
     */
    public static final String TASK_STATUS_PENDING = "Pending";

    /**
     * Processing
     */
    public static final String TASK_STATUS_PROCESSING = "Processing";

    /**
     * Processed
     */
    public static final String TASK_STATUS_PROCESSED = "Processed";


    /**
     * Important
     */
    public static final String TASK_STATUS_IMPORTANT = "Important";

    /**
     * SUCCESS
     */
    public static final String STATUS_SUCCESS = "SUCCESS";

    /**
     * "0000"
     */
    public static final String RESPONSE_SUCCESS = "0000";

    /**
     * "1000"
     */
    public static final String RESPONSE_FAILURE = "1000";

    /**
     * invoke success
     */
    public static final String INVOKE_SUCCESS = "1";

    /**
     * invoke failure
     */
    public static final String INVOKE_FAILURE = "0";

    /**
     * innerProductCode
     */
    public static final String INNER_PRODUCT_CODE = "innerProductCode";

    /**
     * riskCode
     */
    public static final String RISK_CODE = "riskCode";

    /**
     * department
     */
    public static final String DEPARTMENT = "department";

    /**
     * Administrators
     */
    public static final String GROUP_ADMINISTRATORS = "Administrators";








}
