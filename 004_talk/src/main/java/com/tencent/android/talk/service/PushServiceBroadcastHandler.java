/*
 * Bridges internal broadcasts to the TCP channel. A singleton registers one shared receiver for an
 * internal MQTT-message action and a stop action, then announces service start. For each MQTT
 * message the receiver builds a request, stores the send time in AndroidUtil.dys under the message
 * id, and sends it. A PUBACK reply is timed against that stamp and reported with code 0; a send
 * error on a publish is reported with code -1. The stop action calls
 * PushServiceManager.stopService, and the start broadcast uses the context stored in
 * PushServiceManager, so setContext must run before registerReceiver.
 */
package com.tencent.android.talk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tencent.android.talk.common.Util;
import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.tpush.im.protocol.wire.MqttPubAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.mqtt.CMqttRequest;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Constants;

public class PushServiceBroadcastHandler
{
    /**
     * Created lazily in getInstance under the class lock.
     */
    private static PushServiceBroadcastHandler brcHandler = null;
    /**
     * Null means the receiver is not registered. It is volatile because unregisterReceiver reads
     * and clears it without the lock that registerReceiver holds.
     */
    private static volatile IMActionReceiver imReceiver = null;


    public static final String ACTION_SERVICE_START              = "com.tencent.android.talk.action.SERVICE_START";
    public static final String ACTION_REGISTER_TPUSH             = "com.tencent.android.talk.action.REGISTER";
    public static final String ACTION_REGISTER_TPUSH_RESULT      = "com.tencent.android.talk.action.REGISTER.RESULT";
    public static final String ACTION_UNREGISTER_TPUSH           = "com.tencent.android.talk.action.UNREGISTER";
    public static final String ACTION_UNREGISTER_TPUSH_RESULT    = "com.tencent.android.talk.action.UNREGISTER.RESULT";
    public static final String ACTION_ENABLE_DEBUG               = "com.tencent.android.talk.action.ENABLE_DEBUG";
    public static final String ACTION_PUSH_CLICK_RESULT          = "com.tencent.android.talk.action.PUSH_CLICK.RESULT";
    public static final String ACTION_PUSH_CANCELLED_RESULT      = "com.tencent.android.talk.action.PUSH_CANCELLED.RESULT";
    public static final String ACTION_MESSAGE_ACKNOWLEDGE        = "com.tencent.android.talk.action.MSG_ACK";
    public static final String ACTION_CUSTOM_NOTIFICATION        = "com.tencent.android.talk.action.CUSTOM_NOTIFICATION";
    public static final String ACTION_TAG                        = "com.tencent.android.talk.action.TAG";
    public static final String ACTION_SDK_ACK2_SERVICE_TPUSH     = "com.tencent.android.talk.action.ack.sdk2srv";
    public static final String ACTION_RESERVED_TPUSH             = "com.tencent.android.talk.action.reserved.act";
    public static final String NEXT_REPORT_APPLIST               = "com.tencent.android.talk.action.next.applist.ts";

    private PushServiceBroadcastHandler() {
    }

	public static final String TAG;

	public static synchronized PushServiceBroadcastHandler getInstance() {
		if (brcHandler == null) {
			brcHandler = new PushServiceBroadcastHandler();
		}

		return brcHandler;
	}

