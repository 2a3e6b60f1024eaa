/*
 * Reads and writes strings and booleans in one private SharedPreferences file named PREFS_NAME.
 * Each setter calls commit, which writes synchronously before returning, so a following get sees
 * the value.
 */
package com.tencent.android.talk.service.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用私有的配置(SharedPreferences)
 */
public class SharePrefsUtil {
	private static final String PREFS_NAME = "com.tencent.android.talk.prefs";

	protected SharePrefsUtil() {
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	public static void setString(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}
}
