package com.tencent.android.talk.service.util;

import android.content.Context;

/**
 * 003's name for SharePrefsUtil: the same preferences, put under put* names.
 */
public class PrefsHelper extends SharePrefsUtil {

	public static void putString(Context context, String key, String value) {
		setString(context, key, value);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		setBoolean(context, key, value);
	}
}
