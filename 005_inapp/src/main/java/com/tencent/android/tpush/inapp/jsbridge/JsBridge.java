/*
 * Receives JSON commands from the message's web page and routes each one by nativeMethod to the
 * matching InMsgManager callback, returning that callback's string result.
 */
package com.tencent.android.tpush.inapp.jsbridge;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.tencent.android.tpush.inapp.InMsgManager;
import com.tencent.android.tpush.inapp.log.InMsgLog;

import org.json.JSONObject;

public final class JsBridge {

	/**
	 * Method names must match exactly, case included; an unknown name, malformed JSON or an empty
	 * cmd yields an empty string. params is null when its key is absent and is passed to the
	 * handler as is.
	 */
	@JavascriptInterface
	public static String onJSCall(final String cmd) {
		InMsgLog.debug("JSBridge", "onJSCall cmd: " + cmd);

		if (TextUtils.isEmpty(cmd)) {
			return "";
		}

		String result = "";
		try {
			JSONObject cmdJson = new JSONObject(cmd);

			String nativeMethod = cmdJson.optString("nativeMethod");
			JSONObject params = cmdJson.optJSONObject("params");

			switch (nativeMethod) {
				case "onH5Load":
					result = InMsgManager.onH5Load(params);
					break;
				case "getdevices":
					result = InMsgManager.getDevices(params);
					break;
				case "actionclick":
					result = InMsgManager.actionClick(params);
					break;
				case "loadInmsgData":
					result = InMsgManager.loadInMsgData(params);
					break;
				default:
					InMsgLog.warn("JSBridge", "onJSCall unrecognized cmd: " + nativeMethod);
					break;
			}
		} catch (Throwable e) {
			InMsgLog.warn("JSBridge", "onJSCall cmd parse error: " + e.toString());
		}
		return result;
	}
}