	/**
	 * Registration happens at most once while imReceiver is set, but the start broadcast below
	 * goes out on every call with a non-null context.
	 */
	public synchronized void registerReceiver(Context context) {
		if (context != null) {
            try {
                if (imReceiver == null) {
                    imReceiver = new IMActionReceiver();
                    IntentFilter imIntent = new IntentFilter("com.tencent.android.talk.action.INTERNAL_MQTT_ACTION_MESSAGE");
                    IntentFilter imIntentStop = new IntentFilter("com.tencent.android.talk.action.IM_CLOUD_STOP_SERVICE");
                    // The filter now carries this package as a category, so a stop broadcast
                    // tagged with another package's category does not match it.
                    imIntentStop.addCategory(context.getPackageName());
                    // One receiver object sits behind both filters, so onReceive has to branch on
                    // the action.
                    context.registerReceiver(imReceiver, imIntent);
                    context.registerReceiver(imReceiver, imIntentStop);
                }

            } catch (Exception e){
                TLogger.e(TAG, "registerReceiver imReceiver ", e);
            }
            // This still runs if registration threw, because the catch above only logs.
            Intent intent = new Intent(ACTION_SERVICE_START);
            intent.putExtra("pkg", PushServiceManager.getContext().getPackageName());
            // This is the same version number that initApplication stores in LocalSetting.
            intent.putExtra("ver", 10.01F);
            PushServiceManager.getContext().sendBroadcast(intent);
		} else {
            TLogger.e(TAG, "registerReceiver null context");
        }
	}

    /**
     * Clearing imReceiver after unregistering lets a later registerReceiver call register again.
     */
    public void unregisterReceiver(Context context) {
        try {
            if (context != null && imReceiver != null) {
                Util.safeUnregisterReceiver(context, imReceiver);
                imReceiver = null;
            }
        } catch (Exception e){
            TLogger.e(TAG, "unregisterReceiver imReceiver ", e);
        }
    }
    private class IMActionReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(intent != null && context != null){
                    String action = intent.getAction();
                    if("com.tencent.android.talk.action.INTERNAL_MQTT_ACTION_MESSAGE".equals(action)){

                        // A missing or non-MQTT extra throws here, and the outer catch absorbs it.
                        final MqttWireMessage msg  = (MqttWireMessage)intent.getSerializableExtra("msg");
                        CMqttRequest mqReq = new CMqttRequest(msg.getMessageId(),
                                msg.getSendByte(),
                                new Listener<MqttWireMessage>() {
                                    @Override
                                    public void onResponse(MqttWireMessage response) {
                                        if (response instanceof MqttPubAck) {
                                            // 生成成功
                                            long timeMills = System.currentTimeMillis() - AndroidUtil.dys.get(response.getMessageId());
                                            MqttPubAck mq = (MqttPubAck) response;
                                            AndroidUtil.mqttReport(Constants.REPORT_TYPE_PUBLISH, 0, response.getMessageId(), mq.useId,
                                                    timeMills, null, null);
                                        }
                                    }
                                }, new ErrorListener() {
                            @Override
                            public void onErrorResponse(NetworkError error) {
                                TLogger.e_im(TAG, "send msg failed : "+ msg);
                                // Only an MqttPublish carries the useId the report needs, so
                                // errors on other message types are only logged.
                                if (msg instanceof MqttPublish) {
                                    MqttPublish mq = (MqttPublish) msg;
                                    AndroidUtil.mqttReport(Constants.REPORT_TYPE_PUBLISH, -1, msg.getMessageId(), mq.useId, -1L, error.getMessage(), error.getCause());
                                }
                            }
                        });
                        if(msg.getType() == 4){ // PUBACK(4) 不需要等待回包
                            mqReq.setTag(Constants.TCP_NOACK);
                        }
                        
                        // The stamp is stored before the send so a fast reply can still find its
                        // start time.
                        AndroidUtil.dys.put(msg.getMessageId(), System.currentTimeMillis());
                        AndroidUtil.sendTcpRequest(mqReq);
                    } else if ("com.tencent.android.talk.action.IM_CLOUD_STOP_SERVICE".equals(action)) {
                        // This is reached only through the filter scoped to this package's
                        // category.
                        PushServiceManager.stopService(context);
                    } 
                }
            } catch (Throwable ex) {
                TLogger.e_im(TAG, TAG + " run error." , ex);
            }
        }
    }
	static {
		// TAG is set in a static initializer and tags every log line in this class, including
		// those in the inner receiver.
		TAG = PushServiceBroadcastHandler.class.getSimpleName();
	}
}
