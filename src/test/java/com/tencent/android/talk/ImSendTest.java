/*
 * Sends text to bob and twice to the group team, once through the activity and once through the
 * older sendMsgToGroup. It then checks what is stored in history: the sender, the content, and a
 * time equal to the one handed back in the call's result and lying between the clock reads taken
 * around the sends.
 */
package com.tencent.android.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.android.talk.example.ExampleActivity.Call;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImSendTest extends ImTestBase {

    @Test
    public void textToAUserAndToAGroupIsStoredWithTheServerTime() throws Exception {
        assertTrue(loggedIn("alice").ok);
        long before = System.currentTimeMillis();
        Call toBob = await(activity.sendText("bob", "hello bob"));
        Call toTeam = await(activity.sendGroupText("team", "hello team"));
        // The older group send takes the application context rather than the activity.
        Call legacy = new Call("sendMsgToGroup");
        IMCloudManager.sendMsgToGroup(app, "team", "hello again", legacy);
        await(legacy);
        long after = System.currentTimeMillis();
        assertTrue(toBob.ok && toTeam.ok && legacy.ok);

        List<IMMessage> withBob = IMCloudManager.getHistoryMessagesOfUserId(app, "bob", 0, 10);
        assertEquals(1, withBob.size());
        IMMessage sent = withBob.get(0);
        assertEquals("hello bob", sent.content);
        assertEquals("alice", sent.fromUser);
        // The stored time equals the time in the message returned to the callback, not one the app
        // picks afterwards.
        assertEquals(((IMMessage) toBob.result).utime, sent.utime);
        assertTrue(sent.utime >= before && sent.utime <= after);
        assertEquals(2, IMCloudManager.getHistoryMessagesCountOfGroupId(app, "team"));
        // With two group messages, offset 1 holds the one sent second.
        assertEquals("hello again", IMCloudManager.getHistoryMessagesOfGroupId(app, "team", 1, 1).get(0).content);
    }
}
