/*
 * Checks that login needs the user's own ticket: alice with bob's ticket gets RC_BAD_TICKET and no
 * local user is stored. It then logs in properly and checks that the SDK's internal callback
 * broadcasts are restricted to this app's package.
 */
package com.tencent.android.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.android.talk.example.ExampleActivity.Call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ImServer;

@RunWith(RobolectricTestRunner.class)
public class ImLoginTest extends ImTestBase {

    @Test
    public void loginChecksTheTicket() throws Exception {
        Call wrong = await(activity.login("alice", "t-bob"));
        assertFalse(wrong.ok);
        assertEquals(ImServer.RC_BAD_TICKET, wrong.code);
        // After a failed login the local user id reads back as an empty string, not null.
        assertEquals("", IMCloudManager.getLocalUseId(app));

        assertTrue(loggedIn("alice").ok);
        assertEquals("alice", IMCloudManager.getLocalUseId(app));
        // replies meant for one app go to that app alone
        int addressed = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only callback broadcasts carrying categories are checked, and each of them must be
            // limited to this app's package.
            if ("com.tencent.android.talk.action.INTERNAL_MQTT_CALLBACKMESSAGE".equals(i.getAction()) && i.getCategories() != null) {
                assertEquals(app.getPackageName(), i.getPackage());
                addressed++;
            }
        }
        // Without this count an empty list of broadcasts would let the loop pass unchecked.
        assertTrue(addressed > 0);
    }
}
