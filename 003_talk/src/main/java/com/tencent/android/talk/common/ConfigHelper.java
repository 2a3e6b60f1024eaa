/*
 * Static aliases over common.Util and StringUtil. encrypt and decrypt reach the TEA-and-Base64
 * pair, refresh starts the push service, unregisterReceiver swallows a failed unregister, and
 * isEmpty tests a string.
 */
package com.tencent.android.talk.common;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.tencent.android.talk.service.util.StringUtil;

/**
 * 003's name for common.Util.
 */
public class ConfigHelper extends Util {

	public static String encrypt(Context context, String str) {
		return getTeaString(context, str);
	}

	public static String decrypt(Context context, String str) {
		// Returns null for null, and returns the input unchanged when it cannot be decoded.
		return deTeaString(context, str);
	}

	public static void refresh(Context context) {
		StartService(context);
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		safeUnregisterReceiver(context, receiver);
	}

	public static boolean isEmpty(String str) {
		return StringUtil.isEmpty(str);
	}
}
