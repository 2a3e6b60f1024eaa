package com.tencent.android.talk;

import android.app.Application;

import com.tencent.android.talk.example.AndroidHost;
import com.tencent.android.talk.example.ExampleActivity;
import com.tencent.android.talk.example.ExampleActivity.Call;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ImServer;

/**
 * Starts the IM server stand-in on a free port, points the SDK at it and opens the example app.
 */
public abstract class ImTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final AndroidHost host = new AndroidHost(app);
    protected ImServer server;
    protected ExampleActivity activity;

    @Before
    public void startServer() throws Exception {
        Map<String, String> tickets = new HashMap<String, String>();
        tickets.put("alice", "t-alice");
        tickets.put("bob", "t-bob");
        server = new ImServer(tickets);
        server.start(0);
        System.setProperty("im.server.port", String.valueOf(server.getPort()));
        activity = Robolectric.buildActivity(ExampleActivity.class).create().get();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Plays Android until the call has its answer, and returns it. */
    protected Call await(final Call call) throws Exception {
        host.runUntil(() -> call.ok != null, 10000);
        return call;
    }

    protected Call loggedIn(String user) throws Exception {
        return await(activity.login(user, "t-" + user));
    }
}
