/*
 * Shows an in-app message in a WebView and drives the page's bridge calls through helpers from
 * InAppTestBase. After onH5Load reports errCode 0, the container must become visible. Data
 * requests return Base64-encoded JSON describing the device and the message. Clicks on elements
 * start activities, mark the message clicked and produce a stat event. After the main looper
 * advances, the WebView is gone and its container detached.
 */
package com.tencent.android.tpush.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.tencent.android.tpush.message.MessageManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppBridgeTest extends InAppTestBase {

    /**
     * Bridge replies are Base64-encoded UTF-8 JSON; this decodes one into a JSONObject.
     */
    private static JSONObject decoded(String base64) throws Exception {
        return new JSONObject(new String(Base64.decode(base64, Base64.DEFAULT), "UTF-8"));
    }

    private Intent click(String eleId) throws Exception {
        // Sends actionclick for one element id and returns the next activity started, or null if
        // none was started.
        bridge("actionclick", new JSONObject().put("eleId", eleId).put("closed", 0));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void thePageAsksForDataAndClicksElements() throws Exception {
        assertTrue(InMsgManager.show(app, message(701, dispCtrl())));
        assertTrue(pump(() -> shownWebView() != null));
        WebView web = shownWebView();
        View container = (View) web.getParent();
        bridge("onH5Load", new JSONObject().put("errCode", 0).put("msg", "OK"));
        // The container must become visible only after a successful load report.
        assertTrue(pump(() -> container.getVisibility() == View.VISIBLE));

        JSONObject devices = decoded(bridge("getdevices", new JSONObject()));
        assertEquals(1.0, devices.getDouble("fontScale"), 0);
        assertEquals(0, devices.getInt("nightMode"));
        JSONObject data = decoded(bridge("loadInmsgData", new JSONObject()));
        assertEquals("Sale", data.getString("title"));
        // The reported width must equal the WebView's layout width.
        assertEquals(web.getLayoutParams().width, data.getInt("width"));
        assertFalse(data.getJSONObject("name").getString("text").isEmpty());

        assertEquals("android.app.Activity", click("open").getComponent().getClassName());
        Intent web2 = click("web");
        assertEquals(Intent.ACTION_VIEW, web2.getAction());
        assertEquals("https://inapp.test/more", web2.getDataString());
        Intent uri = click("uri");
        assertTrue(uri.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https", uri.getScheme());
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", click("settings").getAction());
        // Click handling must move message 701 to STATE_CLICKED.
        assertTrue(pump(() -> MessageManager.getInstance().getCachedMsgState(app, 701) == MessageManager.STATE_CLICKED));
        // Finds the click stat event with pushAction 16 whose prop names the settings element.
        JSONObject clickEvent = statEvent(
                e -> e.optInt("pushAction") == 16 && "settings".equals(e.optJSONObject("prop").optString("eleId")));
        assertNotNull(clickEvent);
        assertEquals("INNER_MESSAGE", clickEvent.getString("ei"));

        // Advances the main looper by 300 ms and then 1 s, so that delayed steps run before the
        // WebView's removal is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pump(() -> shownWebView() == null));
        assertNull(container.getParent());
    }
}
