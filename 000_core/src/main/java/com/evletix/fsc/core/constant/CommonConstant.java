/*
 * Holds shared constants; SequenceUtil reads its random-digit count from here.
 */
package com.evletix.fsc.core.constant;

public class CommonConstant {

    /**
     * 默认随机数长度
     */
    public static final int DEFAULT_RANDOM_LENGTH = 6;

}
