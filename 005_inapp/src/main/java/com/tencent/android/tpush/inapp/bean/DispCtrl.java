/*
 * Reads one message's display-control settings from JSON. A null object leaves every field at its
 * initial value, so timeDelay stays -1 and all the others stay 0.
 */
package com.tencent.android.tpush.inapp.bean;

import org.json.JSONObject;

/**
 * 贴片展示控制
 */
public final class DispCtrl {

    /** 应用进入前台后延迟展示的秒数, 负数使用默认值 */
    public int timeDelay = -1;
    /** 展示时间窗口(秒), 0 表示不限 */
    public long startTime;
    public long endTime;
    /** 两次展示的最小间隔(秒) */
    public int freqTimeGap;
    /** 进入、退出动画时长(秒) */
    public double enterDuration;
    public double exitDuration;
    public int animationType;
    /** 自动消失的秒数 */
    public int autoDismissSeconds;

    public DispCtrl(JSONObject dispCtrlJson) {
        if (dispCtrlJson != null) {
            // The -1 fallback keeps the field's own default when the key is missing or is not a
            // number, so an absent delay stays apart from an explicit 0.
            timeDelay = dispCtrlJson.optInt("timeDelay", -1);
            // Missing times read as 0, which the field comments treat as no limit on the window.
            startTime = dispCtrlJson.optLong("startTime");
            endTime = dispCtrlJson.optLong("endTime");
            freqTimeGap = dispCtrlJson.optInt("freqTimeGap");
            enterDuration = dispCtrlJson.optDouble("enterDuration", 0.0);
            exitDuration = dispCtrlJson.optDouble("exitDuration", 0.0);
            animationType = dispCtrlJson.optInt("animationType");
            autoDismissSeconds = dispCtrlJson.optInt("autoDismissSeconds");
        }
    }
}
