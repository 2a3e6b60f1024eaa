/*
 * Abstract base for statistics events that serialize themselves to JSON. The constructor captures
 * the app key, the creation time in seconds, the app version and a token shared by all instances.
 * fillCommonFields writes the fields every event shares and then delegates to the subclass's
 * fillPayload. toJson and toString wrap that call to produce the final string.
 */
package com.tencent.android.tpush.stat.event;

import android.content.Context;

import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.stat.common.CommonUtils;
import com.tencent.android.tpush.stat.common.StatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StatEvent {

    protected String key = null;
    protected long appId = 0;
    protected long startTime;
    protected int sessionIndex;
    public static String channel = "xgsdk";
    protected String appVersion = null;
    protected static String token = null;
    protected long customTimestamp = 0;

    protected Context context;

    StatEvent(Context context, int sessionIndex, long appId) {
        this.context = context;
        this.appId = appId;
        this.key = "Axg" + appId;
        // Stored in seconds; custom events report this as cts, and all other events report it as
        // ts.
        startTime = System.currentTimeMillis() / 1000L;
        this.sessionIndex = sessionIndex;
        appVersion = CommonUtils.getAppVersion(context, appId);

        // The token is static, so it is fetched only when it is missing or shorter than 40
        // characters after trimming. The fallback "0" has length 1, so each new event retries the
        // lookup until a valid token is found.
        if (token == null || token.trim().length() < 40) {
            token = XGPushConfig.getToken(context);
            if (!CommonUtils.isValidToken(token)) {
                token = "0";
            }
        }
    }

    public abstract EventType getEventType();

    public abstract boolean fillPayload(JSONObject json) throws JSONException;

    public boolean fillCommonFields(JSONObject json) {
        try {
            StatUtils.putString(json, "ky", key);
            json.put("et", getEventType().getCode());
            json.put("ui", StatUtils.getUserId(context));
            StatUtils.putString(json, "mc", StatUtils.getMachineCode(context));
            json.put("ut", 1);
            // SESSION_ENV events omit app version and channel.
            if (getEventType() != EventType.SESSION_ENV) {
                StatUtils.putString(json, "av", appVersion);
                StatUtils.putString(json, "ch", channel);
            }

            StatUtils.putString(json, "mid", token);
            json.put("si", sessionIndex);
            // For custom events, ts is the caller's timestamp and cts is the creation time. Other
            // events put the creation time in ts.
            if (getEventType() == EventType.CUSTOM) {
                json.put("ts", customTimestamp);
                json.put("cts", startTime);
            } else {
                json.put("ts", startTime);
            }
            json.put("sv", CommonUtils.getSdkVersion(context, appId));
            json.put("dts", CommonUtils.getDataTimestamp(context, false));
            // Any exception, including one thrown by the subclass payload, yields false and leaves
            // the JSON partly filled.
            return fillPayload(json);
        } catch (Throwable e) {
            return false;
        }
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            // The boolean result is ignored, so a failed fill still serializes whatever fields
            // were written before the failure.
            fillCommonFields(json);
            return json.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String toString() {
        return toJson();
    }
}
