/*
 * Shows a valid in-app message and follows it through to display. The page is loaded into a web
 * view inside the top activity's window, and its container stays invisible until the JS bridge
 * reports onH5Load. The container then becomes visible and the web view is sized. Stat report 128
 * goes to the server and a FEEDBACK broadcast carries the message id and its encrypted title.
 */
package com.tencent.android.tpush.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.tencent.android.tpush.encrypt.Rijndael;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppShowTest extends InAppTestBase {

    @Test
    public void aValidMessageIsLoadedOverTheTopActivityAndShownWhenThePageLoads() throws Exception {
        assertTrue(InMsgManager.show(app, message(501, dispCtrl())));
        assertTrue(pump(() -> shownWebView() != null));
        WebView web = shownWebView();
        assertEquals("https://inapp.test/page.html", shadowOf(web).getLastLoadedUrl());
        View container = (View) web.getParent();
        // Hidden until the page reports that it has loaded, so a half-loaded page is never seen.
        assertEquals(View.INVISIBLE, container.getVisibility());

        bridge("onH5Load", new JSONObject().put("errCode", 0).put("msg", "OK").put("heightZoom", 0));
        assertTrue(pump(() -> container.getVisibility() == View.VISIBLE));
        View decor = activity.getWindow().getDecorView();
        // The width is 0.8 of the shorter side of the window and the height is half of that width,
        // not of the screen; for a 480×800 decor that gives 384 by 192.
        int width = (int) (Math.min(decor.getWidth(), decor.getHeight()) * 0.8);
        assertEquals(width, web.getLayoutParams().width);
        assertEquals((int) (width * 0.5), web.getLayoutParams().height);

        assertTrue(statReceived(128));
        Intent feedback = null;
        // Keeps the last FEEDBACK broadcast sent, if there are several.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.tencent.android.xg.vip.action.FEEDBACK".equals(i.getAction())) {
                feedback = i;
            }
        }
        assertNotNull(feedback);
        assertEquals(10, feedback.getIntExtra("TPUSH.FEEDBACK", 0));
        assertEquals(501L, feedback.getLongExtra("msgId", 0));
        // The title travels encrypted with Rijndael; decrypting it gives the extras title "Hello"
        // that message() sets.
        assertEquals("Hello", Rijndael.decrypt(feedback.getStringExtra("title")));
    }
}
