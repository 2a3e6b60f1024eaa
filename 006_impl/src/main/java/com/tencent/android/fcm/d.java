package com.tencent.android.fcm;

/**
 * Text helpers of the FCM channel.
 */
public class d {

    /** True for null or "". */
    public static boolean a(String s) {
        return s == null || s.length() == 0;
    }
}
