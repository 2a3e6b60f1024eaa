/*
 * Reads the registration token from the shared "tpush.config" preferences for the stat code.
 */
package com.tencent.android.tpush;

import android.content.Context;

/**
 * The push settings the stat events read.
 */
public class XGPushConfig {
    /**
     * Package-private, so other classes in this package can open the same file.
     */
    static final String PREFS = "tpush.config";

    /**
     * The device token that the push core stored on registration; "" before that.
     */
    public static String getToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", "");
    }
}
