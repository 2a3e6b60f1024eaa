/*
 * Base of every IM protocol frame. Each subclass supplies only its body through writeBody and
 * readBody. createWireMessage picks the subclass from the type byte, reads the body, and rejects
 * leftover bytes. Strings and byte arrays in bodies are length-prefixed, with -1 standing for
 * null. Message ids come from a process-wide counter seeded with the clock.
 */
package com.tencent.android.tpush.im.protocol.wire;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One frame of the IM protocol. On the wire a frame is its type byte, its message id (8 bytes,
 * big-endian) and then the body of its type; getSendByte and createWireMessage are inverses.
 */
public abstract class MqttWireMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	static final byte TYPE_PUBLISH = 3;
	static final byte TYPE_PUBACK = 4;
	static final byte TYPE_ADD_GROUP = 6;
	static final byte TYPE_ADD_GROUP_ACK = 7;
	static final byte TYPE_SET_USER = 8;
	static final byte TYPE_SET_USER_ACK = 9;
	static final byte TYPE_UNSET_USER = 10;
	static final byte TYPE_UNSET_USER_ACK = 11;
	static final byte TYPE_EXPAND = 15;

	/**
	 * The counter is incremented before use, so the first id handed out is the load-time clock
	 * plus one.
	 */
	private static final AtomicLong nextMessageId = new AtomicLong(System.currentTimeMillis());

	private final byte wireType;
	private long msgId;

	protected MqttWireMessage(byte wireType) {
		this.wireType = wireType;
		// Every constructor takes an id, including the parser's. createWireMessage then overwrites
		// it with the id from the frame.
		this.msgId = getNextMessageId();
	}

	public static long getNextMessageId() {
		return nextMessageId.incrementAndGet();
	}

	public long getMessageId() {
		return msgId;
	}

	public void setMessageId(long msgId) {
		this.msgId = msgId;
	}

	public byte getType() {
		return wireType;
	}

	protected abstract void writeBody(DataOutputStream out) throws IOException;

	protected abstract void readBody(DataInputStream in) throws IOException;

	public byte[] getSendByte() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(wireType);
			out.writeLong(msgId);
			writeBody(out);
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			// The writes go to memory; an IOException is rethrown unchecked, so callers need no
			// checked handling.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Parses one frame; a frame that is cut short, too long or of an unknown type throws IOException.
	 */
	public static MqttWireMessage createWireMessage(byte[] frame) throws IOException {
		if (frame == null) {
			throw new IOException("null frame");
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
		// A frame shorter than the 9-byte header makes these reads throw EOFException, which is an
		// IOException.
		byte type = in.readByte();
		long id = in.readLong();
		MqttWireMessage msg;
		switch (type) {
		case TYPE_PUBLISH:
			msg = new MqttPublish();
			break;
		case TYPE_PUBACK:
			msg = new MqttPubAck();
			break;
		case TYPE_ADD_GROUP:
			msg = new MqttAddGroup();
			break;
		case TYPE_SET_USER:
			msg = new MqttSetUserId();
			break;
		case TYPE_UNSET_USER:
			msg = new MqttUnSetUseId();
			break;
		case TYPE_ADD_GROUP_ACK:
		case TYPE_SET_USER_ACK:
		case TYPE_UNSET_USER_ACK:
			// The three acks share MqttAck and keep their own type byte.
			msg = new MqttAck(type);
			break;
		case TYPE_EXPAND:
			// ByteArrayInputStream supports mark, so the command byte can be peeked and then
			// unread; both Expand classes read it again in readBody.
			in.mark(1);
			byte command = in.readByte();
			in.reset();
			// Command 2 selects MqttExpandAck; any other value selects MqttExpand.
			msg = command == MqttExpandAck.COMMAND_REGISTER_RESULT ? new MqttExpandAck() : new MqttExpand();
			break;
		default:
			throw new IOException("unknown message type " + type);
		}
		msg.readBody(in);
		// Bytes left after the body mean the frame does not match its type, so it is rejected
		// rather than partly read.
		if (in.available() > 0) {
			throw new IOException("frame longer than its message");
		}
		msg.msgId = id;
		return msg;
	}

	static void writeString(DataOutputStream out, String s) throws IOException {
		// A null string is written as length -1, which readString turns back into null; an empty
		// string is written as length 0. For example, "ab" becomes 00 00 00 02 61 62.
		writeBytes(out, s == null ? null : s.getBytes("UTF-8"));
	}

	static String readString(DataInputStream in) throws IOException {
		byte[] b = readBytes(in);
		return b == null ? null : new String(b, "UTF-8");
	}

	static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		if (b == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(b.length);
			out.write(b);
		}
	}

	static byte[] readBytes(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len < 0) {
			return null;
		}
		// Rejects a length that runs past the frame before allocating. For example, a length of
		// 1000 with 10 bytes left throws instead of creating a 1000-byte array.
		if (len > in.available()) {
			throw new IOException("length " + len + " past the end of the frame");
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[type=" + wireType + ", msgId=" + msgId + "]";
	}
}
