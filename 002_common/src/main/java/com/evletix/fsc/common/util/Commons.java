/*
 * Null-safe emptiness checks for strings, where null and "" both count as empty.
 */
package com.evletix.fsc.common.util;

public class Commons {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
