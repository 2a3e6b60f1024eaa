package com.tencent.android.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.android.talk.example.ExampleReceiver;
import com.tencent.android.tpush.im.protocol.MqttMessage;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks that a message pushed to logged-in alice is delivered to the app and stored in history by
 * way of the bound remote-process service that AndroidHost registers. No broadcast with the app's
 * push-message action may be sent along the way.
 */
@RunWith(RobolectricTestRunner.class)
public class ImRemoteServiceTest extends ImTestBase {

    @Test
    public void aPushReachesTheAppThroughItsRemoteService() throws Exception {
        assertTrue(loggedIn("alice").ok);
        WireClient bob = new WireClient(server.getPort(), "bob", "t-bob");
        bob.send(new MqttPublish("alice", 0, "bob", 1001, new MqttMessage("via the binder".getBytes("UTF-8")), 0, false));

        assertTrue(host.runUntil(() -> !ExampleReceiver.received.isEmpty(), 10000));
        assertEquals("via the binder", ExampleReceiver.received.poll().content);
        assertEquals("via the binder", IMCloudManager.getHistoryMessagesOfUserId(app, "bob", 0, 1).get(0).content);
        // The SDK unbinds exactly one service connection, the one it made to the remote service.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Delivery must come through the binding, not through this per-package broadcast
            // action.
            assertFalse((app.getPackageName() + ".IM_PUSH_MESSAGE").equals(i.getAction()));
        }
        bob.close();
    }
}
