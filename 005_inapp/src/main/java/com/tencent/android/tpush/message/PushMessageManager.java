/*
 * Holds one push message's ids and payload, all set once through the constructor. MQTTEvent reads
 * these getters, plus pushChannel directly, to build its stat payload.
 */
package com.tencent.android.tpush.message;

/**
 * A push message as the push core hands it to the in-app display: its ids, type, the in-app
 * message JSON and its channel.
 */
public class PushMessageManager {
    private final long msgId;
    private final long accessId;
    private final long type;
    private final String inMsg;
    private final String templateId;
    private final String traceId;
    /**
     * The only field that is not final, so code holding the object can reassign the channel after
     * construction.
     */
    public int pushChannel;

    public PushMessageManager(long msgId, long accessId, long type, String inMsg, String templateId, String traceId,
            int pushChannel) {
        this.msgId = msgId;
        this.accessId = accessId;
        this.type = type;
        this.inMsg = inMsg;
        this.templateId = templateId;
        this.traceId = traceId;
        this.pushChannel = pushChannel;
    }

    public long getMsgId() {
        return msgId;
    }

    public long getAccessId() {
        return accessId;
    }

    public long getType() {
        return type;
    }

    public String getInMsg() {
        return inMsg;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTraceId() {
        return traceId;
    }
}
