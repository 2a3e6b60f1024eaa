/*
 * Null-safe emptiness test; a string of spaces does not count as empty here.
 */
package com.tencent.android.fcm;

/**
 * Text helpers of the FCM channel.
 */
public class TextUtil {

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
