/*
 * The body is appId, topics[0] as a length-prefixed string, then qos. Only the first topic goes on
 * the wire, and parsing always yields a one-element array.
 */
package com.tencent.android.tpush.im.protocol.wire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Login: topics[0] is "ticket;userId". The server answers with an MqttAck of type 9.
 */
public class MqttSetUserId extends MqttWireMessage {
	private static final long serialVersionUID = 1L;

	public int appId;
	public String[] topics;
	public int qos;

	MqttSetUserId() {
		super(TYPE_SET_USER);
	}

	public MqttSetUserId(int appId, String topic, int qos) {
		super(TYPE_SET_USER);
		this.appId = appId;
		this.topics = new String[] { topic };
		this.qos = qos;
	}

	@Override
	protected void writeBody(DataOutputStream out) throws IOException {
		out.writeInt(appId);
		// An empty topics array throws ArrayIndexOutOfBoundsException here; any topics after the
		// first are not sent.
		writeString(out, topics[0]);
		out.writeInt(qos);
	}

	@Override
	protected void readBody(DataInputStream in) throws IOException {
		appId = in.readInt();
		topics = new String[] { readString(in) };
		qos = in.readInt();
	}
}
