/*
 * Stand-in for the TPNS base library's logger, which no registry serves: writes to the Android log.
 */
package com.tencent.tpns.baseapi.base.logger;

import android.util.Log;

public class TBaseLogger {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
