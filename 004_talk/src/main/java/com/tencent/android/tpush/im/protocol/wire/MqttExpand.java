/*
 * The body is the command byte, appId as an int, then json as a length-prefixed string. The
 * command byte comes first so createWireMessage can peek at it to tell this class apart from
 * MqttExpandAck.
 */
package com.tencent.android.tpush.im.protocol.wire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An extension command with a JSON body; command 1 registers the app.
 */
public class MqttExpand extends MqttWireMessage {
	private static final long serialVersionUID = 1L;

	public String json;
	public int appId;
	public byte command;

	MqttExpand() {
		super(TYPE_EXPAND);
	}

	public MqttExpand(String json, int appId, byte command) {
		super(TYPE_EXPAND);
		this.json = json;
		this.appId = appId;
		this.command = command;
	}

	@Override
	protected void writeBody(DataOutputStream out) throws IOException {
		out.writeByte(command);
		out.writeInt(appId);
		writeString(out, json);
	}

	@Override
	protected void readBody(DataInputStream in) throws IOException {
		command = in.readByte();
		appId = in.readInt();
		json = readString(in);
	}
}
