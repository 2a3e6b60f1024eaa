/*
 * Static helpers used around showing an in-app message: status updates for the cached message, a
 * feedback broadcast, and the app icon and night mode read from a Context. The status updates post
 * their database work to InMsgManager's handler and skip it when that handler is null, so the
 * caller never waits on it. Every method except buildFeedbackIntent catches Throwable, logs it and
 * returns a fallback instead of throwing.
 */
package com.tencent.android.tpush.inapp.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;

import com.tencent.android.tpush.common.BroadcastAgent;
import com.tencent.android.tpush.encrypt.Rijndael;
import com.tencent.android.tpush.inapp.InMsgManager;
import com.tencent.android.tpush.inapp.log.InMsgLog;
import com.tencent.android.tpush.inapp.bean.InMsgBean;
import com.tencent.android.tpush.message.MessageManager;
import com.tencent.android.tpush.message.PushMessageManager;
import com.tencent.tpns.baseapi.base.util.TTask;

import java.io.ByteArrayOutputStream;

/**
 * 展示消息Helper
 *
 */
public final class InMsgHelper {

    /**
     * 消息更新为“已通知”
     *
     * @param pushMessage 待展示消息体
     */
    public static boolean markPreparedToShow(final Context context, PushMessageManager pushMessage) {
        try {
            final long msgId = pushMessage.getMsgId();
            final long accessId = pushMessage.getAccessId();

            InMsgLog.info("inMsg-stat", "update msgId list " + msgId);
            // The id and package name are wrapped in '@', so message 12 of package com.a gives the
            // key '@12com.a@'.
            String notifiedMsgKey = "@" + msgId + context.getPackageName() + "@";
            // Only a false result from setNotifiedMsgIds gives false, and the database update is
            // then skipped; any exception is logged and the method still returns true.
            if (!MessageManager.setNotifiedMsgIds(context, accessId, notifiedMsgKey,
                    MessageManager.getNotifiedMsgIds(context, accessId))) {
                return false;
            }

            // 同步数据库
            final Handler inMsgHandler = InMsgManager.getInMsgHandler();
            if (inMsgHandler != null) {
                // The cached-intent update runs later on the in-app handler, so a true return does
                // not mean it has finished.
                inMsgHandler.post(new TTask() {
                    @Override
                    public void TRun() {
                        InMsgLog.info("InMsgHelper", "updateInMsgDBReadyToShow: " + msgId);
                        MessageManager.getInstance().updateCachedMsgIntentToShowed(context, msgId);
                    }
                });
            }

        } catch (Throwable t) {
            InMsgLog.error("InMsgHelper", "updateMessageManagerInMsgPrepareToShow error: " + t.toString());
        }
        return true;
    }

    /**
     * 消息更新为“已取消”
     */
    public static void markCanceled(final Context context, final long msgId) {
        try {
            // Only schedules the update; with no in-app handler the cancel is dropped without any
            // log entry.
            final Handler inMsgHandler = InMsgManager.getInMsgHandler();
            if (inMsgHandler != null) {
                inMsgHandler.post(new TTask() {
                    @Override
                    public void TRun() {
                        MessageManager.getInstance().updateCachedMsgIntentToCancel(context, msgId);
                    }
                });
            }
        } catch (Throwable t) {
            InMsgLog.error("InMsgHelper", "updateInMsgDBToCancel error: " + t.toString());
        }
    }

    /**
     * 发送反馈广播：“展示事件”或者“点击事件”
     *
     * @param notificationActionType 动作类型
     * @param isClick true：点击事件；false：展现事件
     */
    public static void sendFeedbackBroadcast(Context context, int notificationActionType, String activity,
            boolean isClick, InMsgBean o) {
        try {
            // Extras from buildFeedbackIntent are added first; action is 2 for a click and 0 for a
            // display.
            Intent intent = buildFeedbackIntent(o);
            intent.setAction("com.tencent.android.xg.vip.action.FEEDBACK");
            intent.putExtra("TPUSH.FEEDBACK", 11);
            intent.putExtra("notificationActionType", notificationActionType);
            intent.putExtra("activity", activity);
            intent.putExtra("action", isClick ? 2 : 0);
            BroadcastAgent.sendBroadcast(context, intent);

        } catch (Throwable t) {
            InMsgLog.error("InMsgHelper", "sendFeedbackClickedBroadcast error: " + t.toString());
        }
    }

    /**
     * Catches nothing: a null bean, pushMessage or extras throws here, which
     * sendFeedbackBroadcast's catch turns into a log line. Title, content and custom content go
     * through Rijndael.encrypt; ids, type and channel are sent as they are.
     */
    public static Intent buildFeedbackIntent(InMsgBean o) {
        Intent intent = new Intent();
        PushMessageManager messageManager = o.pushMessage;
        intent.putExtra("msgId", messageManager.getMsgId());
        intent.putExtra("type", messageManager.getType());
        intent.putExtra("PUSH.CHANNEL", messageManager.pushChannel);
        intent.putExtra("templateId", messageManager.getTemplateId());
        intent.putExtra("traceId", messageManager.getTraceId());
        intent.putExtra("title", Rijndael.encrypt(o.extras.title));
        intent.putExtra("content", Rijndael.encrypt(o.extras.content));
        intent.putExtra("custom_content", Rijndael.encrypt(o.extras.customContent));
        return intent;
    }

    public static String getAppIconBase64(Context context) {
        String iconBase64 = "";
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int icon = applicationInfo.icon;
            // Resource id 0 is never valid, so an app without an icon gets the empty string.
            if (icon <= 0) {
                return iconBase64;
            }

            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
            if (bitmap == null) {
                InMsgLog.error("InMsgHelper", "decodeResources icon bitmap null");
                return iconBase64;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 has no effect; Base64.DEFAULT wraps the
            // output with line breaks.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bytes = bos.toByteArray();

            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Throwable t) {
            InMsgLog.error("InMsgHelper", "getApplicationIconBase64 error: " + t.toString());
        }
        return iconBase64;
    }

    /**
     * Returns 1 only when the configuration reports night mode; day, undefined, a null context or
     * any exception all give 0.
     */
    public static int isNightMode(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            int currentNightMode = context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    return 0;
                case Configuration.UI_MODE_NIGHT_YES:
                    return 1;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                default:
                    return 0;
            }
        } catch (Throwable ignored) {

        }

        return 0;
    }

}
