/*
 * Holds an app's id, package, version, info text and state, and writes them as JSON under the
 * one-letter keys a, p, v, i and s.
 */
package com.tencent.android.talk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用在IM服务器上的注册信息
 */
public class RegisterEntity {
	public int appId;
	public String packageName;
	public String version;
	public String info;
	public int state;

	public RegisterEntity(int appId, String packageName, String version, String info, int state) {
		this.appId = appId;
		this.packageName = packageName;
		this.version = version;
		this.info = info;
		this.state = state;
	}

	public String toJSONString() {
		JSONObject js = new JSONObject();
		try {
			js.put("a", appId);
			js.put("p", packageName);
			js.put("v", version);
			js.put("i", info);
			// org.json's put removes the key for a null value, so a null String field is left out
			// of the output rather than written as null.
			js.put("s", state);
		} catch (JSONException e) {
		}
		return js.toString();
	}
}
