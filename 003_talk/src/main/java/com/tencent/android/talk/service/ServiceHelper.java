/*
 * Static pass-throughs that set and read the context held by PushServiceManager.
 */
package com.tencent.android.talk.service;

import android.content.Context;

/**
 * 003's name for PushServiceManager's context.
 */
public class ServiceHelper {

	public static void initialize(Context context) {
		PushServiceManager.setContext(context);
	}

	public static Context getContext() {
		return PushServiceManager.getContext();
	}
}
