/*
 * Sends one generated PNG from alice to bob and to the group team, then logs bob in and checks
 * what he receives. Bob joins the group first and then logs out, so both messages are kept for him
 * by the server. The bytes behind each received URL are compared with the JPEG the SDK's own
 * compressor makes at the matching quality. The helpers are shared: ImResendTest builds its photo
 * with png, and ImSliceTest and ImVoiceTest download with fetch.
 */
package com.tencent.android.talk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tencent.android.talk.example.ExampleActivity.Call;
import com.tencent.android.talk.example.ExampleReceiver;
import com.tencent.android.talk.net.UploadPic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImImageTest extends ImTestBase {

    /**
     * Writes a 64x48 PNG filled with the one ARGB color to a new temp file, so each color gives a
     * small, predictable image.
     */
    static File png(int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = File.createTempFile("photo", ".png");
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    /** The bytes the SDK sends for this file: its JPEG at the given quality. */
    static byte[] compressed(File f, int quality) throws Exception {
        // The compressor writes its output to a file of its own, which is deleted once read so
        // repeated calls leave nothing behind.
        File c = new File(UploadPic.onCompressForUpload(f.getPath(), quality));
        byte[] b = Files.readAllBytes(c.toPath());
        c.delete();
        return b;
    }

    /**
     * Reads the whole body at the URL; a failed request throws and fails the test.
     */
    static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private ImageMessage received() throws Exception {
        // Steps Android for up to 10 s of wall time, then waits at most 1 s more, so a missing
        // message shows up as null and not as a hang.
        host.runUntil(() -> !ExampleReceiver.received.isEmpty(), 10000);
        return (ImageMessage) ExampleReceiver.received.poll(1, TimeUnit.SECONDS);
    }

    @Test
    public void imageToAUserAndToAGroupReachesTheRecipient() throws Exception {
        assertTrue(loggedIn("bob").ok);
        assertTrue(await(activity.joinGroup("team")).ok);
        assertTrue(await(activity.logout("t-bob")).ok);

        File photo = png(0xff3366cc);
        // The user-id send below passes no quality, and the final checks expect its upload to
        // equal this quality-30 output.
        byte[] defaultQuality = compressed(photo, 30);
        byte[] quality80 = compressed(photo, 80);
        assertTrue(loggedIn("alice").ok);
        // Together with the clock read after the sends, this brackets the time stored on the
        // message.
        long before = System.currentTimeMillis();
        Call toBob = new Call("image to bob");
        IMCloudManager.sendImageToUserId(activity, "bob", photo.getPath(), toBob);
        Call toTeam = new Call("image to team");
        IMCloudManager.sendImageToGroupId(activity, "team", photo.getPath(), 80, toTeam);
        assertTrue(await(toBob).ok && await(toTeam).ok);
        // both uploads share one request dispatcher
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> "DD_Dispatcher".equals(t.getName())).count());

        ImageMessage stored = (ImageMessage) IMCloudManager.getHistoryMessagesOfUserId(app, "bob", 0, 1).get(0);
        assertEquals(photo.getPath(), stored.localImageUrl);
        assertTrue(stored.utime >= before && stored.utime <= System.currentTimeMillis());
        assertTrue(IMCloudManager.getHistoryMessagesOfGroupId(app, "team", 0, 1).get(0) instanceof ImageMessage);
        assertTrue(await(activity.logout("t-alice")).ok);

        assertTrue(loggedIn("bob").ok);
        // After the fresh login, start is what makes the messages kept while bob was away get
        // delivered.
        activity.start();
        ImageMessage first = received();
        ImageMessage second = received();
        // The two messages can arrive in either order, so they are told apart by their recipient.
        ImageMessage mine = "bob".equals(first.toUser) ? first : second;
        ImageMessage team = mine == first ? second : first;
        assertEquals("alice", mine.fromUser);
        // Both the raw and the small URL of the message to bob serve the quality-30 bytes; the
        // group message's big URL serves the quality-80 ones.
        assertArrayEquals(defaultQuality, fetch(mine.rawImageUrl));
        assertArrayEquals(defaultQuality, fetch(mine.smallImageUrl));
        assertEquals("team", team.toUser);
        assertArrayEquals(quality80, fetch(team.bigImageUrl));
    }
}
