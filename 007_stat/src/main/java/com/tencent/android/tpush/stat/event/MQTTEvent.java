/*
 * Reports a push message's action as a PUSH_ACTION stat event. The payload takes the message's
 * ids, type, channel, template id and trace id, together with pushAction and, when they are set,
 * eventId and prop.
 */
package com.tencent.android.tpush.stat.event;

import android.content.Context;

import com.tencent.android.tpush.message.PushMessageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message's state (shown, clicked, closed, an error code) as a stat event.
 */
public class MQTTEvent extends StatEvent {
    public int pushAction;
    public String eventId;
    public JSONObject prop;
    private final PushMessageManager message;

    public MQTTEvent(Context context, long accessId, PushMessageManager message) {
        super(context, 0, accessId);
        this.message = message;
    }

    @Override
    public EventType getEventType() {
        return EventType.PUSH_ACTION;
    }

    @Override
    public boolean fillPayload(JSONObject json) throws JSONException {
        // org.json's put with a null value removes the key, so a null templateId or traceId is
        // simply absent from the payload.
        json.put("msgId", message.getMsgId());
        json.put("type", message.getType());
        json.put("pushChannel", message.pushChannel);
        json.put("templateId", message.getTemplateId());
        json.put("traceId", message.getTraceId());
        json.put("pushAction", pushAction);
        // eventId goes out under the short key "ei", and only when it is set; a null prop is
        // likewise left out.
        if (eventId != null) {
            json.put("ei", eventId);
        }
        if (prop != null) {
            json.put("prop", prop);
        }
        // Always true: no field here can cause the payload to be rejected.
        return true;
    }
}
