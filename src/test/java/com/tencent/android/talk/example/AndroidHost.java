/*
 * Plays Android's part for the tests under Robolectric. The constructor reports Wi-Fi as the
 * active network and answers binds to the remote-process service with a real binder. step runs the
 * main looper and delivers each start the SDK asks for to one IMCloudService instance, runUntil
 * keeps stepping while real threads such as sockets and the SDK's worker run on, and advance moves
 * the SDK worker's clock.
 */
package com.tencent.android.talk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tencent.android.talk.common.CommonWorkingThread;
import com.tencent.android.talk.rpc.IMCloudRemoteProcessService;
import com.tencent.android.talk.service.IMCloudService;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part under Robolectric: creates the IM service and hands it each start the SDK
 * asks for, binds the app's remote-process service, and runs the main looper, while real threads
 * (sockets, the SDK's worker) go on.
 */
public class AndroidHost {
    private final Application app;
    /**
     * Built on the first start request and reused after that, so every start reaches the same
     * service.
     */
    private ServiceController<IMCloudService> service;
    /**
     * Raised on every delivered start, so each startCommand gets a new id.
     */
    private int startId;

    /** The device is on Wi-Fi. */
    public AndroidHost(Application app) {
        this.app = app;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set directly on the info; the arguments passed to newInstance do not
        // include it.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        ComponentName remote = new ComponentName(app, IMCloudRemoteProcessService.class);
        // Every bind to the remote component is answered with the binder of a freshly created
        // remote-process service.
        shadowOf(app).setComponentNameAndServiceForBindService(remote,
                Robolectric.buildService(IMCloudRemoteProcessService.class).create().get().onBind(new Intent()));
    }

    public void step() {
        // The main looper runs first so that work already posted can ask for service starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only starts meant for IMCloudService are delivered; others are taken off the queue
            // and dropped.
            if (intent.getComponent() != null && IMCloudService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildService(IMCloudService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // Idling after each start lets the work it posts run, and that work may queue more
            // starts for the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Steps until the condition holds or the time is up; returns the condition. */
    public boolean runUntil(Callable<Boolean> done, long timeoutMs) throws Exception {
        // The deadline is in wall time; at least one step always runs, and the condition is
        // checked before the deadline each round.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (done.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The short sleep gives the real threads time to progress between steps.
            Thread.sleep(20);
        }
    }

    /** Lets the SDK's clock-driven work (timeouts, retries) run as if the time had passed. */
    public void advance(Duration d) {
        // Runs the tasks on the SDK worker's looper that fall due within d, then idles the main
        // looper for whatever they posted there.
        shadowOf(CommonWorkingThread.getInstance().getHandler().getLooper()).idleFor(d);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
