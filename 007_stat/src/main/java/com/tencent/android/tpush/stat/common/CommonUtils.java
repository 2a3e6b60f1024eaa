/*
 * Supplies the app version, SDK version, token check and timestamps used by the stat events.
 */
package com.tencent.android.tpush.stat.common;

import android.content.Context;

public class CommonUtils {
    /** The version of this SDK that the stat events report */
    public static final String SDK_VERSION = "1.0.0";

    public static String getAppVersion(Context context, long appId) {
        try {
            // versionName of this package; any failure, such as a package that cannot be found,
            // yields null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A token is at least 40 characters, without spaces around it.
     */
    public static boolean isValidToken(String token) {
        // The length is counted after trim, so surrounding spaces do not count toward the 40: a
        // 39-character token padded with spaces still fails.
        return token != null && token.trim().length() >= 40;
    }

    public static String getSdkVersion(Context context, long appId) {
        return SDK_VERSION;
    }

    /**
     * When the event's data was taken: now, in ms or in seconds.
     */
    public static long getDataTimestamp(Context context, boolean millis) {
        long now = System.currentTimeMillis();
        // Integer division truncates, so 1500 ms becomes 1 s.
        return millis ? now : now / 1000L;
    }
}
