/*
 * Handles a service-start broadcast. It clears IMCloudManager.serviceStarted, cancels the pending
 * service timeout task, sends the queued messages, and then unregisters itself so it runs only
 * once per registration.
 */
package com.tencent.android.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.talk.common.ConfigHelper;
import com.tencent.android.talk.common.ReceiverRegistry;
import com.tencent.android.talk.log.Logger;

class StartReceiver extends BroadcastReceiver {
  Context context;

  /**
   * The stored context is the one used to unregister, not the context passed to onReceive.
   */
  public StartReceiver(Context context) {
    this.context = context;
  }

  public void onReceive(Context context, Intent intent) {
    try {
      String startFromPkg = intent.getStringExtra("pkg");
      Logger.i(IMCloudManager.TAG, "Service start from app :" + startFromPkg + " , sdk version:");

      IMCloudManager.serviceStarted = false;
      // Removing the timeout task before sending the queue stops it from firing after the service
      // has reported that it started.
      ReceiverRegistry.getInstance().removeCallbacks(IMCloudManager.serviceTimeoutTask);
      IMCloudManager.sendQueMsgs(context);

      ConfigHelper.unregisterReceiver(this.context, this);

    } catch (Exception e) {
      Logger.e("", "RegisterStartReceiver error", e);
    }
  }
}
