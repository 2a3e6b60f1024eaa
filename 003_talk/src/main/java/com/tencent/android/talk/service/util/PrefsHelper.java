/*
 * Adds putBoolean, which forwards to SharePrefsUtil.setBoolean; every other member is inherited.
 */
package com.tencent.android.talk.service.util;

import android.content.Context;

/**
 * 003's name for SharePrefsUtil: the same preferences, put under a put* name.
 */
public class PrefsHelper extends SharePrefsUtil {

	public static void putBoolean(Context context, String key, boolean value) {
		setBoolean(context, key, value);
	}
}
