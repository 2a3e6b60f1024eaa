/*
 * Sets up the state of an earlier app run: alice is stored as the local user, her connection is
 * gone, and the server keeps one message for her. A newly created activity must then deliver that
 * message and send as alice without a login call. Bob's raw connection both supplies the kept
 * message and checks that alice's text reaches him.
 */
package com.tencent.android.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.android.talk.example.ExampleActivity;
import com.tencent.android.talk.example.ExampleReceiver;
import com.tencent.android.tpush.im.protocol.MqttMessage;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImRelaunchTest extends ImTestBase {

    @Test
    public void theStoredUserGetsWhatWasKeptAndSendsWithoutANewLogin() throws Exception {
        // an earlier run of the app: alice logged in and the SDK stored her; that run's connection is gone
        new WireClient(server.getPort(), "alice", "t-alice").close();
        // Stored as ticket, a semicolon, then the user, the same form WireClient sends in its
        // set-user-id frame.
        IMCloudManager.setLocalUseId(app, "t-alice;alice");
        WireClient bob = new WireClient(server.getPort(), "bob", "t-bob");
        bob.send(new MqttPublish("alice", 0, "bob", 1001, new MqttMessage("while you were away".getBytes("UTF-8")), 0, false));
        // The type-4 reply means the server has handled the publish before the kept count is read.
        assertEquals(4, bob.receive().getType());
        assertEquals(1, server.kept("alice"));

        // Creating the activity is all the relaunch does: its onCreate calls start, which picks up
        // the stored user.
        ExampleActivity relaunched = Robolectric.buildActivity(ExampleActivity.class).create().get();
        host.runUntil(() -> !ExampleReceiver.received.isEmpty(), 10000);
        assertEquals("while you were away", ExampleReceiver.received.poll(1, TimeUnit.SECONDS).content);
        assertTrue(await(relaunched.sendText("bob", "back again")).ok);
        // Bob's next frame must be the publish carrying alice's text.
        assertTrue(new String(((MqttPublish) bob.receive()).getPayloadBytes(), "UTF-8").contains("back again"));
        bob.close();
    }
}
