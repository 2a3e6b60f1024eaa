/*
 * Sends one voice file, 7 seconds long, from alice to bob and to the group team, checks the stored
 * group message, and then logs bob in to receive both. As in ImImageTest, bob joins the group and
 * logs out first so the server keeps both messages for him. The voice bytes are uploaded
 * unchanged, so the remote path serves the original file; ImSliceTest reuses voiceFile.
 */
package com.tencent.android.talk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.android.talk.example.ExampleActivity.Call;
import com.tencent.android.talk.example.ExampleReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImVoiceTest extends ImTestBase {

    /**
     * The generator is seeded with the size, so equal sizes always give equal bytes.
     */
    static File voiceFile(int size) throws Exception {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        File f = File.createTempFile("voice", ".amr");
        Files.write(f.toPath(), b);
        return f;
    }

    private VoiceMessage received() throws Exception {
        // Can return null, or fail on the cast if a message of another kind arrives.
        host.runUntil(() -> !ExampleReceiver.received.isEmpty(), 10000);
        return (VoiceMessage) ExampleReceiver.received.poll(1, TimeUnit.SECONDS);
    }

    @Test
    public void voiceToAUserAndToAGroupCarriesItsLength() throws Exception {
        assertTrue(loggedIn("bob").ok);
        assertTrue(await(activity.joinGroup("team")).ok);
        assertTrue(await(activity.logout("t-bob")).ok);

        File file = voiceFile(5000);
        VoiceResult voice = new VoiceResult();
        voice.fileAbsolutePath = file.getPath();
        // The length is taken from the caller, not measured from the file, and carried to every
        // recipient.
        voice.timeLen = 7;
        assertTrue(loggedIn("alice").ok);
        Call toBob = new Call("voice to bob");
        IMCloudManager.sendVoiceToUserId(activity, "bob", voice, toBob);
        Call toTeam = new Call("voice to team");
        IMCloudManager.sendVoiceToGroupId(activity, "team", voice, toTeam);
        assertTrue(await(toBob).ok && await(toTeam).ok);
        VoiceMessage sent = (VoiceMessage) IMCloudManager.getHistoryMessagesOfGroupId(app, "team", 0, 1).get(0);
        assertEquals(7, sent.voiceTime);
        // The sender's stored message keeps the local path it was sent from.
        assertEquals(file.getPath(), sent.localVoicePath);
        assertTrue(await(activity.logout("t-alice")).ok);

        assertTrue(loggedIn("bob").ok);
        // Needed after the fresh login for the kept messages to be delivered.
        activity.start();
        VoiceMessage first = received();
        VoiceMessage second = received();
        assertEquals(7, first.voiceTime);
        assertEquals(7, second.voiceTime);
        // The order of arrival is not fixed, so the group message is picked out by its recipient.
        assertEquals("team", ("bob".equals(first.toUser) ? second : first).toUser);
        // Whichever message came first, its remote path serves the file's exact bytes.
        assertArrayEquals(Files.readAllBytes(file.toPath()), ImImageTest.fetch(first.remoteVoicePath));
    }
}
