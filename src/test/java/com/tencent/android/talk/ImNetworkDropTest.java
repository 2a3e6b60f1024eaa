/*
 * Cuts alice's connection on the server side, then reports that Wi-Fi is back, and checks that she
 * can send and receive again without logging in once more. The SDK reconnects on its own when the
 * connectivity broadcast arrives and its delayed keepalive runs.
 */
package com.tencent.android.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.android.talk.example.ExampleReceiver;
import com.tencent.android.tpush.im.protocol.MqttMessage;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ImNetworkDropTest extends ImTestBase {

    @Test
    public void afterTheNetworkComesBackTheUserSendsAndReceivesWithoutANewLogin() throws Exception {
        assertTrue(loggedIn("alice").ok);
        server.cut("alice");
        // Waits until the server sees her as offline, so the reconnect that follows is a real one.
        assertTrue(host.runUntil(() -> !server.isOnline("alice"), 10000));

        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        connected.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The same connected Wi-Fi info AndroidHost installs, sent as a broadcast so the SDK's
        // receiver reacts to it.
        app.sendBroadcast(connected);
        host.step();
        // step delivers the broadcast and any service start it causes; 3100 ms on the SDK's clock
        // passes the 3000 ms keepalive delay that ImServiceControlTest shows the receiver asking
        // for.
        host.advance(Duration.ofMillis(3100));

        assertTrue(await(activity.sendText("bob", "after the drop")).ok);
        WireClient bob = new WireClient(server.getPort(), "bob", "t-bob");
        // Bob publishes straight to alice as type 0 under app id 1001, the same way ImReceiveTest
        // does.
        bob.send(new MqttPublish("alice", 0, "bob", 1001, new MqttMessage("welcome back".getBytes("UTF-8")), 0, false));
        host.runUntil(() -> !ExampleReceiver.received.isEmpty(), 10000);
        assertEquals("welcome back", ExampleReceiver.received.poll(1, TimeUnit.SECONDS).content);
        bob.close();
    }
}
