/*
 * Plays a full two-user scenario through ExampleActivity under Robolectric, against servers
 * started outside the test, and runs the host until each SDK callback lands. User A first logs in
 * with a wrong ticket; then B logs in, joins the group and logs out. A then sends text, group
 * text, an image and a voice, and logs out. Finally B logs back in, restarts the SDK and must
 * receive four messages before logging out. Every step waits for its Call, so the SDK calls never
 * overlap.
 */
package com.tencent.android.talk.example;

import android.graphics.Bitmap;

import com.tencent.android.talk.VoiceResult;
import com.tencent.android.talk.example.ExampleActivity.Call;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app under Robolectric, which plays Android, against the stand-in servers
 * (example/run.sh starts them). The values come from the system property example.args:
 * "userA ticketA userB ticketB group text", and example.image / example.voice name the files to send
 * (a sample picture and sound are made when they are empty).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private final AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
    private ExampleActivity app;

    private Call await(Call call) throws Exception {
        // The Call is returned whatever its outcome, so a failed step does not stop the run;
        // nothing here asserts that ok is true.
        host.runUntil(() -> call.ok != null, 15000);
        return call;
    }

    private void receive(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            host.runUntil(() -> !ExampleReceiver.received.isEmpty(), 15000);
            // Each wait is followed by a poll that removes one message. Four deliveries therefore
            // need four separate arrivals rather than one non-empty check.
            ExampleReceiver.received.poll(1, TimeUnit.SECONDS);
        }
    }

    /** The file the property names, or a sample one. */
    private static String file(String property, String suffix) throws Exception {
        // An empty property means a sample file is made. A given path is returned untouched and is
        // not checked to exist.
        String path = System.getProperty(property, "");
        if (!path.isEmpty()) {
            return path;
        }
        File f = File.createTempFile("example", suffix);
        FileOutputStream out = new FileOutputStream(f);
        // The suffix picks the content: ".png" gets a solid 64x48 bitmap, and anything else gets
        // 6000 random bytes. Seed 1 makes the bytes the same on every run.
        if (suffix.equals(".png")) {
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            b.eraseColor(0xff2277dd);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } else {
            byte[] sound = new byte[6000];
            new Random(1).nextBytes(sound);
            out.write(sound);
        }
        out.close();
        System.out.println("[example] sample file " + f);
        return f.getPath();
    }

    @Test
    public void run() throws Exception {
        // The limit of 6 keeps spaces inside the text, so "alice t-alice bob t-bob team hello
        // world" gives the text "hello world". Fewer than six words make the next line throw
        // ArrayIndexOutOfBoundsException.
        String[] a = System.getProperty("example.args", "alice t-alice bob t-bob team hello").split(" ", 6);
        String userA = a[0], ticketA = a[1], userB = a[2], ticketB = a[3], group = a[4], text = a[5];
        app = Robolectric.buildActivity(ExampleActivity.class).create().get();

        // The "-wrong" suffix makes this first login fail on purpose; await accepts either
        // outcome.
        await(app.login(userA, ticketA + "-wrong"));
        await(app.login(userB, ticketB));
        await(app.joinGroup(group));
        await(app.logout(ticketB));

        await(app.login(userA, ticketA));
        await(app.sendText(userB, text));
        await(app.sendGroupText(group, text + " (to " + group + ")"));
        await(app.sendImage(userB, file("example.image", ".png")));
        VoiceResult voice = new VoiceResult();
        voice.fileAbsolutePath = file("example.voice", ".amr");
        // The length is fixed at 3, whatever the file holds.
        voice.timeLen = 3;
        await(app.sendVoice(userB, voice));
        await(app.logout(ticketA));

        await(app.login(userB, ticketB));
        // After B logs in, the SDK is started again, and then receive waits for the four items A
        // sent: text, group text, image and voice. The group text reaches B because B joined the
        // group earlier.
        app.start();
        receive(4);
        await(app.logout(ticketB));
    }
}
