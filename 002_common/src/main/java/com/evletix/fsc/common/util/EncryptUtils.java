/*
 * Extends commons-codec DigestUtils with an encrypt method giving the uppercase hex MD5 of a
 * string.
 */
package com.evletix.fsc.common.util;

import org.apache.commons.codec.digest.DigestUtils;

public class EncryptUtils extends DigestUtils {

    /**
     * 计算MD5摘要，返回大写的十六进制字符串
     */
    public static String encrypt(String plainText) {
        // Hashes the UTF-8 bytes, giving 32 uppercase hex characters.
        return DigestUtils.md5Hex(plainText).toUpperCase();

    }

}
