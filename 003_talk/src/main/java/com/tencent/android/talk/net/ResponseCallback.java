/*
 * Single callback method; the success flag says how to read result.
 */
package com.tencent.android.talk.net;

/**
 * Gets an HTTP request's outcome: the body, or an error code as text.
 */
interface ResponseCallback {
	void onResult(boolean success, String result);
}
