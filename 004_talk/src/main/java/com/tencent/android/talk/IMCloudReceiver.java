/*
 * Routes internal broadcasts. A connectivity change restarts the push service once a network
 * becomes connected. The internal MQTT action only reads its message extra. Every other action
 * starts the push service with the keepalive_event action. The type of the last connected network
 * is kept in a public static field shared by all instances.
 */
package com.tencent.android.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.talk.service.PushServiceManager;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import android.net.NetworkInfo.State;
import com.tencent.android.talk.log.Logger;
import com.tencent.android.talk.service.ServiceHelper;

/**
 * 内部使用的广播接收器
 */
public class IMCloudReceiver extends BroadcastReceiver {

	/** The Constant TAG. */
	private static final String TAG = IMCloudReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, final Intent intent) {
		String action = intent.getAction();
		TLogger.d_im(TAG, "Action = " + action);
		if (action == null) {
			return;
		}
		// Connectivity changes are checked first, so they never fall through to the keepalive
		// start below.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			onNetworkChanged(context, intent);
		} else if ("com.tencent.android.talk.action.INTERNAL_MQTT_MESSAGE".equals(action)) {
			MqttWireMessage msg = (MqttWireMessage) intent.getSerializableExtra("msg");

		} else {
			// Any action other than the two above counts as a keepalive trigger for the push
			// service.
			PushServiceManager.startService(context, "com.tencent.android.talk.action.keepalive_event");
		}
	}

	/** The last connected net work type. */
	public static int LastConnectedNetWorkType = -1;

	/**
	 * On network changed.
	 *
	 * @param context the context
	 * @param intent the intent
	 */
	public synchronized void onNetworkChanged(Context context, Intent intent) {
		// Any Throwable here, such as a bad extra, is logged at verbose level and never leaves the
		// receiver.
		try {
			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (info == null) {
				return;
			}
			TLogger.d_im(TAG, "Connection state changed to - " + info.toString());
			// A true no-connectivity flag is checked before the network state, so it wins even
			// when the info reports CONNECTED.
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			int type = info.getType();

			if (noConnectivity) {
				TLogger.d_im(TAG, "DisConnected with network type " + info.getTypeName());
			} else if (NetworkInfo.State.CONNECTED == info.getState()) {
				TLogger.d_im(TAG, "Connected with network type " + info.getTypeName());
				// The connected type is recorded first, then the push service is started through
				// the overload that takes 3000L.
				LastConnectedNetWorkType = type;
				PushServiceManager.startService(context, 3000L);
			} else if (NetworkInfo.State.DISCONNECTED == info.getState()) {
				TLogger.d_im(TAG, "NetworkInfo.State.DISCONNECTED with network type = " + info.getTypeName());
				if (LastConnectedNetWorkType != -1) {
				}
			} else {
				// Intermediate states such as CONNECTING are only logged.
				TLogger.d_im(TAG, "other network state - " + info.getState() + ". Do nothing.");
			}
		} catch (Throwable e) {
			TLogger.v(TAG, "onNetworkChanged", e);
		}
	}


	private static final String LOG_TAG = IMCloudReceiver.class.getSimpleName();
}
