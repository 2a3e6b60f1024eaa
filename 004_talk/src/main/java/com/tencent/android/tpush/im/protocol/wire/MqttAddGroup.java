/*
 * The body is appId as an int, groupId as a length-prefixed UTF-8 string, then qos as an int;
 * readBody reads them back in the same order.
 */
package com.tencent.android.tpush.im.protocol.wire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Joins the logged-in user to a group. The server answers with an MqttAck of type 7.
 */
public class MqttAddGroup extends MqttWireMessage {
	private static final long serialVersionUID = 1L;

	public int appId;
	public String groupId;
	public int qos;

	/**
	 * Used only by createWireMessage, which fills the fields through readBody.
	 */
	MqttAddGroup() {
		super(TYPE_ADD_GROUP);
	}

	public MqttAddGroup(int appId, String groupId, int qos) {
		super(TYPE_ADD_GROUP);
		this.appId = appId;
		this.groupId = groupId;
		this.qos = qos;
	}

	@Override
	protected void writeBody(DataOutputStream out) throws IOException {
		out.writeInt(appId);
		writeString(out, groupId);
		out.writeInt(qos);
	}

	@Override
	protected void readBody(DataInputStream in) throws IOException {
		appId = in.readInt();
		groupId = readString(in);
		qos = in.readInt();
	}
}
