/*
 * Checks that when the server holds a different key for the example's app id, the app never gets
 * registered, so a login run with the SDK's clock advanced ends in the timeout error code.
 */
package com.tencent.android.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.tencent.android.talk.example.ExampleActivity.Call;
import com.tencent.android.talk.service.util.SharePrefsUtil;
import com.tencent.android.talk.service.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImAppKeyTest extends ImTestBase {

    /**
     * Runs before ImTestBase.startServer, whose putIfAbsent then leaves this entry alone, so the
     * server starts with the wrong key.
     */
    public ImAppKeyTest() {
        // the server knows the example's app under another key
        apps.put(String.valueOf(IMCloudConfig.getAppId(app)), "another-key");
    }

    @Test
    public void withAWrongAppKeyTheAppIsNotRegisteredAndALoginTimesOut() throws Exception {
        Call login = awaitWithTime(activity.login("alice", "t-alice"));
        assertFalse(login.ok);
        assertEquals(IMCloudManager.ERRORCODE_TIMEOUT, login.code);
        // A null here means no register info was written under the MD5 of its key name.
        assertNull(SharePrefsUtil.getString(app, StringUtil.getMD5String("com.tencent.im.registerinfo"), null));
    }
}
