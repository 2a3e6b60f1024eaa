/*
 * An older service running for another app (old.app, version 9.0) is set up before the SDK starts:
 * a local server socket holds the device-wide lock name and a stored record names that app. The
 * SDK must ask old.app to stop, start its own service once the lock is freed, and stop its service
 * on a stop broadcast addressed to this package. IMCloudReceiver must then turn a connectivity
 * change into a delayed keepalive start and a user-present event into a keepalive event.
 */
package com.tencent.android.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LocalServerSocket;
import android.net.NetworkInfo;

import com.tencent.android.talk.common.Util;
import com.tencent.android.talk.service.IMCloudService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ImServiceControlTest extends ImTestBase {
    /**
     * While open, this socket holds the lock under the name the SDK derives with getTeaString, so
     * the SDK finds the lock taken.
     */
    private final LocalServerSocket oldService;

    /**
     * Runs before ImTestBase.startServer creates the activity, so the lock and the record are
     * already there when the SDK starts.
     */
    public ImServiceControlTest() throws Exception {
        // an older version's service runs in another app and holds the device-wide lock
        oldService = new LocalServerSocket(Util.getTeaString(app, "com.tencent.imcloud.socket"));
        // The running-service record is stored in the same getTeaString form the SDK reads.
        com.tencent.android.talk.service.util.Util.putString(app, "imcloud.running.service.name",
                Util.getTeaString(app, "{\"p\":\"old.app\",\"v\":9.0}"));
    }

    /**
     * Returns the most recent broadcast with this action, or null if there was none.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void stopBroadcastAndReceiverStartOrStopTheService() throws Exception {
        Intent stopOld = lastBroadcast("com.tencent.android.talk.action.IM_CLOUD_STOP_SERVICE");
        // The stop request names its target app by category.
        assertTrue(stopOld.hasCategory("old.app"));
        oldService.close();
        // The SDK's worker clock is moved 600 ms on after the lock is freed; the service must then
        // start and broadcast SERVICE_START within 5 s of stepping.
        host.advance(Duration.ofMillis(600));
        assertTrue(host.runUntil(() -> lastBroadcast("com.tencent.android.talk.action.SERVICE_START") != null, 5000));

        Intent stop = new Intent("com.tencent.android.talk.action.IM_CLOUD_STOP_SERVICE");
        // The category picks which app's service should stop; here it is this app's own.
        stop.addCategory(app.getPackageName());
        app.sendBroadcast(stop);
        host.step();
        assertEquals(IMCloudService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        connected.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The receiver is called directly, so the service starts it asks for are read from the
        // shadow and not delivered by step.
        new IMCloudReceiver().onReceive(app, connected);
        Intent keepalive = shadowOf(app).getNextStartedService();
        assertEquals("com.tencent.android.talk.action.keepalive", keepalive.getAction());
        // A connectivity change asks for the keepalive with a 3000 ms delay.
        assertEquals(3000L, keepalive.getLongExtra("delay_time", 0));
        new IMCloudReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals("com.tencent.android.talk.action.keepalive_event", shadowOf(app).getNextStartedService().getAction());
    }
}
