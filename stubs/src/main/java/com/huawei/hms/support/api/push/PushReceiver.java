/*
 * Stand-in for the Huawei HMS push SDK's PushReceiver, which no registry serves. It holds only
 * the members that HWPushMessageReceiver overrides; the HMS push service, which would call them,
 * is not part of this build (tests call them as that service would).
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {

    /** A notification event that the push service reports. */
    public enum Event {
        NOTIFICATION_OPENED
    }

    /**
     * Empty here, whereas the HMS receiver's onReceive dispatches the broadcast to the callbacks
     * below.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onToken(Context context, String token, Bundle bundle) {
    }

    public void onPushState(Context context, boolean pushState) {
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }
}
