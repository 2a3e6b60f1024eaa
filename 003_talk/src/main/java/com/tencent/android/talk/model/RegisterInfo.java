/*
 * Adds no state to RegisterEntity; toJson returns the same one-letter-key JSON text as
 * toJSONString.
 */
package com.tencent.android.talk.model;

import com.tencent.android.talk.data.RegisterEntity;

/**
 * 003's name for RegisterEntity.
 */
public class RegisterInfo extends RegisterEntity {

	public RegisterInfo(int appId, String packageName, String version, String info, int state) {
		super(appId, packageName, version, info, state);
	}

	public String toJson() {
		return toJSONString();
	}
}
