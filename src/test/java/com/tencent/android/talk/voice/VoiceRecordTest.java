/*
 * Checks the voice recorder through IMCloudManager. Without RECORD_AUDIO nothing is recorded and
 * stop returns null. With it, a recording yields a .amr file named by the given prefix in the
 * app's voice directory, a length in whole seconds, and level messages. Discard deletes the file.
 * A failed stop gives a length of -1 and no file, and a failed prepare gives null. The Microphone
 * shadow replaces MediaRecorder, and its static flags switch one failure on; the test sets and
 * clears them in turn so that each case sees only its own failure.
 */
package com.tencent.android.talk.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.android.talk.IMCloudManager;
import com.tencent.android.talk.VoiceResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceRecordTest.Microphone.class)
public class VoiceRecordTest {

    /** The device's microphone: a steady half-scale level, and some audio in the file when stopped. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * When set, stop throws after the base stop, as if no audio was captured. Being static, it
         * stays set until the test clears it.
         */
        static boolean noAudio;
        /**
         * When set, prepare throws an IOException before the base prepare runs.
         */
        static boolean unwritable;

        @Implementation
        @Override
        protected void prepare() {
            if (unwritable) {
                // Naming RuntimeException as the type argument lets the checked IOException leave
                // prepare, whose signature declares none. The caller receives the IOException
                // itself.
                Microphone.<RuntimeException>fail(new IOException("output not writable"));
            }
            super.prepare();
        }

        /** Throws the device's checked exception through the shadow's unchecked signature. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> void fail(Throwable t) throws T {
            // T is erased at run time, so the cast has no effect and the original throwable goes
            // out unchanged.
            throw (T) t;
        }

        @Implementation
        protected int getMaxAmplitude() {
            // A constant amplitude makes every level message carry the same value. The test
            // expects 3 when 7 is the last argument to startVoiceRecorder.
            return 16384;
        }

        @Implementation
        @Override
        protected void stop() {
            // The base stop runs first, so the shadow's state moves on even when the noAudio
            // branch throws.
            super.stop();
            if (noAudio) {
                throw new RuntimeException("stop failed");
            }
            // Writes a few bytes to the output path, so the file exists and is non-empty after a
            // normal stop. Any write failure surfaces as IllegalStateException.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3 });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void recordStopAndDiscard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Integer> levels = new ArrayList<Integer>();
        // A main-looper handler that records each message's what as a level. Messages reach it
        // only when the looper is idled.
        Handler ui = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                levels.add(msg.what);
            }
        };

        IMCloudManager.startVoiceRecorder(app, ui, "memo", 7);
        // No permission has been granted yet, so nothing records and stop returns null.
        assertNull(IMCloudManager.stopVoiceRecorder(app));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        long beforeStart = System.currentTimeMillis();
        IMCloudManager.startVoiceRecorder(app, ui, "memo", 7);
        long afterStart = System.currentTimeMillis();
        // Sleeping 1100 ms keeps the truncated length at least 1. With 1100 ms between afterStart
        // and beforeStop, the lower bound is 1100 / 1000 = 1.
        Thread.sleep(1100);
        long beforeStop = System.currentTimeMillis();
        VoiceResult result = IMCloudManager.stopVoiceRecorder(app);
        long afterStop = System.currentTimeMillis();
        // Runs pending main-looper messages so that the level reports reach the handler before
        // levels is checked.
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(result.fileAbsolutePath);
        assertTrue(file.isFile());
        assertTrue(file.getName().startsWith("memo") && file.getName().endsWith(".amr"));
        assertTrue(file.getParent().endsWith("Android/data/" + app.getPackageName() + "/voice"));
        // whole seconds of wall-clock time between start and stop, truncated
        assertTrue(result.timeLen >= (beforeStop - afterStart) / 1000 && result.timeLen <= (afterStop - beforeStart) / 1000);
        assertFalse(levels.isEmpty());
        for (int level : levels) {
            assertEquals(3, level);
        }

        IMCloudManager.startVoiceRecorder(app, ui, "drop", 7);
        // Reads the path of the recording in progress before discarding, since discard removes
        // that file.
        String dropped = VoiceRecorder.getInstance(null, app).getVoiceFilePath();
        IMCloudManager.discardVoiceRecorder(app);
        assertFalse(new File(dropped).exists());
        // Discarding the new recording leaves the earlier finished file in place.
        assertTrue(file.exists());

        // stopped before any audio: no result, no file, and the microphone is free again
        Microphone.noAudio = true;
        IMCloudManager.startVoiceRecorder(app, ui, "short", 7);
        String none = VoiceRecorder.getInstance(null, app).getVoiceFilePath();
        // A failed stop still returns a result, with timeLen -1, and the started file is removed.
        assertEquals(-1, IMCloudManager.stopVoiceRecorder(app).timeLen);
        assertFalse(new File(none).exists());
        // The flags are switched one at a time, so this case sees only the prepare failure.
        Microphone.noAudio = false;
        Microphone.unwritable = true;
        IMCloudManager.startVoiceRecorder(app, ui, "failed", 7);
        assertNull(IMCloudManager.stopVoiceRecorder(app));
    }
}
