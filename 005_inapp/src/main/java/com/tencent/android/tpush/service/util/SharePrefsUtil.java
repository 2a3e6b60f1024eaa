/*
 * Reads and writes long values in one private preferences file. setLong uses commit, so the value
 * is stored when the method returns, and getLong returns defValue for a missing key.
 */
package com.tencent.android.tpush.service.util;

import android.content.Context;

public class SharePrefsUtil {
    private static final String PREFS = "tpush.shareprefs";

    public static long getLong(Context context, String key, long defValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, defValue);
    }

    public static void setLong(Context context, String key, long value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }
}
