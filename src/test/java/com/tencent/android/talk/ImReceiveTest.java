/*
 * Uses a raw WireClient as bob to publish to alice and to the group team, and checks delivery both
 * while she is online and, for a message kept while she was logged out, after a new login and
 * start. The server's kept count shows whether it still holds a message for alice: 0 once
 * delivered, 1 while she is away.
 */
package com.tencent.android.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.android.talk.example.ExampleReceiver;
import com.tencent.android.tpush.im.protocol.MqttMessage;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImReceiveTest extends ImTestBase {

    /**
     * Can return null if nothing arrives within the waits, which the asserts that use it then
     * report.
     */
    private IMMessage next() throws Exception {
        host.runUntil(() -> !ExampleReceiver.received.isEmpty(), 10000);
        return ExampleReceiver.received.poll(1, TimeUnit.SECONDS);
    }

    /**
     * Type 0 is sent to a user and type 1 to a group, as used below; the sender is bob under app
     * id 1001.
     */
    private void fromBob(WireClient bob, String to, int type, String text) throws Exception {
        bob.send(new MqttPublish(to, type, "bob", 1001, new MqttMessage(text.getBytes("UTF-8")), 0, false));
        // Waiting for the server's type-4 reply means the publish has been handled before the
        // caller checks anything, such as the kept count.
        assertEquals(4, bob.receive().getType());
    }

    @Test
    public void messagesFromAnotherUserArriveOnlineAndAfterStart() throws Exception {
        assertTrue(loggedIn("alice").ok);
        assertTrue(await(activity.joinGroup("team")).ok);
        WireClient bob = new WireClient(server.getPort(), "bob", "t-bob");

        fromBob(bob, "alice", 0, "hi alice");
        IMMessage msg = next();
        assertEquals("hi alice", msg.content);
        assertEquals("bob", msg.fromUser);
        assertEquals("alice", msg.toUser);
        assertEquals("hi alice", IMCloudManager.getHistoryMessagesOfUserId(app, "bob", 0, 1).get(0).content);
        // The server drops its kept copy once alice's side has taken the message.
        assertTrue(host.runUntil(() -> server.kept("alice") == 0, 5000));

        fromBob(bob, "team", 1, "hi team");
        msg = next();
        assertEquals("team", msg.toUser);
        assertEquals(1, msg.msgType);

        assertTrue(await(activity.logout("t-alice")).ok);
        fromBob(bob, "alice", 0, "while you were away");
        // Alice is logged out, so the server keeps exactly this one message for her.
        assertEquals(1, server.kept("alice"));
        assertTrue(loggedIn("alice").ok);
        // The new login alone does not deliver it; start is needed as well.
        activity.start();
        assertEquals("while you were away", next().content);
        assertTrue(host.runUntil(() -> server.kept("alice") == 0, 5000));
        bob.close();
    }
}
