package com.tencent.android.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.talk.log.Logger;
import com.tencent.android.talk.message.MaxIdManager;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;

public class IMCloudCallBackReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = IMCloudCallBackReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null) {
			return;
		}

		String action = intent.getAction();
		if (action == null) {
			return;
		}

		if ("com.tencent.android.talk.action.INTERNAL_MQTT_CALLBACKMESSAGE".equals(action)) {
			try {
				MqttWireMessage msg = (MqttWireMessage) intent
						.getSerializableExtra("msg");
				IMCloudManager.handleCallBackMsg(context, msg);
			} catch (Throwable e) {
				Logger.e(LOG_TAG, "get getSerializableExtra MqttWireMessage error", e);
			}

		} else if ((context.getPackageName() + ".IM_PUSH_MESSAGE")
				.equals(action)) {
			MaxIdManager.getInstance(context).handlePushIntent(intent);
		} else {
			Logger.w(LOG_TAG, "unknown action " + action);
		}
	}
}
