/*
 * Stops the server after alice logs in, sends a text to bob and moves the SDK's clock past its
 * timeout. The call must fail with the timeout code, and the text must be in history marked as
 * failed.
 */
package com.tencent.android.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.android.talk.example.ExampleActivity.Call;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImTimeoutTest extends ImTestBase {

    @Test
    public void aSendWithTheServerDownTimesOutAndIsStoredAsFailed() throws Exception {
        assertTrue(loggedIn("alice").ok);
        server.stop();
        Call call = activity.sendText("bob", "lost");
        // Moving 1000 ms beyond IMCloudManager.TIMEOUT makes the timeout fire on the SDK's worker
        // thread.
        host.advance(Duration.ofMillis(IMCloudManager.TIMEOUT + 1000));
        await(call);
        assertFalse(call.ok);
        assertEquals(IMCloudManager.ERRORCODE_TIMEOUT, call.code);
        // The failed text is still stored, now marked as failed.
        IMMessage failed = IMCloudManager.getHistoryMessagesOfUserId(app, "bob", 0, 1).get(0);
        assertEquals("lost", failed.content);
        assertEquals(IMMessage.SENT_STATUS_FAILED, failed.sentFlag);
    }
}
