/*
 * Dispatches internal callback broadcasts. An MQTT callback carries a serialized MqttWireMessage
 * that goes to IMCloudManager.handleCallBackMsg. The app's own IM push action goes to the
 * IMMessageHandler singleton. Any other action is only logged.
 */
package com.tencent.android.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.talk.message.IMMessageHandler;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.android.talk.log.Logger;
import com.tencent.android.talk.message.MaxIdManager;

/**
 * 响应push返回的通知
 */
public class IMCloudCallBackReceiver extends BroadcastReceiver {
	/** The Constant LogTag. */
	private static final String LogTag = IMCloudCallBackReceiver.class.getSimpleName();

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
			// Catching Throwable covers a failed cast or deserialization of the extra, which is
			// logged instead of crashing the receiver.
			try {
				MqttWireMessage msg = (MqttWireMessage) intent.getSerializableExtra("msg");
				IMCloudManager.handleCallBackMsg(context, msg);
			} catch (Throwable e) {
				TLogger.e(LogTag, "get getSerializableExtra MqttWireMessage error", e);
			}
		} else if ((context.getPackageName() + ".IM_PUSH_MESSAGE").equals(action)) {
			IMMessageHandler.getInstance(context).handlerPushMessage(intent);
		} else {
			TLogger.e(LogTag, "unknown action " + action);
		}
	}

	private static final String LOG_TAG = IMCloudCallBackReceiver.class
			.getSimpleName();
}
