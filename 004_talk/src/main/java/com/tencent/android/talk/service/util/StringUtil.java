/*
 * String helpers: an empty check that treats null as empty, and an MD5 hex digest of the UTF-8
 * bytes used as a storage key.
 */
package com.tencent.android.talk.service.util;

import com.tencent.android.talk.net.MD5;

import java.security.MessageDigest;

public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 字符串的MD5(小写十六进制)，用作存储的键
	 */
	public static String getMD5String(String str) {
		try {
			// Always 32 lowercase hex characters, because an MD5 digest is 16 bytes.
			return MD5.byteArrayToHexString(MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8")));
		} catch (Exception e) {
			// On any failure, including a null str, the input is returned unchanged, so the key
			// falls back to the raw string (null for null).
			return str;
		}
	}

	public static String toKey(String str) {
		return getMD5String(str);
	}
}
