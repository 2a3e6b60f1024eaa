/*
 * Runnable that hands one IMMessage and its Context to the receiver's onIMMessage, so that
 * delivery can be posted to run later; receiver must not be null.
 */
package com.tencent.android.talk;

import android.content.Context;

class ReceiverMessageTask implements Runnable {
	final IMCloudBaseReceiver receiver;
	final Context context;
	final IMMessage message;

	ReceiverMessageTask(IMCloudBaseReceiver receiver, Context context, IMMessage message) {
		this.receiver = receiver;
		this.context = context;
		this.message = message;
	}

	@Override
	public void run() {
		receiver.onIMMessage(context, message);
	}
}
