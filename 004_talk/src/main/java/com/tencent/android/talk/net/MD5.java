/*
 * Hex-encodes bytes as two lowercase digits each; for example, {0x0A, -1} gives "0aff", because &
 * 0xff maps the signed -1 to 255.
 */
package com.tencent.android.talk.net;

public class MD5 {

	/**
	 * 小写十六进制
	 */
	public static String byteArrayToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
