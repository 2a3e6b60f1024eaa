/*
 * Holds a message's title, content and custom content read from JSON. Each field stays "" when the
 * object is null, and optString also gives "" for a missing key.
 */
package com.tencent.android.tpush.inapp.bean;

import org.json.JSONObject;

/**
 * 消息的标题、内容和自定义内容
 */
public final class Extras {

    public String title = "";
    public String content = "";
    public String customContent = "";

    public Extras(JSONObject extrasJson) {
        if (extrasJson != null) {
            title = extrasJson.optString("title");
            content = extrasJson.optString("content");
            customContent = extrasJson.optString("customContent");
        }
    }
}
