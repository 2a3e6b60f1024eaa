/*
 * The body is topicName, type, useId, appId, the payload with a length prefix, contextType, then
 * isResent as one byte; readBody reads them in the same order. For example, topic "g1", useId "u"
 * and a 3-byte payload give a 31-byte body (6 + 4 + 5 + 4 + 7 + 4 + 1), so the frame is 40 bytes
 * with the 9-byte header.
 */
package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.MqttMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message to a user (type 0) or a group (type 1): from the app it carries the text, or an empty
 * payload for media; from the server it carries the {"message":[...]} JSON of one or more messages.
 */
public class MqttPublish extends MqttWireMessage {
	private static final long serialVersionUID = 1L;

	/** The user or group the message goes to. */
	public String topicName;
	/** 0 to a user, 1 to a group. */
	public int type;
	/** The sender. */
	public String useId;
	public int appId;
	public MqttMessage message;
	/** 0 text, 1 media. */
	public int contextType;
	public boolean isResent;

	MqttPublish() {
		super(TYPE_PUBLISH);
	}

	public MqttPublish(String topicName, int type, String useId, int appId, MqttMessage message) {
		// The short form sends text (contextType 0) that is not marked as resent.
		this(topicName, type, useId, appId, message, 0, false);
	}

	public MqttPublish(String topicName, int type, String useId, int appId, MqttMessage message, int contextType,
			boolean isResent) {
		super(TYPE_PUBLISH);
		this.topicName = topicName;
		this.type = type;
		this.useId = useId;
		this.appId = appId;
		this.message = message;
		this.contextType = contextType;
		this.isResent = isResent;
	}

	/**
	 * For a parsed publish this is never null, because readBody wraps the bytes in an MqttMessage,
	 * which replaces null with an empty array.
	 */
	public byte[] getPayloadBytes() {
		return message.getPayload();
	}

	@Override
	protected void writeBody(DataOutputStream out) throws IOException {
		writeString(out, topicName);
		out.writeInt(type);
		writeString(out, useId);
		out.writeInt(appId);
		// An empty payload, as used for media, is written as length 0 with no bytes after it.
		writeBytes(out, message.getPayload());
		out.writeInt(contextType);
		out.writeBoolean(isResent);
	}

	@Override
	protected void readBody(DataInputStream in) throws IOException {
		topicName = readString(in);
		type = in.readInt();
		useId = readString(in);
		appId = in.readInt();
		message = new MqttMessage(readBytes(in));
		contextType = in.readInt();
		isResent = in.readBoolean();
	}

	@Override
	public String toString() {
		return super.toString() + "{from=" + useId + ", to=" + topicName + ", type=" + type + ", contextType="
				+ contextType + "}";
	}
}
