package com.evletix.fsc.bpm.constant;

/**
 * 描述: BpmMessageConstants
 *
 */
public interface BpmMessageConstants {




    /**
     * 流程触发消息类型
     */
    String MESSAGE_TYPE_TRIGGER_PROCESS = "0";

    /**
     * 非流程触发消息类型
     */
    String MESSAGE_TYPE_NOTIFICATION = "1";








    /**
     * 理赔准备
     */
    String MESSAGE_ACTION_CLAIM_PREPARATION = "0";

    /**
     * 归档
     */
    String MESSAGE_ACTION_DOC_ARCHIVE = "1";

    /**
     * 发送通知
     */
    String MESSAGE_ACTION_NOTIFICATION = "2";

    /**
     * 立案
     */
    String MESSAGE_ACTION_REGISTRATION = "3";

    /**
     * 预估
     */
    String MESSAGE_ACTION_RESERVE = "4";

    /**
     * 估损定级
     */
    String MESSAGE_ACTION_ASSESSMENT = "5";

    /**
     * 支付
     */
    String MESSAGE_ACTION_PAYMENT = "6";

    /**
     * 追偿
     */
    String MESSAGE_ACTION_RECOVERY = "7";

    /**
     * 审批
     */
    String MESSAGE_ACTION_AUDIT = "8";

    /**
     * 结案
     */
    String MESSAGE_ACTION_CLOSE = "9";

    /**
     * 拒赔
     */
    String MESSAGE_ACTION_REPUDIATION = "10";

    /**
     * 再开
     */
    String MESSAGE_ACTION_REOPEN = "12";

    /**
     * 通知的业务类型 0:通用通知
     */
    String MESSAGE_BIZ_TYPE_NOTIFICATION = "0";

    /**
     * 通知的业务类型 1:理赔
     */
    String MESSAGE_BIZ_TYPE_CLAIM = "1";

    /**
     * 通知的业务类型 2:财务交易
     */
    String MESSAGE_BIZ_TYPE_FINANCE_TRANS = "2";

    /**
     * 通知的业务类型 3:保单报价
     */
    String MESSAGE_BIZ_TYPE_QUOTATION = "3";

    /**
     * 通知的业务类型 4:保单
     */
    String MESSAGE_BIZ_TYPE_POLICY = "4";

    /**
     * 通知的业务类型 5:批改
     */
    String MESSAGE_BIZ_TYPE_ENDT = "5";






}
