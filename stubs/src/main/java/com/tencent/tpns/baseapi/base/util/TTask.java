/*
 * Stand-in for the TPNS base library's task, which no registry serves: a Runnable whose run calls
 * TRun and keeps anything it throws from reaching the thread that runs it.
 */
package com.tencent.tpns.baseapi.base.util;

import android.util.Log;

public abstract class TTask implements Runnable {

    public abstract void TRun();

    @Override
    public void run() {
        try {
            TRun();
        } catch (Throwable t) {
            Log.e("TTask", "task failed", t);
        }
    }
}
