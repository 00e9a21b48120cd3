/*
 * Builds and checks APP token signatures with HMAC-SHA256 over the parameters; validateAppToken
 * recomputes the signature with createAppToken and compares it.
 */
package com.evletix.fsc.security.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * APP Token签名工具：按参数名排序拼接后做HmacSHA256
 */
public class SignatureUtil {

    /**
     * 默认签名密钥，可由app.security.appTokenKey设置
     */
    public static final String DEFAULT_SIGN_KEY = "evletix.fsc.security.app-token";

    /**
     * The TreeMap's sorted keys give one canonical text: {b=2, a=1} becomes a=1&b=2. A null value
     * is appended as null, and an empty map signs the empty string.
     */
    public static String createAppToken(String signKey, TreeMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, signKey).hmacHex(sb.toString());
    }

    public static boolean validateAppToken(String signKey, String token, TreeMap<String, String> params) {
        if (token == null) {
            return false;
        }
        // hmacHex yields lowercase hex, so an uppercase token fails; MessageDigest.isEqual
        // compares every byte regardless of where they first differ.
        return MessageDigest.isEqual(createAppToken(signKey, params).getBytes(StandardCharsets.UTF_8),
                token.getBytes(StandardCharsets.UTF_8));
    }
}
