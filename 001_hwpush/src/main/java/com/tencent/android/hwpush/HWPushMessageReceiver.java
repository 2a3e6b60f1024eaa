/*
 * Relays push-channel callbacks as broadcasts that only this app's own package receives. Each
 * relay first checks whether a VIP service class can be loaded, and uses that to pick the
 * broadcast action. onEvent turns the JSON array in "pushMsg" into message-id extras and a
 * custom_content JSON string. onPushMsg forwards the raw payload as UTF-8 text. The token and
 * push-state callbacks do nothing.
 */
package com.tencent.android.hwpush;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class HWPushMessageReceiver extends PushReceiver {
    @Override
    public void onToken(Context context, String token, Bundle bundle) {

    }

    @Override
    public void onPushState(Context context, boolean pushState) {

    }

    /**
     * 华为推送事件反馈
     *
     * @param context
     * @param event
     * @param extras
     */
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        String action = "com.tencent.android.tpush.action.FEEDBACK";
        try {
            // If this class loads, the VIP feedback action replaces the default one; a
            // ClassNotFoundException leaves the default in place.
            Class.forName("com.tencent.android.tpush.service.XGVipPushService");
            action = "com.tencent.android.xg.vip.action.FEEDBACK";
        } catch (ClassNotFoundException e) {
        }
        try {
            String msg = extras.getString("pushMsg");
            Log.i("PUSH.CHANNEL", "onEvent content : " + msg);

            Intent intent = new Intent(action);
            intent.putExtra("TPUSH.FEEDBACK", 4);
            intent.putExtra("PUSH.CHANNEL", 4);
            intent.putExtra("action", 0);
            intent.putExtra("type", 2L);

            // An empty or missing message adds no custom_content extra at all.
            if (!TextUtils.isEmpty(msg)) {
                HashMap<String, String> paramsMap = new HashMap<String, String>();
                JSONArray msgJsonArray = new JSONArray(msg);
                if (msgJsonArray.length() > 0) {
                    // Each element overwrites the id extras set by earlier ones, so the last
                    // element that has an id wins. For [{"msgId":"12"},{"msgId":"30"}], msgId ends
                    // as 30L.
                    for (int i = 0; i < msgJsonArray.length(); ++i) {
                        JSONObject obj = (JSONObject) msgJsonArray.opt(i);
                        if (!obj.isNull("msgId")) {
                            intent.putExtra("msgId", Long.valueOf(obj.getString("msgId")));
                        }
                        if (!obj.isNull("busiMsgId")) {
                            intent.putExtra("busiMsgId", Long.valueOf(obj.getString("busiMsgId")));
                        }
                        // Only objects with neither id are copied into paramsMap, and later
                        // duplicate keys overwrite earlier ones. For [{"msgId":"1"},{"k":"v"}],
                        // custom_content becomes {"k":"v"}.
                        if (obj.isNull("msgId") && obj.isNull("busiMsgId")) {
                            Iterator<String> keys = obj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                paramsMap.put(key, obj.getString(key));
                            }
                        }
                    }
                }
                intent.putExtra("custom_content", new JSONObject(paramsMap).toString());
            }
            // Whole seconds, truncated: 5999 ms becomes 5.
            intent.putExtra("timestamps", System.currentTimeMillis() / 1000L);
            // Restricting the package keeps delivery inside this app.
            intent.setPackage(context.getPackageName());

            context.sendBroadcast(intent);
            // This is reached only if nothing above threw; any Throwable ends the method with no
            // broadcast and no super call.
            super.onEvent(context, event, extras);
        } catch (Throwable e) {
        }
    }

    /**
     * 华为推送消息透传
     *
     * @param context 应用上下文.
     * @param msg     透传消息.
     * @param bundle  附加字段.
     * @return 始终返回false
     */
    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        String action = "com.tencent.android.tpush.action.PUSH_MESSAGE";
        try {
            Class.forName("com.tencent.android.tpush.service.XGVipPushService");
            action = "com.tencent.android.xg.vip.action.PUSH_MESSAGE";
        } catch (ClassNotFoundException e) {
        }
        try {
            String content = new String(msg, "UTF-8");
            Log.i("PUSH.CHANNEL", "PUSH message content :" + content);
            Intent intent = new Intent(action);
            intent.putExtra("PUSH.CHANNEL", 4);
            intent.putExtra("content", content);
            // Pass-through messages always carry an empty custom_content, while the payload
            // travels in "content".
            intent.putExtra("custom_content", "");
            intent.putExtra("type", 1L);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns false on both the success and the exception path.
        return false;
    }
}
