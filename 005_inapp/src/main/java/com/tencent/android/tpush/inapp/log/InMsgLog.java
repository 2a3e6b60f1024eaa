/*
 * Wraps android.util.Log so that every in-app message tag starts with one shared prefix, which
 * lets all of this output be filtered together. i and e are short aliases of info and error.
 */
package com.tencent.android.tpush.inapp.log;

import android.util.Log;

/**
 * 应用内消息日志
 */
public final class InMsgLog {
    private static final String PREFIX = "InMsg-TPush - ";

    public static void debug(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }
}
