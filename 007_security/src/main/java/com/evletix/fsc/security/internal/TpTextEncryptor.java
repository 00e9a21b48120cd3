/*
 * Encrypts and decrypts through AesUtil. A null key picks AesUtil's built-in key, and hex mode
 * only recodes the same ciphertext bytes.
 */
package com.evletix.fsc.security.internal;

import com.evletix.fsc.security.util.AesUtil;

import java.util.Base64;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.springframework.security.crypto.encrypt.TextEncryptor;

/**
 * 基于AesUtil的TextEncryptor，密文为Base64或十六进制编码
 */
public class TpTextEncryptor implements TextEncryptor {

    private final String key;

    private final boolean hexEncoding;

    /**
     * 使用默认密钥
     */
    public TpTextEncryptor() {
        this(null, false);
    }

    public TpTextEncryptor(String key, boolean hexEncoding) {
        this.key = key;
        this.hexEncoding = hexEncoding;
    }

    @Override
    public String encrypt(String text) {
        String encrypted = key == null ? AesUtil.encrypt(text) : AesUtil.aesEncrypt(key, text);
        // Hex mode decodes the Base64 output to raw bytes and hex-encodes them, so 32 bytes become
        // 64 hex characters instead of 44 Base64 ones.
        return hexEncoding ? Hex.encodeHexString(Base64.getDecoder().decode(encrypted)) : encrypted;
    }

    @Override
    public String decrypt(String encryptedText) {
        String base64 = encryptedText;
        if (hexEncoding) {
            try {
                // Hex is first turned back into Base64, so AesUtil sees the same text it produced;
                // odd-length or non-hex input fails here as an IllegalStateException.
                base64 = Base64.getEncoder().encodeToString(Hex.decodeHex(encryptedText));
            } catch (DecoderException e) {
                throw new IllegalStateException("Hex decode fail", e);
            }
        }
        return key == null ? AesUtil.decrypt(base64) : AesUtil.aesDecrypt(key, base64);
    }
}
