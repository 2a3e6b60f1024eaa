/*
 * Limits a broadcast to the sending app by setting the intent's package before sending; the
 * caller's intent is changed in place.
 */
package com.tencent.android.tpush.common;

import android.content.Context;
import android.content.Intent;

public class BroadcastAgent {

    /**
     * Sends the broadcast to this app's own package only.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
