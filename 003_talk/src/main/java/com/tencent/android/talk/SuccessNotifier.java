/*
 * Runnable that reports the stored result to an IMCloudCallback as a success with code 0, skipping
 * a null callback.
 */
package com.tencent.android.talk;

final class SuccessNotifier implements Runnable {
  final IMCloudCallback callback;
  final Object result;

  SuccessNotifier(IMCloudCallback callback, Object result) {
    this.callback = callback;
    this.result = result;
  }

  @Override
  public void run() {
    if (null != callback) {
      callback.onSuccess(result, 0);
    }
  }
}
