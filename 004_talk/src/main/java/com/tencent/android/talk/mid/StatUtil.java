/*
 * Static aliases that let mid code call inherited DeviceInfo helpers under these names: a
 * permission check, the device id, the Wi-Fi MAC address, and a JSON put that skips empty values.
 * Each call forwards unchanged.
 */
package com.tencent.android.talk.mid;

import android.content.Context;

import com.tencent.android.talk.identity.DeviceInfo;

import org.json.JSONObject;

/**
 * 004's names for identity.DeviceInfo.
 */
class StatUtil extends DeviceInfo {

	static boolean checkPermission(Context context, String permission) {
		return checkPermission2(context, permission);
	}

	static String getDeviceID(Context context) {
		return getDeviceId2(context);
	}

	static String getWifiMacAddress(Context context) {
		return getMacAddress2(context);
	}

	static void jsonPut(JSONObject json, String key, String value) {
		putIfNotEmpty(json, key, value);
	}
}
