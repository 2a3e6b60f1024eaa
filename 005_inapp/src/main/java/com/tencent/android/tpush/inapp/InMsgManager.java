/*
 * Schedules and drives the display of one in-app message at a time, and answers the calls that
 * come back from its web page. show parses the push message into an InMsgBean and rejects invalid
 * ones. It then works out a delay from when the app came to the foreground, and checks the top
 * activity, the display window, the frequency gap and the foreground state. It settles any clash
 * with the current task before posting a new InMsgLoadTask on one background handler thread. The
 * static currentTask is the state shared with onH5Load, getDevices, actionClick and loadInMsgData,
 * which act on its web view and return empty strings when there is no task or view.
 */
package com.tencent.android.tpush.inapp;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.android.tpush.common.AppInfos;
import com.tencent.android.tpush.inapp.bean.InMsgBean;
import com.tencent.android.tpush.inapp.helper.InMsgHelper;
import com.tencent.android.tpush.inapp.helper.VerifyErrTask;
import com.tencent.android.tpush.inapp.event.InAppEventReporter;
import com.tencent.android.tpush.inapp.log.InMsgLog;
import com.tencent.android.tpush.inapp.display.ClickAction;
import com.tencent.android.tpush.inapp.display.InMsgLoadTask;
import com.tencent.android.tpush.inapp.webview.InMsgWebView;
import com.tencent.android.tpush.inapp.webview.WebViewHeightTask;
import com.tencent.android.tpush.message.PushMessageManager;
import com.tencent.android.tpush.service.util.SharePrefsUtil;
import com.tencent.android.tpush.stat.lifecycle.MtaActivityLifeCycle;

import org.json.JSONObject;

public class InMsgManager {

    /**
     * Created lazily on a thread named "InMsg"; stays null if creating the thread fails. Load
     * tasks and verify-error updates are posted here.
     */
    private static Handler inMsgHandler;
    /**
     * The task that is scheduled or rendering. show replaces it, clearInstance nulls it, and the
     * web page callbacks read it.
     */
    private static InMsgLoadTask currentTask;

    /**
     * After the first success later calls return at once; after a failure the field stays null and
     * the next call tries again.
     */
    private static void initInMsgHandler() {
        if (inMsgHandler != null) {
            return;
        }
        try {
            HandlerThread hth = new HandlerThread("InMsg");
            hth.start();
            inMsgHandler = new Handler(hth.getLooper());
        } catch (Throwable e) {
            InMsgLog.warn("InMsgManager", "initInMsgHandler error: " + e.toString());
        }
    }

    /**
     * Ensures the handler exists before returning it, but may still return null if the thread
     * could not be created.
     */
    public static Handler getInMsgHandler() {
        initInMsgHandler();
        return inMsgHandler;
    }

