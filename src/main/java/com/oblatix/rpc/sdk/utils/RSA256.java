/*
 * Client-side public-key operations: encrypting short text with RSA PKCS#1 v1.5 and checking
 * SHA256withRSA signatures, both with a key given as Base64 X.509 bytes. The gateway stub holds
 * the matching private key, decrypting what publicKeyEncrypt produces and signing what valid
 * checks.
 */
package com.oblatix.rpc.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * @description：TODO(RSA公钥加密，SHA256withRSA验签)
 */
public class RSA256 {

    /**
     * 公钥加密
     *
     * @param content   明文
     * @param publicKey Base64 X.509公钥
     * @return Base64密文
     */
    public static String publicKeyEncrypt(String content, String publicKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey(publicKey));
            // PKCS#1 padding limits plaintext to the key size in bytes minus 11, so 245 bytes for
            // a 2048-bit key; longer input fails and is rethrown as IllegalArgumentException.
            return Base64.encodeBase64String(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * 公钥验签
     *
     * @param content   明文
     * @param sign      Base64签名
     * @param publicKey Base64 X.509公钥
     * @return 验签是否通过，任何失败都返回false
     */
    public static boolean valid(String content, String sign, String publicKey) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey(publicKey));
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decodeBase64(sign));
        } catch (Exception e) {
            return false;
        }
    }

    private static PublicKey publicKey(String publicKey) throws GeneralSecurityException {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decodeBase64(publicKey));
        // The key is parsed again on every call; nothing is cached.
        return KeyFactory.getInstance("RSA").generatePublic(spec);
    }
}
