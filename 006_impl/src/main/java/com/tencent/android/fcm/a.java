package com.tencent.android.fcm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The FCM channel's worker: runs tasks one at a time off the caller's thread.
 */
public class a {
    private static final a instance = new a();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static a a() {
        return instance;
    }

    public void a(Runnable task) {
        worker.execute(task);
    }
}
