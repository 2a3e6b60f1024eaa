/*
 * After the common header, the body is the return code as a 4-byte big-endian int. MqttPubAck and
 * MqttExpandAck extend it and write their own fields around it.
 */
package com.tencent.android.tpush.im.protocol.wire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An acknowledgement: the id of the message it answers and a return code, 0 for success. Login
 * (9), logout (11) and group (7) acknowledgements are plain MqttAcks.
 */
public class MqttAck extends MqttWireMessage {
	private static final long serialVersionUID = 1L;

	public int returnCode;

	/**
	 * Used by the parser and by subclasses; the message id and returnCode are set later.
	 */
	protected MqttAck(byte type) {
		super(type);
	}

	public MqttAck(byte type, long msgId, int returnCode) {
		super(type);
		// Replaces the fresh id given by the base constructor with the id of the message being
		// answered.
		setMessageId(msgId);
		this.returnCode = returnCode;
	}

	@Override
	protected void writeBody(DataOutputStream out) throws IOException {
		out.writeInt(returnCode);
	}

	@Override
	protected void readBody(DataInputStream in) throws IOException {
		returnCode = in.readInt();
	}

	@Override
	public String toString() {
		return super.toString() + "{returnCode=" + returnCode + "}";
	}
}
