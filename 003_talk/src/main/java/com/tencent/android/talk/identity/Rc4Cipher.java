/*
 * RC4 stream cipher over a fixed built-in key. RC4 XORs the data with a key-derived keystream, so
 * encrypt and decrypt run the same routine, and applying it twice returns the original bytes.
 */
package com.tencent.android.talk.identity;

import android.util.Base64;

public class Rc4Cipher {
	
	static byte[] getKey(){return Base64.decode("MDNhOTc2NTExZTJjYmUzYTdmMjY4MDhmYjdhZjNjMDU=", 0);};

	/**
	 * RC4 encrypt/decrypt/crypt function, one symmetric key for encrypt and
	 * decrypt
	 * 
	 * @param data
	 *            Data to be encrypted/decrypted/crypted
	 * @return Encrypted/Decrypted/Crypted data
	 */
	public static byte[] encrypt(byte[] data){
		return crypt(data, getKey());
	}
	
	public static byte[] decrypt(byte[] data){
		return cryptWithKey(data, getKey());
	}
	
	/**
	 * Key scheduling fills s with 0..255 and permutes it using the key repeated out to 256 bytes.
	 * Each data byte is then XORed with the next keystream byte, so the output has the same length
	 * as the input and an empty array gives an empty array.
	 */
	static byte[] crypt(byte[] data, byte[] key) {

		int[] s = new int[256];
		int[] k = new int[256];
		int i, j, t, x;

		byte[] result;

		int keyLength = key.length;

		// Check key length
		if (keyLength < 1 || keyLength > 256) {
			throw new IllegalArgumentException(
					"key must be between 1 and 256 bytes");
		} else {
			for (int index = 0; index < 256; index++) {
				s[index] = index;
				// The key repeats cyclically; for example, with a 16-byte key, k[16] is key[0].
				k[index] = key[index % keyLength];
			}
			j = 0;
			for (i = 0; i < 256; i++) {
				j = (j + s[i] + k[i]) & 0xFF;
				// swap(s[i],s[j])
				x = s[i];
				s[i] = s[j];
				s[j] = x;
			}
			i = 0;
			j = 0;
			t = 0;
			result = new byte[data.length];
			for (int index = 0; index < data.length; index++) {
				i = (i + 1) & 0xFF;
				j = (j + s[i]) & 0xFF;
				x = s[i];
				s[i] = s[j];
				s[j] = x;
				t = (s[i] + s[j]) & 0xFF;
				// The same key and byte position always produce the same keystream byte, which is
				// why encrypting and then decrypting cancel out.
				result[index] = (byte) (data[index] ^ s[t]);
			}
			return result;
		}
	}
	
	static byte[] cryptWithKey(byte[] data, byte[] key){
		return crypt(data, key);
	}
}
