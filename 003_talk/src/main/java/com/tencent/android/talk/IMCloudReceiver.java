package com.tencent.android.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.tencent.android.talk.log.Logger;
import com.tencent.android.talk.service.ServiceHelper;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;

public class IMCloudReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = IMCloudReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.i(LOG_TAG, "Action = " + action);
		if (action == null) {
			return;
		}

		if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			onNetworkChanged(context, intent);
		} else if ("com.tencent.android.talk.action.INTERNAL_MQTT_MESSAGE".equals(action)) {
			MqttWireMessage msg = (MqttWireMessage) intent
					.getSerializableExtra("msg");
		} else {
			ServiceHelper.sendEvent(context, "com.tencent.android.talk.action.keepalive_event");
		}
	}

	// 上次连接成功的网络类型
	public static int LastConnectedNetWorkType = -1;

	public synchronized void onNetworkChanged(Context context, Intent intent) {

		try {
			NetworkInfo info = intent.getParcelableExtra("networkInfo");
			if (null == info) {
				return;
			}

			Logger.i(LOG_TAG,
					"Connection state changed to - " + info.toString());

			boolean isDisconnect = intent.getBooleanExtra("noConnectivity",
					false);

			int connectNetworkType = info.getType();
			if (isDisconnect) {
				Logger.i(LOG_TAG, "DisConnected with network type "
						+ info.getTypeName());
			} else if (State.CONNECTED == info.getState()) {

				Logger.i(LOG_TAG,
						"Connected with network type " + info.getTypeName());
				LastConnectedNetWorkType = connectNetworkType;

				ServiceHelper.scheduleKeepAlive(context, 3000L);
			} else if (State.DISCONNECTED == info.getState()) {
				Logger.i(LOG_TAG,
						"NetworkInfo.State.DISCONNECTED with network type = "
								+ info.getTypeName());

				if (LastConnectedNetWorkType != -1
						&& LastConnectedNetWorkType == connectNetworkType) {
				}
			} else {
				// Do nothing
				Logger.i(LOG_TAG, "other network state - " + info.getState()
						+ ". Do nothing.");
			}
		} catch (Throwable e) {
			Logger.v(LOG_TAG, "onNetworkChanged", e);
		}
	}
}
