/*
 * The first construction starts one HandlerThread and keeps its Handler in a static field. Every
 * instance, including subclass instances, therefore queues work on that one thread, where tasks
 * run one at a time in posting order.
 */
package com.tencent.android.talk.common;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * SDK的公共工作线程，回调和超时任务都在这一个线程上执行
 */
public class CommonWorkingThread {
	private static CommonWorkingThread instance = null;
	private static Handler handler = null;

	protected CommonWorkingThread() {
		// Locks the class because a subclass's getInstance uses its own lock. The null check makes
		// sure the thread is started only once.
		synchronized (CommonWorkingThread.class) {
			if (handler == null) {
				HandlerThread thread = new HandlerThread("CommonWorkingThread");
				thread.start();
				handler = new Handler(thread.getLooper());
			}
		}
	}

	public static synchronized CommonWorkingThread getInstance() {
		if (instance == null) {
			instance = new CommonWorkingThread();
		}
		return instance;
	}

	public Handler getHandler() {
		return handler;
	}

	public boolean execute(Runnable r) {
		return handler.post(r);
	}

	public boolean execute(Runnable r, long delayMillis) {
		// Returns false when the handler's looper is quitting and the task was not queued.
		return handler.postDelayed(r, delayMillis);
	}

	public void remove(Runnable r) {
		handler.removeCallbacks(r);
	}
}
