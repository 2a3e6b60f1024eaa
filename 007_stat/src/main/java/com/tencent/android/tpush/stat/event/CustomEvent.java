/*
 * A custom statistics event that carries a caller-supplied event id and timestamp, plus either an
 * argument list or a key-value map taken from its EventInfo. The base class writes the common
 * fields first, then calls fillPayload to append these event-specific fields.
 */
package com.tencent.android.tpush.stat.event;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomEvent extends StatEvent {

    public EventInfo getInfo() {
        return info;
    }

    protected EventInfo info = new EventInfo();
    private long duration = -1;

    public CustomEvent(Context context, int sessionIndex, String eventKey, long appId, long timestamp) {
        super(context, sessionIndex, appId);
        info.eventId = eventKey;
        customTimestamp = timestamp;
    }

    @Override
    public EventType getEventType() {
        return EventType.CUSTOM;
    }

    @Override
    public boolean fillPayload(JSONObject json) throws JSONException {
        json.put("ei", info.eventId);
        // At the initial -1, or any value that is not positive, the du field is left out.
        if (duration > 0) {
            json.put("du", duration);
        }
        // Arguments take precedence: kv is written only when arguments is null, so the payload
        // holds either ar or kv, never both.
        if (info.arguments == null) {
            json.put("kv", info.keyValues);
        } else {
            json.put("ar", info.arguments);
        }
        return true;
    }
}
