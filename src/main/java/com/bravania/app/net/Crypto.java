/*
 * Encrypts and decrypts strings with AES-GCM, writing a random 12-byte nonce in front of the
 * ciphertext and tag and Base64-encoding the whole without line breaks. key() decodes the hex key
 * string on each call. When that string is empty, encrypt and decrypt only Base64-encode and
 * decode, and enabled() reports false, which decides whether BackendClient adds its crypto header.
 * decrypt expects exactly the layout that encrypt produces.
 */
package com.bravania.app.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对称加密：AES-GCM。
 * 未配置密钥时退为 Base64 编码，不加密。
 */

public final class Crypto {

    private Crypto() {
    }

    /**
     * A 128-bit tag is 16 bytes, so any valid message is at least 12 + 16 = 28 bytes.
     */
    private static final int TAG_BITS=  128;    // GCM 认证标签长度（bit）
    private static final int NONCE_LEN= 12;

    /** 密钥（hex）；为空 → 加密关。 */
    private static byte[] key() {
        String hex = "REPLACE_WITH_64_HEX_CHAR_KEY".trim();
        // A null return here is what switches encryption off everywhere in this class.
        return hex.isEmpty()? null : hexToBytes(hex);
    }
    public static boolean enabled() {
        return key() != null;
    }

    /**
     * Each pair of hex characters becomes one byte, high nibble first, e.g. "1f" becomes 0x1F.
     */
    private static byte[] hexToBytes(String s) {
        int n = s.length();
        byte[] out = new byte[n / 2];
        for (int i = 0; i < n; i += 2)
            out[i / 2] = (byte) (
                    (Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16)
                    );
        return out;
    }

    /** 加密：格式 [nonce 12][ciphertext||tag]，整体 Base64。无密钥时返回明文的 Base64 */
    public static String encrypt(String plain) throws Exception{
        return encrypt(plain.getBytes(StandardCharsets.UTF_8));
    }
    public static String encrypt(byte[] pt) throws Exception{
        byte[] key = key();
        // Without a key the output is just the Base64 of the plaintext.
        if (key == null) return Base64.encodeToString(pt,Base64.NO_WRAP);
        byte[] nonce = new byte[NONCE_LEN];
        // A fresh nonce on every call makes equal plaintexts encrypt differently. GCM needs a
        // nonce that is never reused with the same key.
        new SecureRandom().nextBytes(nonce); // 随机 nonce
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        byte[] ct = c.doFinal(pt);                              //  GCM 返回 ct||tag
        // The total length is 12 plus the plaintext length plus 16. For example, a 5-byte
        // plaintext gives 33 bytes, which encodes to 44 Base64 characters.
        byte[] combined = new byte[NONCE_LEN + ct.length];
        System.arraycopy(nonce, 0, combined, 0, NONCE_LEN);     // 合并为 nonce||ct||tag
        System.arraycopy(ct, 0, combined, NONCE_LEN, ct.length);
        return Base64.encodeToString(combined,Base64.NO_WRAP);
    }

    /**
     * 解密：输入格式与 encrypt 一致。
     * 无密钥时直接按 Base64 解码返回明文；密文过短时抛错。
     */
    public static String decrypt(String b64) throws Exception{
        byte[] key = key();
        byte[] raw = Base64.decode(b64,Base64.NO_WRAP);
        // Without a key the input is treated as plain Base64 of UTF-8 text.
        if (key == null) return new String(raw,StandardCharsets.UTF_8);
        // Anything shorter than 28 bytes cannot hold both a nonce and a tag.
        if (raw.length < NONCE_LEN + TAG_BITS / 8) throw new IllegalStateException("密文长度不合法");
        byte[] nonce = new byte[NONCE_LEN];
        System.arraycopy(raw, 0, nonce, 0, NONCE_LEN);
        byte[] ct = new byte[raw.length - NONCE_LEN];     // ct||tag
        System.arraycopy(raw, NONCE_LEN, ct, 0, ct.length);

        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        // doFinal checks the tag, so tampered data or the wrong key throws instead of returning
        // garbage.
        return new String(c.doFinal(ct),StandardCharsets.UTF_8);  // 认证标签不一致时抛异常
    }
}
