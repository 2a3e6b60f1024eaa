/*
 * Turns each event into JSON on the caller's thread, then posts it from a single background
 * thread. Reports therefore go out in call order and never block the caller. Failures and answers
 * other than 200 are only logged; nothing is retried or kept.
 */
package com.tencent.android.tpush.stat;

import android.content.Context;
import android.util.Log;

import com.tencent.android.tpush.stat.event.StatEvent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends stat events, one at a time in the order reported, to the stat server: a POST of the
 * event's JSON to the address in the system property stat.server.url (by default on this machine).
 */
public class StatServiceImpl {
    private static final String TAG = "StatServiceImpl";
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();

    static String getStatUrl() {
        // Read on every send, so a change to the system property takes effect from the next
        // report.
        return System.getProperty("stat.server.url", "http://127.0.0.1:9902/stat");
    }

    public static void reportXGEvent(Context context, final StatEvent event) {
        // Serialised before it is queued, so later changes to the event do not alter what is sent.
        final String json = event.toJson();
        queue.execute(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(getStatUrl()).openConnection();
                    // Connecting and reading are each capped at 10 s, and while one report waits
                    // on a slow server, every report queued behind it waits too.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(json.getBytes("UTF-8"));
                    out.close();
                    // getResponseCode sends the request and waits for the answer. Any status other
                    // than 200, even another 2xx, is logged as a warning.
                    int code = conn.getResponseCode();
                    conn.disconnect();
                    if (code != 200) {
                        Log.w(TAG, "stat server answered " + code + " for " + json);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "report failed: " + json, e);
                }
            }
        });
    }
}
