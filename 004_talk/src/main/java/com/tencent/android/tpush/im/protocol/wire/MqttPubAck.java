/*
 * The body is returnCode, useId, appId, maxMsgId, ackType, msgTime, then flag. returnCode comes
 * first because super.writeBody and super.readBody run before the other fields. For example, useId
 * "u1" gives a 35-byte body: 4 + (4 + 2) + 4 + 8 + 4 + 8 + 1.
 */
package com.tencent.android.tpush.im.protocol.wire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Acknowledges a publish. From the server it carries the message's server time; from the app it
 * confirms the messages received up to maxMsgId (ackType 0 user, 1 group, 3 asks for the messages
 * kept while the user was away).
 */
public class MqttPubAck extends MqttAck {
	private static final long serialVersionUID = 1L;

	public String useId;
	public int appId;
	public long maxMsgId;
	public int ackType;
	/** Server time of the acknowledged message, in ms. */
	public long msgTime;
	public byte flag;

	MqttPubAck() {
		super(TYPE_PUBACK);
	}

	/**
	 * Sets the id of the message being acknowledged; returnCode and msgTime stay 0.
	 */
	public MqttPubAck(String destId, long msgId, int appId, long maxMsgId, int ackType, byte flag) {
		super(TYPE_PUBACK);
		setMessageId(msgId);
		this.useId = destId;
		this.appId = appId;
		this.maxMsgId = maxMsgId;
		this.ackType = ackType;
		this.flag = flag;
	}

	@Override
	protected void writeBody(DataOutputStream out) throws IOException {
		super.writeBody(out);
		writeString(out, useId);
		out.writeInt(appId);
		out.writeLong(maxMsgId);
		out.writeInt(ackType);
		out.writeLong(msgTime);
		out.writeByte(flag);
	}

	@Override
	protected void readBody(DataInputStream in) throws IOException {
		// Must run first, in the same position as in writeBody, or every later field would be read
		// from the wrong offset.
		super.readBody(in);
		useId = readString(in);
		appId = in.readInt();
		maxMsgId = in.readLong();
		ackType = in.readInt();
		msgTime = in.readLong();
		flag = in.readByte();
	}

	@Override
	public String toString() {
		return super.toString() + "{useId=" + useId + ", maxMsgId=" + maxMsgId + ", ackType=" + ackType + ", msgTime="
				+ msgTime + "}";
	}
}
