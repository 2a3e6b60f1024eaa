/*
 * Encrypts and decrypts strings with a fixed key and IV, Base64-encoding the ciphertext without
 * line breaks. Any failure returns "" instead of throwing.
 */
package com.tencent.android.tpush.encrypt;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (Rijndael) for stored and broadcast strings: AES/CBC/PKCS5 with the SDK's key, Base64 out.
 * A null or undecipherable input gives "".
 */
public class Rijndael {
    private static final byte[] KEY = "tpush.rijndael16".getBytes();
    private static final byte[] IV = "tpush.rijndaeliv".getBytes();

    /**
     * A new Cipher is built per call because Cipher instances are not thread-safe.
     */
    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return c;
    }

    public static String encrypt(String text) {
        if (text == null) {
            return "";
        }
        try {
            // PKCS5 pads to a multiple of 16 bytes. For example, a 5-byte text gives 16 bytes, or
            // 24 Base64 characters, and a 16-byte text gives 32 bytes, or 44 characters.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public static String decrypt(String text) {
        if (text == null) {
            return "";
        }
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            // Bad Base64, bad padding or a wrong key all give "", the same result as decrypting an
            // empty plaintext, so callers cannot tell the two apart.
            return "";
        }
    }
}
