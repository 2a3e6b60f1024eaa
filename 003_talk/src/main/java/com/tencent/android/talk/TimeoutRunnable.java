/*
 * Runs when a sent message is not answered in time. It removes the message from the pending map,
 * saves it as a failed message, and reports a timeout with code 1 to its callback.
 */
package com.tencent.android.talk;

import android.content.Context;

import com.tencent.android.talk.log.Logger;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;

class TimeoutRunnable implements Runnable {

  IMMessage message = null;

  Context context;

  long messageId;

  public TimeoutRunnable(Context context, Long messageId) {
    this.context = context;
    this.messageId = messageId;
  }

  @Override
  public void run() {
    // If the entry was already removed, msg is null, nothing is saved, and onFail receives a null
    // message.
    MqttWireMessage msg = IMCloudManager.localSendMsgs.remove(messageId);
    IMCloudCallback callback = IMCloudManager.getCallBacks(messageId);
    if (msg instanceof MqttPublish) {
      MqttPublish publish = (MqttPublish) msg;
      message = IMCloudManager.saveFailedMsg(context, publish);
    }

    Logger.d(IMCloudManager.TAG, "timeout" + msg);
    if (null != callback) {
      callback.onFail(message, 1, "timeout");
    } else {
      Logger.d(IMCloudManager.TAG, "TimeoutRunnable null callback");
    }
  }

}
