/*
 * Checks the rules InMsgManager.show applies before it displays an in-app message, one refusal at
 * a time against a message that otherwise passes. A template type of 0 is refused with stat report
 * 130 and the cached state verify-error. An end time in the past is refused with report 132 and
 * state canceled. A start time in the future, and an app in the background, are refused without
 * any report. A show within the frequency gap of the last one is refused with report 133. The stat
 * server receives reports in order, so once 606's report is fourth, every earlier report has
 * arrived and the count can be trusted.
 */
package com.tencent.android.tpush.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.android.tpush.message.MessageManager;
import com.tencent.android.tpush.message.PushMessageManager;
import com.tencent.android.tpush.service.util.SharePrefsUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppRulesTest extends InAppTestBase {

    /**
     * Polls through pump, so it turns true as soon as the message's cached state matches and false
     * after about 10 s.
     */
    private boolean state(long msgId, int state) throws Exception {
        return pump(() -> MessageManager.getInstance().getCachedMsgState(app, msgId) == state);
    }

    @Test
    public void theDisplayRules() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        PushMessageManager good = message(601, dispCtrl());
        // A copy of the good message's JSON with only the template type changed, so the template
        // type alone causes the refusal.
        JSONObject invalid = new JSONObject(good.getInMsg());
        invalid.getJSONObject("dispContent").put("templateType", 0);
        assertFalse(InMsgManager.show(app, new PushMessageManager(602, 2100000001L, 7, invalid.toString(), "t", "r", 0)));
        assertTrue(statReceived(130));
        assertTrue(state(602, MessageManager.STATE_VERIFY_ERR));

        assertFalse(InMsgManager.show(app, message(603, dispCtrl().put("endTime", now - 100))));
        assertTrue(statReceived(132));
        assertTrue(state(603, MessageManager.STATE_CANCELED));

        assertFalse(InMsgManager.show(app, message(604, dispCtrl().put("startTime", now + 1000))));

        // shown a minute ago, with a 30-day gap (more seconds than an int holds as milliseconds)
        SharePrefsUtil.setLong(app, "com.tencent.android.tpush.inMsg.lastShowTime", System.currentTimeMillis() - 60000);
        assertFalse(InMsgManager.show(app, message(605, dispCtrl().put("freqTimeGap", 30 * 24 * 3600))));
        assertTrue(statReceived(133));

        // In the background show is refused, and the same message then shows once the process is
        // in the foreground again.
        setForeground(false);
        assertFalse(InMsgManager.show(app, good));
        setForeground(true);
        assertTrue(InMsgManager.show(app, good));
        // a later report (606's 132): what came before it has reached the server
        assertFalse(InMsgManager.show(app, message(606, dispCtrl().put("endTime", now - 100))));
        assertTrue(pump(() -> stat.events().size() >= 4 && stat.events().get(3).getLong("msgId") == 606));
        for (JSONObject e : stat.events()) {
            assertTrue(e.getLong("msgId") != 604);
        }
        // Exactly four reports: 130 for 602, 132 for 603, 133 for 605 and 132 for 606; the
        // background refusal and the good show added none.
        assertEquals(4, stat.events().size());
    }
}
