/*
 * Checks that the start made by the activity registers the app and then sends the queued login.
 * The saved register info, decoded with deTeaString, must name app id 1001 and this package, and
 * after that the SDK's service check must report the IM service as not started.
 */
package com.tencent.android.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.android.talk.common.Util;
import com.tencent.android.talk.example.ExampleActivity.Call;
import com.tencent.android.talk.service.util.SharePrefsUtil;
import com.tencent.android.talk.service.util.StringUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImStartTest extends ImTestBase {

    @Test
    public void startRegistersTheAppAndSendsTheQueue() throws Exception {
        // the activity's onCreate called start; this login waits in the queue behind the register
        Call login = activity.login("alice", "t-alice");
        assertTrue(await(login).ok);

        // The register info is stored under the MD5 of its key name, in the encoded form
        // deTeaString reverses.
        String saved = SharePrefsUtil.getString(app, StringUtil.getMD5String("com.tencent.im.registerinfo"), null);
        JSONObject reg = new JSONObject(Util.deTeaString(app, saved));
        assertEquals(1001, reg.getInt("a"));
        assertEquals(app.getPackageName(), reg.getString("p"));
        // Within a second of stepping, the check must report the IM service as not started.
        assertTrue(host.runUntil(() -> !com.tencent.android.talk.service.util.Util.checkIsIMServiceStart(app), 1000));
    }
}
