/*
 * Describes one clickable element of an in-app message, parsed leniently from a JSON object.
 */
package com.tencent.android.tpush.inapp.bean;

import org.json.JSONObject;

public final class ElementAction {

    /** 内容组件的ID, 供H5回调使用 */
    public String eleId = "";
    /** 点击响应事件的activity类名 */
    public String activity = "";
    /** 点击动作类型 */
    public int actionType;

    private AtyAttr atyAttr;

    public ElementAction(JSONObject eleJsonObj) {
        if (eleJsonObj != null) {
            try {
                eleId = eleJsonObj.optString("eleId");
                activity = eleJsonObj.optString("activity");
                actionType = eleJsonObj.optInt("actionType");

                // getJSONObject throws when atyAttr is missing or not an object; the catch then
                // leaves atyAttr null while eleId, activity and actionType keep their parsed
                // values. A missing or non-numeric pf also throws, but after atyAttr is created,
                // so pfCode stays 0.
                JSONObject atyAttrObj = eleJsonObj.getJSONObject("atyAttr");
                if (atyAttrObj != null) {
                    atyAttr = new AtyAttr();
                    atyAttr.ifCode = atyAttrObj.optInt("if");
                    atyAttr.pfCode = atyAttrObj.getInt("pf");
                }
            } catch (Throwable ignored) {
            }
        }
    }

    static final class AtyAttr {
        int ifCode;
        int pfCode;
    }
}
