/*
 * Exercises IMCloudManager, IMCloudConfig and TLogger locally under Robolectric: received pushes
 * become history, argument errors reach callbacks as codes, user ids are validated, config is
 * read, and log lines reach files. Pushes go through the base receiver's onReceive, so only the
 * storing path runs.
 */
package com.tencent.android.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.tencent.android.talk.logging.TLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMCloudLocalTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * onIMMessage is empty because the test needs only what IMCloudBaseReceiver.onReceive stores.
     */
    static class Receiver extends IMCloudBaseReceiver {
        @Override
        public void onIMMessage(android.content.Context context, IMMessage msg) {
        }
    }

    /** Records what a callback was told. */
    static class Result implements IMCloudCallback {
        /**
         * Codes from onFail in call order; success keeps only the last object it was given.
         */
        final List<Integer> fails = new ArrayList<Integer>();
        Object success;

        public void onSuccess(Object object, int msgtype) {
            success = object;
        }

        public void onFail(Object object, int errorCode, String errorMsg) {
            fails.add(errorCode);
        }
    }

    /**
     * Builds the intent the receiver reads, with one extra per message field.
     */
    private Intent push(long msgId, String from, String to, int msgType, int contentType, String content, long utime) {
        Intent i = new Intent("com.tencent.android.talk.action.IM_PUSH_MESSAGE");
        i.putExtra("msg_id", msgId);
        i.putExtra("from_user", from);
        i.putExtra("to_user", to);
        i.putExtra("msg_type", msgType);
        i.putExtra("content_type", contentType);
        i.putExtra("content", content);
        i.putExtra("utime", utime);
        return i;
    }

    @Test
    public void historyOfReceivedMessages() {
        Receiver r = new Receiver();
        r.onReceive(app, push(1, "bob", "alice", 0, 0, "hi", 1000));
        // Content type 1 is an image: its JSON maps small, raw and big to nested JSON strings that
        // each hold a url.
        r.onReceive(app, push(2, "bob", "alice", 0, 1,
                "{\"small\":\"{\\\"url\\\":\\\"/s.jpg\\\"}\",\"raw\":\"{\\\"url\\\":\\\"/r.jpg\\\"}\",\"big\":\"{\\\"url\\\":\\\"/b.jpg\\\"}\"}", 2000));
        // Content type 2 is voice; the nested a object holds the length and the url.
        r.onReceive(app, push(3, "bob", "alice", 0, 2, "{\"a\":\"{\\\"len\\\":4,\\\"url\\\":\\\"/v.amr\\\"}\"}", 3000));
        // msg_type 1 sends this one to the group team instead of a user.
        r.onReceive(app, push(4, "carol", "team", 1, 0, "to the group", 4000));
        // Repeats message 1, so the counts below show that a duplicate msg_id is not stored twice:
        // bob has 3 messages, not 4.
        r.onReceive(app, push(1, "bob", "alice", 0, 0, "hi", 1000));

        assertEquals(3, IMCloudManager.getHistoryMessagesCountOfUserId(app, "bob"));
        assertEquals(1, IMCloudManager.getHistoryMessagesCountOfGroupId(app, "team"));
        // The arguments are a start offset and a count: offset 1 with count 2 skips the text
        // message and returns the image and the voice one.
        List<IMMessage> page = IMCloudManager.getHistoryMessagesOfUserId(app, "bob", 1, 2);
        assertEquals(2, page.size());
        ImageMessage image = (ImageMessage) page.get(0);
        // Image URLs are checked only by suffix, while the voice path must match exactly.
        assertTrue(image.smallImageUrl.endsWith("/s.jpg"));
        assertTrue(image.bigImageUrl.endsWith("/b.jpg"));
        VoiceMessage voice = (VoiceMessage) page.get(1);
        assertEquals(4, voice.voiceTime);
        assertEquals("/v.amr", voice.remoteVoicePath);
        assertEquals("to the group", IMCloudManager.getHistoryMessagesOfGroupId(app, "team", 0, 10).get(0).content);

        IMMessage first = IMCloudManager.getHistoryMessagesOfUserId(app, "bob", 0, 1).get(0);
        first.content = "edited";
        // The update rewrites the stored message in place: the count stays 3 and the new content
        // is read back.
        IMCloudManager.updateIMMessage(app, first);
        assertEquals(3, IMCloudManager.getHistoryMessagesCountOfUserId(app, "bob"));
        assertEquals("edited", IMCloudManager.getHistoryMessagesOfUserId(app, "bob", 0, 1).get(0).content);
    }

    @Test
    public void argumentErrorsReachTheCallback() {
        Result r = new Result();
        IMCloudManager.login(app, "", "ticket", r);
        IMCloudManager.login(app, "alice", "", r);
        IMCloudManager.sendMsgToUserId(app, "bob", "hello", r);
        IMCloudManager.unLogin(app, "ticket", r);
        // Before a local user is set, the send and the logout both fail with the same code 2.
        assertEquals(java.util.Arrays.asList(3, 6, 2, 2), r.fails);

        // A "ticket;user" value passes the login check, so the next failures come from the
        // arguments: empty content gives 5 and an empty target gives 3.
        IMCloudManager.setLocalUseId(app, "ticket;alice");
        r.fails.clear();
        IMCloudManager.sendMsgToUserId(app, "bob", "", r);
        IMCloudManager.sendMsgToUserId(app, "", "hello", r);
        assertEquals(java.util.Arrays.asList(5, 3), r.fails);
        assertNull(r.success);
    }

    @Test
    public void userIdRule() {
        // Letters, digits, underscore, @ and dot pass; a space or null fails.
        assertTrue(IMCloudManager.isValidUserId("alice_01@x.y"));
        assertFalse(IMCloudManager.isValidUserId("no spaces"));
        assertFalse(IMCloudManager.isValidUserId(null));
    }

    @Test
    public void configFromManifestAndABlankValueIsIgnored() {
        assertEquals(1001, IMCloudConfig.getAppId(app));
        assertEquals("example-app-key", IMCloudConfig.getAppKey(app));

        IMCloudConfig.setInstallChannel(app, "store");
        // The blank value is ignored, so the channel stays "store".
        IMCloudConfig.setInstallChannel(app, " ");
        assertEquals("store", IMCloudConfig.getInstallChannel(app));
    }

    /** The log files' text, once it holds the given text or 10 s have passed. */
    private static String logged(File dir, String text) throws Exception {
        StringBuilder all = new StringBuilder();
        // At most 100 tries, 100 ms apart, which is about 10 s. The text is rebuilt from scratch
        // on each try, so a growing file is not counted twice.
        for (int tries = 0; tries < 100 && !all.toString().contains(text); tries++) {
            Thread.sleep(100);
            all.setLength(0);
            File[] files = dir.listFiles();
            // listFiles returns null while the directory does not exist yet.
            for (File f : files == null ? new File[0] : files) {
                if (f.isFile() && f.getName().startsWith("log-")) {
                    all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                }
            }
        }
        // Returned even if the text never appeared, so each caller asserts on the result.
        return all.toString();
    }

    @Test
    public void loggerWritesItsLinesToTheLogFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Turns file output on for the TLogger calls that follow.
        TLogger.setLogToFile(1);
        for (int i = 0; i < 105; i++) {
            TLogger.i("LogTest", "line " + i);
        }
        File dir = new File(Environment.getExternalStorageDirectory(), TLogger.FileRoot);
        // the first hundred are written while the last five wait in the buffer
        assertTrue(logged(dir, "line 99").contains("[LogTest]"));
        // flush(false) writes the buffered lines, after which both the first and the last line are
        // found.
        TLogger.flush(false);
        String all = logged(dir, "line 104");
        assertTrue(all.contains("line 0"));
        assertTrue(all.contains("line 104"));
    }
}
