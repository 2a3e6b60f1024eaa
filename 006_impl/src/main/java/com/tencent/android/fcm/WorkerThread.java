/*
 * Process-wide single-thread executor: tasks run in submission order, never two at once, on one
 * background thread that is never shut down here.
 */
package com.tencent.android.fcm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The FCM channel's worker: runs tasks one at a time off the caller's thread.
 */
public class WorkerThread {
    private static final WorkerThread instance = new WorkerThread();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static WorkerThread getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        worker.execute(task);
    }
}
