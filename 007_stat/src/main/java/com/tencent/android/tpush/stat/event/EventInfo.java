/*
 * Plain data holder: keyValues starts as an empty object, while eventId and arguments start as
 * null.
 */
package com.tencent.android.tpush.stat.event;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A custom event's id and its arguments or key-values.
 */
public class EventInfo {
    public String eventId;
    public JSONArray arguments;
    public JSONObject keyValues = new JSONObject();
}
