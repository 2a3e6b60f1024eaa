/*
 * Holds a publish's payload bytes. Null becomes an empty array, so getPayload never returns null;
 * the array is stored and returned as given, without a copy.
 */
package com.tencent.android.tpush.im.protocol;

import java.io.Serializable;

/**
 * The application payload that a publish carries.
 */
public class MqttMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final byte[] payload;

	public MqttMessage(byte[] payload) {
		this.payload = payload == null ? new byte[0] : payload;
	}

	public byte[] getPayload() {
		return payload;
	}
}