    /**
     * Returns true only when a new load task was posted. Every rejection returns false, and some
     * also report an event code or mark the message canceled.
     */
    public static boolean show(Context context, PushMessageManager pushMessage) {
        if (context == null || pushMessage == null || TextUtils.isEmpty(pushMessage.getInMsg())) {
            InMsgLog.warn("InMsgManager", "invalid context or inMsg");
            return false;
        }
        try {
            // 1 构造inMsg数据
            InMsgBean inMsgEntity = new InMsgBean(pushMessage);
            // Any missing part, or a template type of zero or less, marks the message unusable; a
            // template type of zero is what DispContent holds when the type is absent.
            boolean isValid = inMsgEntity.pushMessage != null && inMsgEntity.dispContent != null
                    && inMsgEntity.dispCtrl != null && inMsgEntity.eleActions != null && inMsgEntity.extras != null
                    && inMsgEntity.dispContent.templateType > 0;
            if (!isValid) {
                InMsgLog.warn("InMsgManager", "invalid inMsgEntity, do report");
                // Code 130 is reported for the original message, and the record is then updated
                // off the calling thread.
                InAppEventReporter.reportEventWithAction(context, pushMessage, 130);
                // 更新DB中消息状态为VERIFY_ERR
                long msgId = pushMessage.getMsgId();
                try {
                    Handler handler = getInMsgHandler();
                    if (handler != null) {
                        handler.post(new VerifyErrTask(context, msgId));
                    }
                } catch (Throwable e) {
                    InMsgLog.warn("InMsgHelper", "updateInMsgDBToVerifyErr error: " + e.toString());
                }
                return false;
            }
            // 2 根据dispCtrl的timeDelay计算本地延迟时间
            int timeDelay = 10;
            // Keeps the 10 second default when the value is negative; dispCtrl is already known to
            // be non-null from the validity check.
            if (inMsgEntity.dispCtrl != null && inMsgEntity.dispCtrl.timeDelay >= 0) {
                timeDelay = inMsgEntity.dispCtrl.timeDelay;
            }
            // The delay counts from when the app came to the foreground, not from now. With the
            // default 10 s and the app foregrounded 4 s ago, delayMillis is 6000; if it came up 12
            // s ago the result is -2000, which is clamped to 0.
            long delayMillis = MtaActivityLifeCycle.getAppOnForegroundTime() + timeDelay * 1000L - System.currentTimeMillis();
            if (delayMillis < 0L) {
                delayMillis = 0L;
            }
            if (delayMillis > 0L) {
                InMsgLog.warn("InMsgManager", "delay msgId: " + pushMessage.getMsgId() + " for " + delayMillis + " ms");
            }
            // 3 条件判断(延迟前)
            PushMessageManager entityMessage = inMsgEntity.pushMessage;
            boolean canShow;
            if (MtaActivityLifeCycle.getCurrentTopActivity() == null) {
                InMsgLog.warn("InMsgManager", "InMsg show get invalid topActivity");
                canShow = false;
            } else {
                // 展示时间窗口: -1 已过期, 0 未到达, 1 可展示
                int showTimeState = 1;
                if (inMsgEntity.dispCtrl != null) {
                    // The window is moved earlier by the delay so it is judged for the moment the
                    // message will actually show. A startTime of 1000 s with a 5000 ms delay gives
                    // 995000 ms, so now must reach 995000. An endTime of 0 or less means the
                    // window has no end.
                    long startTime = inMsgEntity.dispCtrl.startTime * 1000L - delayMillis;
                    long endTime = inMsgEntity.dispCtrl.endTime * 1000L - delayMillis;
                    long now = System.currentTimeMillis();
                    if (now < startTime) {
                        showTimeState = 0;
                    } else if (now >= startTime && (endTime <= 0L || now <= endTime)) {
                        showTimeState = 1;
                    } else if (now > endTime) {
                        showTimeState = -1;
                    }
                }
                switch (showTimeState) {
                    case -1:
                        InMsgLog.warn("InMsgManager", "InMsg check showTime expired");
                        // Expired messages are reported with code 132 and marked canceled; a
                        // window not yet reached is only skipped, and nothing is recorded.
                        InAppEventReporter.reportEventWithAction(context, entityMessage, 132);
                        InMsgHelper.markCanceled(context, entityMessage.getMsgId());
                        canShow = false;
                        break;
                    case 0:
                        InMsgLog.warn("InMsgManager", "InMsg check showTime not reached");
                        canShow = false;
                        break;
                    default: {
                        boolean freqTimeGapOk;
                        if (inMsgEntity.dispCtrl == null) {
                            freqTimeGapOk = true;
                        } else {
                            int freqTimeGap = inMsgEntity.dispCtrl.freqTimeGap;
                            if (freqTimeGap == 0) {
                                freqTimeGapOk = true;
                            } else {
                                // lastShowTime is kept in milliseconds and freqTimeGap in seconds.
                                // With a gap of 30, the message passes only when now is past
                                // lastShowTime + 30000.
                                long lastShowTime = SharePrefsUtil.getLong(context,
                                        "com.tencent.android.tpush.inMsg.lastShowTime", 0L);
                                freqTimeGapOk = System.currentTimeMillis() > lastShowTime + freqTimeGap * 1000L;
                            }
                        }
                        // The foreground state is checked after the gap, so a failed gap is
                        // reported with code 133 even when the app is in the background.
                        if (!freqTimeGapOk) {
                            InMsgLog.warn("InMsgManager", "InMsg check freqTimeGap false");
                            InAppEventReporter.reportEventWithAction(context, entityMessage, 133);
                            canShow = false;
                        } else if (!AppInfos.isAppOnForeground(context)) {
                            InMsgLog.warn("InMsgManager", "InMsg check app not on foreground");
                            canShow = false;
                        } else {
                            canShow = true;
                        }
                        break;
                    }
                }
            }
            if (!canShow) {
                return false;
            }
            // 4 如果有更早的贴片待展示或已经开始渲染, 判断和处理
            initInMsgHandler();
            // The two messages are compared by msgId alone, before any load state is looked at.
            // When the current task is at load state 2 or above, its web view is dismissed and the
            // new message takes its place whatever the freqTimeGap.
            if (currentTask != null) {
                // 4.1 与当前处理的是同一条消息, 丢弃
                if (pushMessage.getMsgId() == currentTask.inMsg.pushMessage.getMsgId()) {
                    InMsgLog.warn("InMsgManager", "same inMsg with current handled, discard");
                    return false;
                }
                // 4.2 当前消息状态 >= 2, 结束当前消息
                if (currentTask.getLoadState() >= 2) {
                    InMsgLog.warn("InMsgManager", "another inMsg, current inMsg: " + currentTask.inMsg.pushMessage.getMsgId() + ", status: " + currentTask.getLoadState());
                    currentTask.dismissWebView();
                    currentTask = null;
                } else {
                    // 4.3 freqTimeGap != 0, 当前消息优先展示, 不中断
                    int freqTimeGap = inMsgEntity.dispCtrl.freqTimeGap;
                    // The new message's own gap decides: any non-zero value drops the new message
                    // and lets the current one carry on.
                    if (freqTimeGap != 0) {
                        InMsgLog.warn("InMsgManager", "another inMsg time gap " + freqTimeGap + ", current inMsg: " + currentTask.inMsg.pushMessage.getMsgId() + ", status: " + currentTask.getLoadState());
                        return false;
                    }
                    // 4.4 freqTimeGap = 0, 当前消息终止, 新消息展示
                    InMsgLog.warn("InMsgManager", "another inMsg time gap 0, current inMsg: " + currentTask.inMsg.pushMessage.getMsgId() + ", " + " directly show new one");
                    // Removing the pending runnable first keeps the replaced task's posted run
                    // from starting later.
                    inMsgHandler.removeCallbacks(currentTask);
                    currentTask.cancelTimeout();
                    currentTask.dismissWebView();
                    // 4.5 上报错误码135
                    InAppEventReporter.reportEventWithAction(context, currentTask.inMsg.pushMessage, 135);
                    // 4.6 更新DB中消息状态
                    InMsgHelper.markCanceled(context, currentTask.inMsg.pushMessage.getMsgId());
                    currentTask = null;
                }
            }
            // 5 开启延迟展示的计划
            currentTask = new InMsgLoadTask(context, inMsgHandler, inMsgEntity);
            inMsgHandler.postDelayed(currentTask, delayMillis);
            return true;
        } catch (Throwable e) {
            InMsgLog.warn("InMsgManager", "show error: " +  e.toString());
        }
        return false;
    }

