/*
 * Holds the display-content part of an in-app message, read from JSON; each field keeps its
 * default when the object or its key is absent.
 */
package com.tencent.android.tpush.inapp.bean;

import org.json.JSONObject;

/**
 * 贴片内容
 */
public final class DispContent {

    /** 贴片H5资源模板类型 */
    public int templateType;
    /** 贴片H5资源URL */
    public String h5Url = "";
    /** 贴片h5资源的 param 参数 */
    public String param = "";
    /** 是否显示背景遮罩 */
    public int isMask;

    /** 贴片高度 */
    public double height;
    /** 贴片宽度 */
    public double width;
    /** 贴片Y轴边距 */
    public double marginY;

    /**
     * A null object leaves templateType at 0, which InMsgManager.show rejects. Missing string keys
     * read as empty strings and missing sizes as 0.0.
     */
    public DispContent(JSONObject dispContentJson) {
        if (dispContentJson != null) {
            templateType = dispContentJson.optInt("templateType");
            h5Url = dispContentJson.optString("h5Url");
            isMask = dispContentJson.optInt("isMask");
            param = dispContentJson.optString("param");

            height = dispContentJson.optDouble("height", 0.0);
            width = dispContentJson.optDouble("width", 0.0);
            marginY = dispContentJson.optDouble("marginY", 0.0);
        }
    }
}
