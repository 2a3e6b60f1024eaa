/*
 * Checks two ways an in-app message closes: an upward swipe on its WebView, and automatic
 * dismissal as time passes. showAndLoad shows a message and completes its page load, so the
 * message is visible before each case. The swipe must produce a close report with pushAction 64.
 * At the end, exactly one close report must have been received.
 */
package com.tencent.android.tpush.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppDismissTest extends InAppTestBase {

    private WebView showAndLoad(long msgId) throws Exception {
        assertTrue(InMsgManager.show(app, message(msgId, dispCtrl())));
        assertTrue(pump(() -> shownWebView() != null));
        WebView web = shownWebView();
        bridge("onH5Load", new JSONObject().put("errCode", 0).put("msg", "OK"));
        assertTrue(pump(() -> ((View) web.getParent()).getVisibility() == View.VISIBLE));
        return web;
    }

    /**
     * Counts the received stat events whose pushAction is 64.
     */
    private int closeReports() {
        int n = 0;
        for (JSONObject e : stat.events()) {
            n += e.optInt("pushAction") == 64 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void swipeOutAndAutoDismissCloseTheMessage() throws Exception {
        WebView web = showAndLoad(801);
        // A press at y 100 and a release 50 ms later at y 10 make a 90-pixel upward move.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 10, 0));
        assertTrue(statReceived(64));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pump(() -> shownWebView() == null));

        showAndLoad(802);
        // No touch happens this time; advancing 5 s and then 1 s lets the timed dismissal and
        // removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pump(() -> shownWebView() == null));
        // a later report (an expired message's 132): whatever the dismiss reported has reached the server
        assertFalse(InMsgManager.show(app, message(803, dispCtrl().put("endTime", System.currentTimeMillis() / 1000 - 100))));
        assertTrue(statReceived(132));
        // The total stays at 1, the swipe's report, so dismissing 802 by time must add no
        // pushAction 64 report.
        assertEquals(1, closeReports());
    }
}
