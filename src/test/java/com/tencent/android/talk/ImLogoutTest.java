/*
 * Checks that logout clears the local user, both through the SDK's getter and in the stored
 * preference, which is left as an empty string.
 */
package com.tencent.android.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.android.talk.service.util.SharePrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImLogoutTest extends ImTestBase {

    @Test
    public void logoutClearsTheLocalUser() throws Exception {
        assertTrue(loggedIn("alice").ok);
        assertTrue(await(activity.logout("t-alice")).ok);
        assertEquals("", IMCloudManager.getLocalUseId(app));
        assertEquals("", SharePrefsUtil.getString(app, "com.tencent.im.userid", null));
    }
}