    /**
     * Only drops the reference; the web view and any posted callback are left as they are.
     */
    public static void clearInstance() {
        currentTask = null;
    }

    /**
     * Hides the current web view but keeps currentTask, so later page callbacks still reach it.
     */
    public static void dismiss() {
        if (currentTask != null) {
            currentTask.dismissWebView();
        }
    }

    /**
     * Handles the page's load result. errCode 0 with msg "OK" posts a WebViewHeightTask on the web
     * view's handler; any other result reports a code, marks the message canceled and tears the
     * task down. Always returns an empty string.
     */
    public static String onH5Load(JSONObject params) {
        String result = "";
        if (currentTask == null || inMsgHandler == null) {
            return result;
        }
        // The timeout is cancelled for every result, and even when the web view is already gone.
        currentTask.cancelTimeout();

        InMsgWebView wv = currentTask.webView;
        if (wv == null) {
            return result;
        }
        try {
            // A missing errCode reads as -1 and takes the failure path with code 131; a missing
            // heightZoom is passed on as 0. A null params throws here and is only logged.
            int errCode = params.optInt("errCode", -1);
            String msg = params.optString("msg");
            double heightZoom = params.optDouble("heightZoom", 0);
            if (errCode == 0 && "OK".equals(msg)) {
                // Status 2 is treated as already showing, so a repeated success callback posts no
                // second height task.
                if (wv.showStatus == 2) {
                    InMsgLog.warn("InMsgWebView", "already showing, discard msgId: " + wv.inMsgConfig.pushMessage.getMsgId());
                    return result;
                }

                wv.handler.post(new WebViewHeightTask(wv, heightZoom));
            } else {
                // errCode 1 reports 134 and leaves showStatus as it is; any other failure first
                // sets showStatus to -1 and then reports 131.
                if (errCode == 1) {
                    // 上报错误码134, 结束流程
                    wv.reportStatus(134);
                } else {
                    // 上报状态
                    wv.showStatus = -1;
                    wv.reportStatus(131);
                }
                if (wv.context != null && wv.inMsgConfig != null) {
                    // 更新DB中消息状态为展示失败
                    InMsgHelper.markCanceled(wv.context, wv.inMsgConfig.pushMessage.getMsgId());
                }
                // Dismissing goes through currentTask, so it must come before clearInstance nulls
                // it.
                currentTask.dismissWebView();
                clearInstance();
            }
        } catch (Throwable e) {
            InMsgLog.warn("InMsgManager", "webView onH5Load error: " + e.toString());
        }
        return result;
    }

