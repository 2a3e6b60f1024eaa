/*
 * Sets up each in-app test: a local stat server is started and named in the system property
 * stat.server.url, ServiceStat is initialised, the process is marked foreground and a visible
 * activity is built. These steps run before every test, and the server is stopped after it.
 * message() and dispCtrl() build an in-app message that passes every display rule, which tests
 * break one field at a time. pump() drives the main looper while it polls a condition, and
 * statReceived and statEvent use it to wait for reports to reach the server. shownWebView looks
 * for the message's web view inside the activity's window.
 */
package com.tencent.android.tpush.inapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.android.tpush.message.PushMessageManager;
import com.tencent.android.tpush.stat.ServiceStat;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StatServer;

/**
 * The app as the push core leaves it (stat service started), an activity in front, the stat server
 * stand-in, and in-app messages to show.
 */
public abstract class InAppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected StatServer stat;
    protected Activity activity;

    @Before
    public void setUpApp() throws Exception {
        stat = new StatServer();
        stat.start(0);
        // Built from the port the server reports, so it is set only after start.
        System.setProperty("stat.server.url", "http://127.0.0.1:" + stat.getPort() + "/stat");
        ServiceStat.init(app);
        // Set before any show, because show refuses while the app is in the background.
        setForeground(true);
        activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
    }

    @After
    public void stopStat() {
        stat.stop();
    }

    /** The device's part: whether the app's process runs in the foreground. */
    protected void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = app.getPackageName();
        // The app's process is the only one listed, so foreground or background depends on this
        // importance alone: FOREGROUND or CACHED.
        p.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(p));
    }

    /**
     * Every field passes: no delay, no start or end time, no frequency gap, and a 5 s auto
     * dismiss. JSONObject.put returns the same object, so a test can chain one override onto this,
     * as in dispCtrl().put("endTime", ...).
     */
    protected static JSONObject dispCtrl() throws Exception {
        return new JSONObject().put("timeDelay", 0).put("startTime", 0).put("endTime", 0).put("freqTimeGap", 0)
                .put("animationType", 0).put("autoDismissSeconds", 5);
    }

    /**
     * The message has one element for each actionType from 0 to 4, an h5Url whose load the show
     * test checks, and param, a JSON string nested as text inside the JSON. The extras title
     * "Hello" is the value the feedback broadcast carries encrypted.
     */
    protected static PushMessageManager message(long msgId, JSONObject dispCtrl) throws Exception {
        JSONObject inMsg = new JSONObject()
                .put("dispContent", new JSONObject().put("templateType", 1).put("h5Url", "https://inapp.test/page.html")
                        .put("param", "{\"name\":{\"text\":\"\"},\"title\":\"Sale\"}").put("isMask", 1)
                        .put("width", 0.8).put("height", 0.5).put("marginY", 0.3))
                .put("dispCtrl", dispCtrl)
                .put("eleIds", new JSONArray()
                        .put(new JSONObject().put("eleId", "open").put("actionType", 1).put("activity", "android.app.Activity"))
                        .put(new JSONObject().put("eleId", "web").put("actionType", 2).put("activity", "https://inapp.test/more"))
                        .put(new JSONObject().put("eleId", "uri").put("actionType", 3)
                                .put("activity", "intent://inapp.test/x#Intent;scheme=https;end"))
                        .put(new JSONObject().put("eleId", "settings").put("actionType", 4).put("activity", ""))
                        .put(new JSONObject().put("eleId", "close").put("actionType", 0).put("activity", "")))
                .put("extras", new JSONObject().put("title", "Hello").put("content", "World").put("customContent", "{}"));
        return new PushMessageManager(msgId, 2100000001L, 7, inMsg.toString(), "tpl-1", "trace-1", 0);
    }

    /** Runs the main looper until the condition holds (about 10 s at most), letting the in-app thread work meanwhile. */
    protected boolean pump(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // A deadline of 10 s. idle() runs every task already due on the main looper before the
        // condition is checked, so a condition that already holds returns true after one pass,
        // without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                // Gives false rather than throwing, so the caller's assertion reports the failure.
                return false;
            }
            // The sleep lets the in-app and stat threads make progress between polls.
            Thread.sleep(10);
        }
    }

    /** The in-app message's web view inside the activity's window, or null. */
    protected WebView shownWebView() {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first in child order, so the first WebView found is returned; null if there is none.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the call as the page would send it, {"nativeMethod": method, "params": params}, and
     * returns the bridge's answer as a string.
     */
    protected static String bridge(String method, JSONObject params) throws Exception {
        return com.tencent.android.tpush.inapp.jsbridge.JsBridge.onJSCall(
                new JSONObject().put("nativeMethod", method).put("params", params).toString());
    }

    protected boolean statReceived(int pushAction) throws Exception {
        // optInt gives 0 for a report without pushAction, so such a report never matches a nonzero
        // action.
        return statEvent(e -> e.optInt("pushAction") == pushAction) != null;
    }

    /** The first report at the stat server that matches, once it has arrived (about 10 s at most), or null. */
    protected JSONObject statEvent(java.util.function.Predicate<JSONObject> match) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable. It stays null if
        // the deadline passes; otherwise it holds the first matching report, in server order, at
        // the poll that found one.
        JSONObject[] found = new JSONObject[1];
        pump(() -> {
            for (JSONObject e : stat.events()) {
                if (match.test(e)) {
                    found[0] = e;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
