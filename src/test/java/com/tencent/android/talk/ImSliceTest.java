/*
 * Sends a 300 KiB voice file from alice to bob while the upload server drops fragment 1 once. The
 * send must still succeed, at least four fragment requests must be seen, and the file served under
 * the MD5 of its content must equal the original bytes.
 */
package com.tencent.android.talk;

import static org.junit.Assert.assertTrue;

import com.tencent.android.talk.example.ExampleActivity.Call;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImSliceTest extends ImTestBase {

    @Test
    public void aBigFileGoesUpInSlicesAndAMissingOneIsSentAgain() throws Exception {
        assertTrue(loggedIn("alice").ok);
        // 300 * 1024 = 307200 bytes, written from a generator seeded with that size.
        File file = ImVoiceTest.voiceFile(300 * 1024);
        VoiceResult voice = new VoiceResult();
        voice.fileAbsolutePath = file.getPath();
        voice.timeLen = 30;
        // Fragment 1 is lost only on its first request, so the upload has to send it again to
        // finish.
        upload.loseFragmentOnce(1);
        Call call = new Call("voice to bob");
        IMCloudManager.sendVoiceToUserId(activity, "bob", voice, call);
        assertTrue(await(call).ok);
        assertTrue(upload.fragmentRequests() >= 4);
        // The upload server serves each file under the MD5 of its bytes.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(file.toPath()),
                ImImageTest.fetch("http://127.0.0.1:" + upload.getPort() + "/files/"
                        + standin.UploadServer.md5(java.nio.file.Files.readAllBytes(file.toPath())))));
    }
}
