/*
 * Callback pair that reports success or failure of an operation together with its message type.
 */
package com.tencent.android.talk;

/**
 * 内部功能回调函数
 */
public interface IMCloudCallback {
	public void onSuccess(Object object, int msgtype);
	public void onFail(Object object, int msgtype, String errorMsg);
}
