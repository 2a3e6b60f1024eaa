/*
 * Robolectric tests that HWPushMessageReceiver turns pass-through messages and notification events
 * into broadcasts aimed at the app's own package. Each test takes the first broadcast that the
 * shadow application recorded and checks its action and extras, plus the handling of missing
 * input.
 */
package com.tencent.android.hwpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HWPushMessageReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final HWPushMessageReceiver receiver = new HWPushMessageReceiver();

    /**
     * Every broadcast sent through the application so far, in the order it was sent.
     */
    private List<Intent> sent() {
        return Shadows.shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void passThroughMessageBecomesPushMessageBroadcast() throws Exception {
        // The payload is decoded as UTF-8, which the mixed ASCII and Chinese text checks.
        // onPushMsg returns false even when the broadcast is sent.
        assertFalse(receiver.onPushMsg(app, "hello 你好".getBytes("UTF-8"), new Bundle()));
        Intent intent = sent().get(0);
        assertEquals("com.tencent.android.tpush.action.PUSH_MESSAGE", intent.getAction());
        assertEquals(app.getPackageName(), intent.getPackage());
        assertEquals("hello 你好", intent.getStringExtra("content"));
        // The message broadcast carries type 1, where the feedback broadcast below carries 2, and
        // its channel extra must be 4.
        assertEquals(1L, intent.getLongExtra("type", 0));
        assertEquals(4, intent.getIntExtra("PUSH.CHANNEL", 0));
    }

    @Test
    public void notificationEventBecomesFeedbackBroadcast() throws Exception {
        Bundle extras = new Bundle();
        // One object per piece: msgId and busiMsgId come as strings and become long extras, and
        // every pair in the last object goes into custom_content.
        extras.putString("pushMsg", "[{\"msgId\":\"123\"},{\"busiMsgId\":\"9\"},{\"k\":\"v\",\"n\":\"1\"}]");
        // In seconds, like the timestamps extra, and taken before the call so that the check
        // brackets it.
        long before = System.currentTimeMillis() / 1000L;
        receiver.onEvent(app, HWPushMessageReceiver.Event.NOTIFICATION_OPENED, extras);
        Intent intent = sent().get(0);
        assertEquals("com.tencent.android.tpush.action.FEEDBACK", intent.getAction());
        assertEquals(app.getPackageName(), intent.getPackage());
        assertEquals(123L, intent.getLongExtra("msgId", 0));
        assertEquals(9L, intent.getLongExtra("busiMsgId", 0));
        assertEquals(2L, intent.getLongExtra("type", 0));
        JSONObject custom = new JSONObject(intent.getStringExtra("custom_content"));
        assertEquals(2, custom.length());
        assertEquals("v", custom.getString("k"));
        assertEquals("1", custom.getString("n"));
        long ts = intent.getLongExtra("timestamps", 0);
        assertTrue(ts >= before && ts <= System.currentTimeMillis() / 1000L);
    }

    @Test
    public void errorPaths() {
        // Null bytes produce no broadcast and throw nothing.
        receiver.onPushMsg(app, null, new Bundle());
        assertTrue(sent().isEmpty());

        // A Bundle without pushMsg still produces a feedback broadcast, only without
        // custom_content.
        receiver.onEvent(app, HWPushMessageReceiver.Event.NOTIFICATION_OPENED, new Bundle());
        Intent intent = sent().get(0);
        assertEquals("com.tencent.android.tpush.action.FEEDBACK", intent.getAction());
        assertFalse(intent.hasExtra("custom_content"));
        assertNull(intent.getStringExtra("custom_content"));
    }
}
