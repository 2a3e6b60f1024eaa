/*
 * Static helpers that read device identifiers, check a permission, turn strings into
 * RC4-then-Base64 text and back, and add non-empty strings to a JSON object. Every method catches
 * Throwable, logs it and falls back to a default value, so callers never see an exception. The
 * fallbacks are false, the cached field or the input string. The storage classes use encodeBase64
 * and decodeBase64 to wrap what they persist, and checkPermission2 to decide whether a backend can
 * be used.
 */
package com.tencent.android.talk.identity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tencent.android.talk.common.ConfigHelper;
import com.tencent.teg.util.Base64;

import org.json.JSONObject;

public class DeviceInfo {

	/**
	 * Compares the result with 0, which is PackageManager.PERMISSION_GRANTED; any failure leaves
	 * the result false.
	 */
	public static boolean checkPermission2(Context context, String pName) {
		boolean flag = false;

		try {
			flag = context.getPackageManager().checkPermission(pName,
					context.getPackageName()) == 0;
		} catch (Throwable e) {
			Log.e("StatUtil", "checkPermission error", e);
		}

		return flag;
	}

	/**
	 * Cache: once this holds a non-empty value, getDeviceId2 returns it without asking
	 * TelephonyManager again.
	 */
	private static String deviceId = "";

	public static String getDeviceId2(Context context) {
		try {
			if (ConfigHelper.isEmpty(deviceId)) {
				// The result, null included, is stored in the field and returned, so a null id is
				// looked up again on the next call.
				deviceId = ((TelephonyManager) context.getSystemService("phone"))
						.getDeviceId();
				if (deviceId != null)
					return deviceId;
			}
		} catch (Throwable e) {
			Log.e("StatUtil", "get device id error", e);
		}

		return deviceId;
	}

	private static String unusedValue = "";

	private static String macAddress = "";

	/**
	 * Unlike the device id, the MAC address is queried on every call. If the query throws, the
	 * value from the last successful call is returned, which starts as "".
	 */
	public static String getMacAddress2(Context context) {
		try {
			macAddress = ((WifiManager) context
					.getSystemService("wifi")).getConnectionInfo().getMacAddress();
		} catch (Throwable e) {
			Log.e("StatUtil", "get wifi address error", e);
		}

		return macAddress;
	}
	
	/**
	 * Reverses encodeBase64: UTF-8 bytes, Base64-decoded, RC4-decrypted, then read back as UTF-8.
	 * Null input gives null. Below API level 8, or on any error, the input comes back unchanged,
	 * so a caller can't tell a failed decode from plain text.
	 */
	public static String decodeBase64(String dataStr) {
		byte[] data = null;
		String result = null;
		if (dataStr == null)
			return null;
		else if (Build.VERSION.SDK_INT < 8) // NOTE, we don't decode it for sdk
											// below 2.2
			return dataStr;
		try {
			data = dataStr.getBytes("UTF-8");
			data = Rc4Cipher.decrypt(Base64.decode(data, 0));
			result = new String(data, "UTF-8");
		} catch (Throwable t) {
			Log.e("StatUtil", "decode error", t);
			result = dataStr;
		}
		return result;
	}

	public static String encodeBase64(String dataStr) {
		byte[] data = null;
		String result = null;

		if (dataStr == null)
			return null;
		else if (Build.VERSION.SDK_INT < 8) // NOTE, we don't encode it for sdk
											// below 2.2
			return dataStr;
		try {
			data = dataStr.getBytes("UTF-8");
			// Encrypts first and then Base64-encodes, so the ciphertext becomes printable ASCII
			// that survives the UTF-8 round trip; decodeBase64 undoes the steps in reverse order.
			data = Base64.encode(Rc4Cipher.encrypt(data), 0);
			result = new String(data, "UTF-8");
		} catch (Throwable t) {
			Log.e("StatUtil", "encode error", t);
			result = dataStr;
		}
		return result;
	}
	
	/**
	 * Skips null and empty values, so the object gets no key for them; a failed put is logged and
	 * ignored.
	 */
	public static void putIfNotEmpty(JSONObject jsonObject, String key,
			String value) {
		try {
			if (value != null && value.length() > 0) {
				jsonObject.put(key, value);
			}
		} catch (Throwable e) {
			Log.e("StatUtil", "jsonPut error", e);
		}
	}
}
