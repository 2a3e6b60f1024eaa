/*
 * Template for one identifier backend: subclasses supply isAvailable, readValue and writeValue.
 * loadMid and save wrap those calls with the availability check, RC4/Base64 decoding or encoding,
 * and MidInfo parsing or serialising. The name helpers are static and shared, so every backend
 * stores under the same key.
 */
package com.tencent.android.talk.identity;

import android.content.Context;

public abstract class MidStorage {

	protected Context context = null;
	
	protected MidStorage(Context context) {
		this.context = context;
	}

	public static String getDirName() {
		return DeviceInfo.decodeBase64("");
	}

	public static String getFileName() {
		return DeviceInfo.decodeBase64("");
	}

	protected String encode(String toEncode) {
		return DeviceInfo.encodeBase64(toEncode);
	}

	protected String decode(String toDecode) {
		return DeviceInfo.decodeBase64(toDecode);
	}

	protected String getKeyName() {
		return DeviceInfo.decodeBase64("");
	}

	private String readStored() {
		if (isAvailable()) {
			// When nothing is stored, readValue gives null and decodeBase64 returns null, so
			// loadMid returns null instead of parsing.
			return decode(readValue());
		}
		return null;
	}

	public MidInfo loadMid() {
		String value = readStored();
		if (value != null) {
			return MidInfo.parse(value);
		}
		return null;
	}

	private void writeEncoded(String toSave) {
		if (isAvailable()) {
			writeValue(encode(toSave));
		}
	}

	public void save(MidInfo mid) {
		if (mid == null)
			return;
		// The stored form is MidInfo.toString(), which loadMid later passes back to MidInfo.parse.
		writeEncoded(mid.toString());
	}

	protected abstract String readValue();

	protected abstract void writeValue(String value);

	protected abstract boolean isAvailable();

}
