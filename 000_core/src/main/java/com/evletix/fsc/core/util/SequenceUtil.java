/*
 * Builds sequence numbers from an optional prefix, the current time to the millisecond and six
 * random decimal digits.
 */
package com.evletix.fsc.core.util;

import com.evletix.fsc.core.constant.CommonConstant;

import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.time.DateFormatUtils;

public class SequenceUtil {

    /**
     * 前缀 + 17位时间戳(yyyyMMddHHmmssSSS) + 随机数
     */
    public static String createSeqNo(String prefix) {
        // A null prefix counts as empty; for example, prefix PAY gives 3 + 17 + 6 = 26 characters.
        return (prefix == null ? "" : prefix) + createRandomNoMillisecond();
    }

    /**
     * 17位时间戳(yyyyMMddHHmmssSSS) + 随机数
     */
    public static String createRandomNoMillisecond() {
        StringBuilder sb = new StringBuilder(DateFormatUtils.format(new Date(), "yyyyMMddHHmmssSSS"));
        for (int i = 0; i < CommonConstant.DEFAULT_RANDOM_LENGTH; i++) {
            // Each step appends one digit from 0 to 9, so leading zeros are kept and the suffix is
            // always DEFAULT_RANDOM_LENGTH characters long.
            sb.append(ThreadLocalRandom.current().nextInt(10));
        }
        return sb.toString();
    }
}
