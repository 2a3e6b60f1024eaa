/*
 * Builds an MQTTEvent from a push message for in-app message reporting, sets a numeric push action
 * code, and passes it to sendEvent. Each public method follows this path, differing only in action
 * code and payload.
 */
package com.tencent.android.tpush.inapp.event;

import android.content.Context;

import com.tencent.android.tpush.message.PushMessageManager;
import com.tencent.android.tpush.stat.ServiceStat;
import com.tencent.android.tpush.stat.StatServiceImpl;
import com.tencent.android.tpush.stat.event.MQTTEvent;

import java.util.Properties;

import org.json.JSONObject;

public final class InAppEventReporter {
    /**
     * Event id stamped only on element events; it is static and not final, so reassigning it
     * changes every later element report.
     */
    private static String innerMessageEventId = "INNER_MESSAGE";

    public static void reportSimpleEvent(Context anchor, PushMessageManager message) {
        MQTTEvent event = new MQTTEvent(anchor, message.getAccessId(), message);
        event.pushAction = 128;
        sendEvent(anchor, event);
    }

    public static void reportElementEvent(Context anchor, PushMessageManager message, String elementId) {
        MQTTEvent event = new MQTTEvent(anchor, message.getAccessId(), message);
        event.pushAction = 16;
        event.eventId = innerMessageEventId;
        Properties prop = new Properties();
        // Properties is a Hashtable, so a null elementId throws NullPointerException here.
        prop.put("eleId", elementId);
        event.prop = new JSONObject(prop);
        sendEvent(anchor, event);
    }

    public static void reportBasicEvent(Context anchor, PushMessageManager message) {
        MQTTEvent event = new MQTTEvent(anchor, message.getAccessId(), message);
        event.pushAction = 64;
        sendEvent(anchor, event);
    }

    /**
     * The caller's action code is used unchanged.
     */
    public static void reportEventWithAction(Context anchor, PushMessageManager message, int action) {
        MQTTEvent event = new MQTTEvent(anchor, message.getAccessId(), message);
        event.pushAction = action;
        sendEvent(anchor, event);
    }

    private static void sendEvent(Context context, MQTTEvent event) {
        // Init runs on every send, before the report call.
        ServiceStat.init(context);
        StatServiceImpl.reportXGEvent(context, event);
    }
}
