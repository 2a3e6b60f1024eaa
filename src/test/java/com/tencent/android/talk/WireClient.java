/*
 * Acts as another user's device: a raw socket to the IM server that does the SDK's handshake for a
 * chosen user and ticket and then exchanges single frames. Tests use send and receive to publish
 * as bob and to read the server's replies.
 */
package com.tencent.android.talk;

import com.tencent.android.tpush.im.protocol.wire.MqttExpand;
import com.tencent.android.tpush.im.protocol.wire.MqttSetUserId;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Another user's device in a test: a second connection to the IM server speaking the SDK's frames.
 */
class WireClient {
    private final Socket socket;
    private final DataOutputStream out;
    private final DataInputStream in;

    WireClient(int port, String user, String ticket) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // With a 10 s read timeout, receive throws instead of hanging when the server sends
        // nothing.
        socket.setSoTimeout(10000);
        out = new DataOutputStream(socket.getOutputStream());
        in = new DataInputStream(socket.getInputStream());
        // The first frame registers a different package under app id 1001, and its reply is read
        // and dropped.
        send(new MqttExpand("{\"app_id\":1001,\"app_key\":\"example-app-key\",\"pkg_name\":\"other.app\",\"ver\":\"10.01\"}",
                1001, (byte) 1));
        receive();
        // The user is set as ticket, a semicolon, then the user, the same form setLocalUseId
        // stores in ImRelaunchTest.
        send(new MqttSetUserId(1001, ticket + ";" + user, 1));
        receive();
    }

    /**
     * Each frame is a 4-byte big-endian length followed by that many bytes.
     */
    void send(MqttWireMessage msg) throws IOException {
        byte[] frame = msg.getSendByte();
        out.writeInt(frame.length);
        out.write(frame);
        out.flush();
    }

    MqttWireMessage receive() throws IOException {
        // Blocks until the whole frame is there; a closed socket or the read timeout throws an
        // IOException.
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        return MqttWireMessage.createWireMessage(frame);
    }

    void close() throws IOException {
        socket.close();
    }
}
