/*
 * Static wrappers that pass each argument unchanged to the method of the same name in
 * com.evletix.fsc.security.util.AesUtil and return its result; the two methods taking an explicit
 * key are deprecated in favour of the key-less pair.
 */
package com.evletix.fsc.common.util;

/**
 * 委托给com.evletix.fsc.security.util.AesUtil的加解密工具
 */
public class AesUtil {

    /**
     * No key is passed here; the key is chosen inside the delegate.
     */
    public static String encrypt(String text) {
        return com.evletix.fsc.security.util.AesUtil.encrypt(text);
    }

    public static String decrypt(String encryptedText) {
        return com.evletix.fsc.security.util.AesUtil.decrypt(encryptedText);
    }

    /**
     * aesKey可不再从外部传入，请使用{@link #encrypt(String)}方法
     */
    @Deprecated
    public static String aesEncrypt(String aesKey, String content) {
        return com.evletix.fsc.security.util.AesUtil.aesEncrypt(aesKey, content);
    }

    /**
     * aesKey可不再从外部传入，请使用{@link #decrypt(String)}方法
     */
    @Deprecated
    public static String aesDecrypt(String aesKey, String encryptStr) {
        return com.evletix.fsc.security.util.AesUtil.aesDecrypt(aesKey, encryptStr);
    }
}
