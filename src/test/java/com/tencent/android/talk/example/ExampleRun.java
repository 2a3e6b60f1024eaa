package com.tencent.android.talk.example;

import com.tencent.android.talk.IMMessage;
import com.tencent.android.talk.example.ExampleActivity.Call;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app under Robolectric, which plays Android, against the stand-in servers
 * (example/run.sh starts them). The values come from the system property example.args:
 * "userA ticketA userB ticketB group text".
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private final AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
    private ExampleActivity app;

    private Call await(Call call) throws Exception {
        host.runUntil(() -> call.ok != null, 15000);
        return call;
    }

    private void receive(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            host.runUntil(() -> !ExampleReceiver.received.isEmpty(), 15000);
            ExampleReceiver.received.poll(1, TimeUnit.SECONDS);
        }
    }

    @Test
    public void run() throws Exception {
        String[] a = System.getProperty("example.args", "alice t-alice bob t-bob team hello").split(" ", 6);
        String userA = a[0], ticketA = a[1], userB = a[2], ticketB = a[3], group = a[4], text = a[5];
        app = Robolectric.buildActivity(ExampleActivity.class).create().get();

        await(app.login(userA, ticketA + "-wrong"));
        await(app.login(userB, ticketB));
        await(app.joinGroup(group));
        await(app.logout(ticketB));

        await(app.login(userA, ticketA));
        await(app.sendText(userB, text));
        await(app.sendGroupText(group, text + " (to " + group + ")"));
        await(app.logout(ticketA));

        await(app.login(userB, ticketB));
        app.start();
        receive(2);
        await(app.logout(ticketB));
    }
}
