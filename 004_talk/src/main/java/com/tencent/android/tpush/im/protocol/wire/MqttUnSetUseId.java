/*
 * The body puts the topic first and appId second, the reverse of MqttSetUserId, so the two must
 * not share body code. Only topics[0] is written, and parsing yields a one-element array.
 */
package com.tencent.android.tpush.im.protocol.wire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Logout: topics[0] is "ticket;userId". The server answers with an MqttAck of type 11.
 */
public class MqttUnSetUseId extends MqttWireMessage {
	private static final long serialVersionUID = 1L;

	public String[] topics;
	public int appId;

	MqttUnSetUseId() {
		super(TYPE_UNSET_USER);
	}

	public MqttUnSetUseId(String topic, int appId) {
		super(TYPE_UNSET_USER);
		this.topics = new String[] { topic };
		this.appId = appId;
	}

	@Override
	protected void writeBody(DataOutputStream out) throws IOException {
		writeString(out, topics[0]);
		out.writeInt(appId);
	}

	@Override
	protected void readBody(DataInputStream in) throws IOException {
		topics = new String[] { readString(in) };
		appId = in.readInt();
	}
}
