/*
 * Runnable that reports a failure to an IMCloudCallback with the stored result, the error code and
 * a fixed message; it does nothing when the callback is null.
 */
package com.tencent.android.talk;

final class FailureNotifier implements Runnable {
  final IMCloudCallback callback;
  final Object result;
  final int errorCode;

  FailureNotifier(IMCloudCallback callback, Object result, int errorCode) {
    this.callback = callback;
    this.result = result;
    this.errorCode = errorCode;
  }

  @Override
  public void run() {
    if (null != callback) {
      callback.onFail(result, errorCode, "Server return error Code");
    }
  }
}
