/*
 * Android service whose lifecycle drives PushServiceManager. onCreate sets the application context
 * and then initialises it; each start command is passed on along with whether it is the first
 * since creation; and destruction calls serviceExit. START_STICKY asks the system to restart the
 * service after it is killed, and binding is refused by returning null.
 */
package com.tencent.android.talk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * IM服务：维持到IM服务器的连接，转发应用的消息和服务器的回复
 */
public class IMCloudService extends Service {
	private boolean firstStart = true;

	@Override
	public void onCreate() {
		super.onCreate();
		// The context must be set before the first getInstance call.
		PushServiceManager.setContext(getApplicationContext());
		PushServiceManager.getInstance().initApplication();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PushServiceManager.getInstance().serviceStartHandler(intent, firstStart);
		// Cleared after the first command, so only that call sees true until the service is
		// created again.
		firstStart = false;
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		PushServiceManager.getInstance().serviceExit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
