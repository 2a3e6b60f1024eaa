/*
 * A Runnable that sends IMCloudManager's queued messages and then clears its serviceStarted flag.
 */
package com.tencent.android.talk;

import android.content.Context;

/**
 * Sends the queued messages once the starting service had time to register its receiver.
 */
final class ServiceStartRetryTask implements Runnable {
  final Context context;

  ServiceStartRetryTask(Context context) {
    this.context = context;
  }

  @Override
  public void run() {
    IMCloudManager.sendQueMsgs(context);
    // Cleared only after sendQueMsgs returns.
    IMCloudManager.serviceStarted = false;
  }
}
