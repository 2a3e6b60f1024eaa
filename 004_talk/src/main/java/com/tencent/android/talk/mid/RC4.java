/*
 * RC4 stream cipher over byte arrays: key scheduling permutes 0..255 using the key, then each
 * input byte is XORed with the next keystream byte. The state is rebuilt on every call, so one key
 * always yields the same keystream and decrypt is the same operation as encrypt. The one-argument
 * methods use the key decoded from KEY.
 */
package com.tencent.android.talk.mid;

import android.util.Base64;

public class RC4 {
  final static String KEY = "MDNhOTc2NTExZTJjYmUzYTdmMjY4MDhmYjdhZjNjMDU=";

  /**
   * Decodes KEY anew on every call, so each caller gets a fresh array.
   */
  static byte[] getKey() {
    return Base64.decode(KEY, Base64.DEFAULT);
  }

  public static byte[] encrypt(byte[] plaintext) {
    return encrypt(plaintext, getKey());
  }

  public static byte[] decrypt(byte[] ciphertext) {
    return decrypt(ciphertext, getKey());
  }

  static byte[] encrypt(byte[] plaintext, byte[] key) {
    int a, i, j, k, tmp, idx;
    int[] s = new int[256];
    int[] t = new int[256];
    byte[] ciphertext;

    final int keylen = key.length;
    // Keys must be 1 to 256 bytes long; an empty key throws IllegalArgumentException.
    if (keylen < 1 || keylen > 256) {
      throw new IllegalArgumentException("key must be between 1 and 256"
          + " bytes");
    } else {
      for (a = 0; a < 256; a++) {
        s[a] = a;
        // The key repeats to fill 256 slots, e.g. with a 16-byte key t[16] is key[0]; bytes are
        // sign-extended, and the & 0xff below keeps j within 0..255.
        t[a] = (int) key[(a % keylen)];
      }

      for (j = 0, a = 0; a < 256; a++) {
        j = (j + s[a] + t[a]) & 0xff;
        tmp = s[a];
        s[a] = s[j];
        s[j] = tmp;
      }

      // compute keystream for specified length bytes
      i = 0;
      j = 0;
      k = 0;
      ciphertext = new byte[plaintext.length];
      // The output has the same length as the input; an empty input gives an empty array.
      for (int counter = 0; counter < plaintext.length; counter++) {
        i = (i + 1) & 0xff;
        j = (j + s[i]) & 0xff;

        // swap s[i] and s[j]
        tmp = s[i];
        s[i] = s[j];
        s[j] = tmp;

        // compute the shared keystream to xor against plaintext
        idx = (s[i] + s[j]) & 0xff;
        k = s[idx];

        // E.g. input 0x41 with keystream byte 0x0F gives 0x4E, and XORing 0x4E with 0x0F again
        // restores 0x41.
        ciphertext[counter] = (byte) (plaintext[counter] ^ k);
      }
    }

    return ciphertext;
  }

  static byte[] decrypt(byte[] ciphertext, byte[] key) {
    return encrypt(ciphertext, key); // because RC4 is symmetric...
  }
}
