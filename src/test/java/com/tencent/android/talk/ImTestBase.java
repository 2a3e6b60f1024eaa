/*
 * Base for all IM tests: before each test it starts an ImServer for the known apps and two users,
 * and an UploadServer next to it, both on free ports. It passes their addresses to the SDK through
 * system properties and only then creates the example activity, whose onCreate starts the SDK.
 * await, awaitWithTime and loggedIn step Android through AndroidHost until a Call from the example
 * has its answer.
 */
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
import standin.UploadServer;

/**
 * Starts the IM server stand-in on a free port, points the SDK at it and opens the example app.
 */
public abstract class ImTestBase {
    /**
     * Robolectric's application, shared by the host, the SDK calls and the checks.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set up once per test instance; its constructor also marks the device as on Wi-Fi.
     */
    protected final AndroidHost host = new AndroidHost(app);
    protected ImServer server;
    /**
     * Not final, because ImResendTest replaces it with a new server on the same port.
     */
    protected UploadServer upload;
    protected ExampleActivity activity;
    /** The apps the server knows: the example's id and key from the manifest. */
    protected final Map<String, String> apps = new HashMap<String, String>();

    /**
     * The properties are set before the activity is built because its onCreate starts the SDK,
     * which connects straight away.
     */
    @Before
    public void startServer() throws Exception {
        // Each ticket is "t-" followed by the user name, the form loggedIn uses.
        Map<String, String> tickets = new HashMap<String, String>();
        tickets.put("alice", "t-alice");
        tickets.put("bob", "t-bob");
        // putIfAbsent keeps any entry a subclass constructor added first, as ImAppKeyTest does
        // with its wrong key.
        apps.putIfAbsent(String.valueOf(IMCloudConfig.getAppId(app)), IMCloudConfig.getAppKey(app));
        server = new ImServer(apps, tickets);
        // Port 0 lets the system pick a free port, read back with getPort.
        server.start(0);
        System.setProperty("im.server.port", String.valueOf(server.getPort()));
        upload = new UploadServer(server);
        upload.start(0);
        // Uploads go to /upload; downloads use the server root, and the files are served under
        // /files/.
        System.setProperty("im.upload.url", "http://127.0.0.1:" + upload.getPort() + "/upload");
        System.setProperty("im.download.url", "http://127.0.0.1:" + upload.getPort());
        activity = Robolectric.buildActivity(ExampleActivity.class).create().get();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        upload.stop();
    }

    /** Plays Android until the call has its answer, and returns it. */
    protected Call await(final Call call) throws Exception {
        // call.ok stays null until the callback answers; after 10 s of wall time the call is
        // returned anyway, so callers must assert on ok.
        host.runUntil(() -> call.ok != null, 10000);
        return call;
    }

    /** Plays Android, letting the SDK's clock run on, until the call has its answer. */
    protected Call awaitWithTime(final Call call) throws Exception {
        // At most 20 rounds, each waiting 300 ms of wall time and then moving the SDK's clock 4 s
        // on, which is up to 80 s of SDK time for timeouts and retries to fire.
        for (int i = 0; i < 20 && call.ok == null; i++) {
            host.runUntil(() -> call.ok != null, 300);
            host.advance(java.time.Duration.ofSeconds(4));
        }
        return call;
    }

    protected Call loggedIn(String user) throws Exception {
        // Logs in with the ticket of the form the server was given, so only the user name varies.
        return await(activity.login(user, "t-" + user));
    }
}
