/*
 * Stat event kinds. Each constant sets its code explicitly, so reordering the constants leaves the
 * getCode values unchanged.
 */
package com.tencent.android.tpush.stat.event;

public enum EventType {
    SESSION_ENV(1),
    CUSTOM(2),
    /** A push message's state reported by the SDK (MQTTEvent) */
    PUSH_ACTION(3);

    private final int code;

    EventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
