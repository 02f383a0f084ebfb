/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, using the UTF-8 bytes of the
 * key and IV strings directly. encrypt returns raw bytes while decrypt expects Base64 text, so
 * output of encrypt must be Base64-encoded before it can be decrypted, as the gateway stub does.
 */
package com.oblatix.rpc.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * @description：TODO(AES/CBC/PKCS5Padding加解密，会话密钥为16位)
 */
public class AES128 {

    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

    /**
     * 加密
     *
     * @param content 明文
     * @param key     16位会话密钥
     * @param iv      16位向量
     * @return 密文
     */
    public static byte[] encrypt(String content, String key, String iv) {
        try {
            return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(content.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // Setup or cipher errors, such as a key that is not 16, 24 or 32 bytes, are rethrown
            // unchecked.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * 解密
     *
     * @param content Base64密文
     * @param key     16位会话密钥
     * @param iv      16位向量
     * @return 明文，无法解密时返回null
     */
    public static byte[] decrypt(String content, String key, String iv) {
        try {
            return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decodeBase64(content));
        } catch (GeneralSecurityException e) {
            // A wrong key, wrong IV or bad padding gives null rather than an exception, so callers
            // must test for null.
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, String iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // The key's byte length picks the AES size, 16 UTF-8 bytes giving AES-128; the IV must be
        // exactly 16 bytes.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
