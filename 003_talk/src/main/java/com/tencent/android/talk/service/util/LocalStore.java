/*
 * Static aliases over service.util.Util for the service-running check, the recorded service
 * package and string get and put. Each returns Util's result unchanged.
 */
package com.tencent.android.talk.service.util;

import android.content.Context;

/**
 * 003's name for the device-wide store of service.util.Util.
 */
public class LocalStore {

	/**
	 * True when no IM service holds the device-wide lock (Util.checkIsIMServiceStart).
	 */
	public static boolean isServiceRunning(Context context) {
		return Util.checkIsIMServiceStart(context);
	}

	public static String getOldConfig(Context context) {
		return Util.getServicePackageName(context);
	}

	public static String getString(Context context, String key) {
		return Util.getString(context, key);
	}

	public static boolean putString(Context context, String key, String value) {
		return Util.putString(context, key, value);
	}
}
