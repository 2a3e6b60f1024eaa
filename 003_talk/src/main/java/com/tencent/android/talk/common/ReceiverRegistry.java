/*
 * A singleton over CommonWorkingThread whose post, postDelayed and removeCallbacks pass straight
 * to execute and remove.
 */
package com.tencent.android.talk.common;

/**
 * 003's name for CommonWorkingThread: the same worker thread under post/postDelayed names.
 */
public class ReceiverRegistry extends CommonWorkingThread {
	/**
	 * A different object from CommonWorkingThread.getInstance's, but both post to the same static
	 * Handler and thread.
	 */
	private static ReceiverRegistry registry = null;

	public static synchronized ReceiverRegistry getInstance() {
		if (registry == null) {
			registry = new ReceiverRegistry();
		}
		return registry;
	}

	public boolean post(Runnable r) {
		return execute(r);
	}

	public boolean postDelayed(Runnable r, long delayMillis) {
		return execute(r, delayMillis);
	}

	public void removeCallbacks(Runnable r) {
		remove(r);
	}
}
