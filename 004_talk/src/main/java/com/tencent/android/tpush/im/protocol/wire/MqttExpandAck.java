/*
 * Shares wire type 15 with MqttExpand. Its body starts with the command byte, then MqttAck's
 * returnCode, then resultJson. createWireMessage builds this class only when that first byte is
 * COMMAND_REGISTER_RESULT, so the command must stay first.
 */
package com.tencent.android.tpush.im.protocol.wire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The answer to an MqttExpand; command 2 is the register result, whose resultJson names the
 * registered pkg_name, app_id and ver.
 */
public class MqttExpandAck extends MqttAck {
	private static final long serialVersionUID = 1L;

	static final byte COMMAND_REGISTER_RESULT = 2;

	public byte command;
	public String resultJson;

	MqttExpandAck() {
		super(TYPE_EXPAND);
	}

	public MqttExpandAck(long msgId, byte command, int returnCode, String resultJson) {
		super(TYPE_EXPAND, msgId, returnCode);
		this.command = command;
		this.resultJson = resultJson;
	}

	@Override
	protected void writeBody(DataOutputStream out) throws IOException {
		out.writeByte(command);
		// Writing the command before super.writeBody puts the returnCode after the command byte,
		// matching the order readBody expects.
		super.writeBody(out);
		writeString(out, resultJson);
	}

	@Override
	protected void readBody(DataInputStream in) throws IOException {
		command = in.readByte();
		super.readBody(in);
		resultJson = readString(in);
	}
}
