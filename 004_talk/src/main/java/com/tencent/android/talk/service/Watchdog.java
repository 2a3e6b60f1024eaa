/*
 * Process-wide singleton that keeps the IM service alive by starting it with the
 * keepalive_watchdog action. A heartbeat does the same, so every heartbeat makes the service run
 * onStartCommand again.
 */
package com.tencent.android.talk.service;

import android.content.Context;

/**
 * 看门狗：让IM服务保持运行，服务收到后检查并恢复连接
 */
public class Watchdog {
	private static Watchdog instance = null;
	private final Context context;

	private Watchdog(Context context) {
		// The application context is stored, so the singleton does not hold on to a short-lived
		// context.
		this.context = context.getApplicationContext();
	}

	public static synchronized Watchdog getInstance(Context context) {
		if (instance == null) {
			instance = new Watchdog(context);
		}
		return instance;
	}

	public void startWatchdog() {
		PushServiceManager.startService(context, "com.tencent.android.talk.action.keepalive_watchdog");
	}

	/**
	 * 心跳：确认服务和连接还在
	 */
	public void sendHeartbeat2Watchdog(String reason) {
		startWatchdog();
	}
}
