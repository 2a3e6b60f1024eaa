/*
 * Single no-argument callback, implemented by UploadResponseListener.
 */
package com.tencent.android.talk.net;

/**
 * Told when an upload request has its reply.
 */
interface ResponseListener {
	void onComplete();
}
