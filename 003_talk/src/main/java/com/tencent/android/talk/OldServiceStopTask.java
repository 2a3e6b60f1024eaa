/*
 * A Runnable that, when run, starts the push service for the held context through
 * ConfigHelper.refresh, which calls PushServiceManager.startService.
 */
package com.tencent.android.talk;

import android.content.Context;

import com.tencent.android.talk.common.ConfigHelper;

/**
 * Starts this app's service after an old version's service was told to stop.
 */
final class OldServiceStopTask implements Runnable {
  final Context context;

  OldServiceStopTask(Context context) {
    this.context = context;
  }

  @Override
  public void run() {
    ConfigHelper.refresh(context);
  }
}
