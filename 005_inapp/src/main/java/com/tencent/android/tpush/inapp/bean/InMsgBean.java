/*
 * Turns the inMsg JSON string of a push message into its display content, display control, element
 * actions and extras. InMsgManager.show checks that every part ended up non-null, so a message
 * whose parse partly failed is rejected there.
 */
package com.tencent.android.tpush.inapp.bean;

import android.text.TextUtils;

import com.tencent.android.tpush.inapp.log.InMsgLog;
import com.tencent.android.tpush.message.PushMessageManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InMsgBean {

    public PushMessageManager pushMessage;
    /** dispContent */
    public DispContent dispContent;
    /** dispCtrl: 贴片展示控制部分 */
    public DispCtrl dispCtrl;
    /** eleActions: 内容组件相对应的点击行为列表 */
    public ArrayList<ElementAction> eleActions;
    /** extras */
    public Extras extras;

    public InMsgBean(PushMessageManager pushMessage) {
        // With no message or an empty inMsg, every field stays null, pushMessage included.
        if (pushMessage == null || TextUtils.isEmpty(pushMessage.getInMsg())) {
            return;
        }
        this.pushMessage = pushMessage;
        parse(pushMessage.getInMsg());
    }

    /**
     * 解析inApp消息数据内容
     * @param inMsgStr inApp json
     */
    private void parse(String inMsgStr) {
        // Fields are filled in order, and the catch keeps whatever was set before an error.
        // Invalid JSON leaves all four parts null. A non-object entry in eleIds makes
        // getJSONObject throw, leaving a partial eleActions list and null extras.
        try {
            JSONObject inMsgJson = new JSONObject(inMsgStr);

            JSONObject dispContentJsonObj = inMsgJson.optJSONObject("dispContent");
            dispContent = new DispContent(dispContentJsonObj);

            JSONObject dispCtrlJsonObj = inMsgJson.optJSONObject("dispCtrl");
            dispCtrl = new DispCtrl(dispCtrlJsonObj);

            // Actions are read from the key eleIds; a missing array gives an empty list that is
            // not null.
            JSONArray eleActionsJsonArray = inMsgJson.optJSONArray("eleIds");
            eleActions = new ArrayList<>();
            if (eleActionsJsonArray != null) {
                for (int i = 0; i < eleActionsJsonArray.length(); i++) {
                    JSONObject eleJsonObj = eleActionsJsonArray.getJSONObject(i);
                    ElementAction elementAction = new ElementAction(eleJsonObj);
                    eleActions.add(elementAction);
                }
            }

            JSONObject extrasJsonObj = inMsgJson.optJSONObject("extras");
            extras = new Extras(extrasJsonObj);
        } catch(Throwable e) {
            InMsgLog.info("InMsgBean", "inMsg parse error: " + e.toString());
        }
    }
}
