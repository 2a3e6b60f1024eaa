/*
 * Stand-in for the TEG network library's TCP channel to the IM server, which no registry serves.
 * Frames go both ways as a 4-byte big-endian length followed by the frame. A request waits for the
 * frame with its message id unless it is tagged Constants.TCP_NOACK; every received frame is then
 * handed to the IDataHandler. When the connection fails, waiting requests get an error.
 */
package com.tencent.teg.network.tcp;

import android.util.Log;

import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.mqtt.CMqttRequest;
import com.tencent.teg.util.Constants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpChannel {
    private static final String TAG = "TcpChannel";

    private final String host;
    private final int port;
    private final IDataHandler<?> handler;
    private final Map<Long, CMqttRequest> waiting = new ConcurrentHashMap<Long, CMqttRequest>();
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile boolean closed;

    public TcpChannel(String host, int port, IDataHandler<?> handler) {
        this.host = host;
        this.port = port;
        this.handler = handler;
    }

    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    /** Connects in the background unless connected already. */
    public void connect() {
        writer.execute(new Runnable() {
            public void run() {
                try {
                    ensureConnected();
                } catch (IOException e) {
                    Log.w(TAG, "connect to " + host + ":" + port + " failed: " + e);
                }
            }
        });
    }

    public void send(final CMqttRequest request) {
        writer.execute(new Runnable() {
            public void run() {
                boolean noAck = Constants.TCP_NOACK.equals(request.getTag());
                if (!noAck) {
                    waiting.put(request.getMsgId(), request);
                }
                try {
                    ensureConnected();
                    out.writeInt(request.getFrame().length);
                    out.write(request.getFrame());
                    out.flush();
                } catch (IOException e) {
                    waiting.remove(request.getMsgId());
                    request.deliverError(new NetworkError("send failed: " + e.getMessage(), e));
                    drop(socket);
                }
            }
        });
    }

    public void close() {
        closed = true;
        drop(socket);
        writer.shutdown();
    }

    private synchronized void ensureConnected() throws IOException {
        if (closed) {
            throw new IOException("channel closed");
        }
        if (isConnected()) {
            return;
        }
        final Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), 10000);
        socket = s;
        out = new DataOutputStream(s.getOutputStream());
        Thread reader = new Thread(new Runnable() {
            public void run() {
                read(s);
            }
        }, "TcpChannel-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                deliver(handler, frame);
            }
        } catch (IOException e) {
            Log.i(TAG, "connection closed: " + e);
        } finally {
            drop(s);
        }
    }

    private <T> void deliver(IDataHandler<T> h, byte[] frame) {
        T message;
        try {
            message = h.decode(frame);
        } catch (Exception e) {
            Log.w(TAG, "unreadable frame dropped: " + e);
            return;
        }
        if (message instanceof MqttWireMessage) {
            CMqttRequest request = waiting.remove(((MqttWireMessage) message).getMessageId());
            if (request != null) {
                request.deliverResponse((MqttWireMessage) message);
            }
        }
        h.onData(message);
    }

    private void drop(Socket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException e) {
        }
        if (s == socket) {
            socket = null;
            for (Long id : waiting.keySet()) {
                CMqttRequest request = waiting.remove(id);
                if (request != null) {
                    request.deliverError(new NetworkError("connection lost", null));
                }
            }
        }
    }
}
