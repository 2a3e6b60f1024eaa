/*
 * Stops the upload server so an image send fails, then restarts it on the same port and resends
 * the stored failed message. The failed record keeps its compression quality, and a successful
 * resend replaces it in history rather than adding a second entry.
 */
package com.tencent.android.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.android.talk.example.ExampleActivity.Call;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class ImResendTest extends ImTestBase {

    @Test
    public void aFailedUploadIsStoredAndItsResendReplacesIt() throws Exception {
        assertTrue(loggedIn("alice").ok);
        // The port is kept because the SDK's upload URL system property was fixed when the test
        // started.
        int port = upload.getPort();
        upload.stop();
        File photo = ImImageTest.png(0xff00aa00);
        Call call = new Call("image to bob");
        IMCloudManager.sendImageToUserId(activity, "bob", photo.getPath(), 60, call);
        // With nothing listening, the send only fails once the SDK's clock is advanced.
        assertFalse(awaitWithTime(call).ok);
        ImageMessage failed = (ImageMessage) IMCloudManager.getHistoryMessagesOfUserId(app, "bob", 0, 10).get(0);
        assertEquals(IMMessage.SENT_STATUS_FAILED, failed.sentFlag);
        // The quality given to the send is stored on the failed message.
        assertEquals(60, failed.compressPercent);

        // A stopped server is not started again; a new one is built on the same ImServer and bound
        // to the old port.
        upload = new UploadServer(server);
        upload.start(port);
        Call resend = new Call("resend");
        IMCloudManager.reSendFailedMessage(app, failed, resend);
        assertTrue(await(resend).ok);
        List<IMMessage> history = IMCloudManager.getHistoryMessagesOfUserId(app, "bob", 0, 10);
        // One entry after the resend shows the failed record was replaced, not copied.
        assertEquals(1, history.size());
        assertEquals(IMMessage.SENT_STATUS_SUCCEED, history.get(0).sentFlag);
        assertTrue(history.get(0) instanceof ImageMessage);
    }
}
