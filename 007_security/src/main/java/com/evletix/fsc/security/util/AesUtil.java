/*
 * Encrypts and decrypts UTF-8 text with AES-CBC under a key derived from any string. Encrypt and
 * decrypt must be given the same key string, and the no-key variants share one built-in key.
 */
package com.evletix.fsc.security.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密工具，密文为Base64编码的(IV + 密文)
 */
public class AesUtil {

    private static final String DEFAULT_KEY = "evletix.fsc.security.aes";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final int IV_LENGTH = 16;

    public static String encrypt(String text) {
        return aesEncrypt(DEFAULT_KEY, text);
    }

    public static String decrypt(String encryptedText) {
        return aesDecrypt(DEFAULT_KEY, encryptedText);
    }

    public static String aesEncrypt(String aesKey, String content) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on each call makes two encryptions of the same text differ.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(aesKey), new IvParameterSpec(iv));
            // A null content throws NullPointerException here, not the wrapped
            // IllegalStateException.
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            // Worked example: 5 text bytes pad to 16 cipher bytes, and with the 16-byte IV in
            // front that makes 32 bytes, or 44 Base64 characters.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encrypt fail", e);
        }
    }

    public static String aesDecrypt(String aesKey, String encryptStr) {
        try {
            byte[] bytes = Base64.getDecoder().decode(encryptStr);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Bad Base64 or input shorter than 16 bytes throws IllegalArgumentException, and a
            // wrong key or damaged data usually gives a padding error; both are wrapped as
            // IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(aesKey), new IvParameterSpec(bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("AES decrypt fail", e);
        }
    }

    private static SecretKeySpec secretKey(String aesKey) throws GeneralSecurityException {
        // The key is the first 16 bytes of the SHA-256 of the string, so a string of any length
        // yields an AES-128 key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(aesKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
