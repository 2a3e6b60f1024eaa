/*
 * Stand-in for the TEG network library's IM request, which no registry serves: one frame to send
 * over the TCP channel, answered by the frame that carries the same message id.
 */
package com.tencent.teg.network.request.mqtt;

import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;

public class CMqttRequest {
    private final long msgId;
    private final byte[] frame;
    private final Listener<MqttWireMessage> listener;
    private final ErrorListener errorListener;
    private Object tag;

    public CMqttRequest(long msgId, byte[] frame, Listener<MqttWireMessage> listener, ErrorListener errorListener) {
        this.msgId = msgId;
        this.frame = frame;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public long getMsgId() {
        return msgId;
    }

    public byte[] getFrame() {
        return frame;
    }

    public void deliverResponse(MqttWireMessage response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    public void deliverError(NetworkError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