    /**
     * Ignores params and returns Base64 of a fixed device description. Base64.DEFAULT wraps lines
     * and ends the output with a newline.
     */
    public static String getDevices(JSONObject params) {
        if (currentTask == null || currentTask.webView == null) {
            return "";
        }
        final String devices = "{\"fontScale\": 1.0, \"nightMode\": 0}";
        return Base64.encodeToString(devices.getBytes(), Base64.DEFAULT);
    }

    /**
     * Sends a page click to the ClickAction stored for its eleId, passing the closed flag, which
     * is 0 when absent. Unknown ids and an empty action set are only logged. Always returns an
     * empty string.
     */
    public static String actionClick(JSONObject params) {
        if (currentTask == null || currentTask.webView == null) {
            return "";
        }
        try {
            params.optString("reason"); // 目前没有用到
            String eleId = params.optString("eleId");
            int closed = params.optInt("closed");

            InMsgWebView wv = currentTask.webView;
            if (wv.clickActions == null || wv.clickActions.size() <= 0) {
                InMsgLog.info("InMsgWebView", "webView not set any clickAction");
            } else {
                // A failing click handler is caught here, so it is logged apart from errors in
                // reading params.
                try {
                    ClickAction clickAction = wv.clickActions.get(eleId);
                    if (clickAction != null) {
                        InMsgLog.info("InMsgWebView", "webView eleId: " + eleId + " onClick");
                        clickAction.onClick(closed);
                    } else {
                        InMsgLog.info("InMsgWebView", "webView not found clickAction eleId: " + eleId);
                    }
                } catch (Throwable e) {
                    InMsgLog.warn("InMsgWebView", "webView eleId callOnClick error: " + e.toString());
                }
            }
        } catch (Throwable e) {
            InMsgLog.warn("InMsgManager", "webView eleId actionClick error: " + e.toString());
        }
        return "";
    }

    /**
     * Returns the web view's buildInMsgData result as Base64 for the page, or an empty string when
     * there is no task or view.
     */
    public static String loadInMsgData(JSONObject params) {
        if (currentTask == null || currentTask.webView == null) {
            return "";
        }
        String jsonData = currentTask.webView.buildInMsgData();
        return Base64.encodeToString(jsonData.getBytes(), Base64.DEFAULT);
    }
}
