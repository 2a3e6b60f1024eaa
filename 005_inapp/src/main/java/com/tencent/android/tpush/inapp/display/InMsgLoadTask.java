/*
 * Shows one in-app message in a fresh InMsgWebView and drops it if loading takes more than 20
 * seconds. TRun checks for a top activity and a foreground app, dismisses any previous view,
 * builds the new view and posts an InitWebViewTask to the main looper. Alongside this it posts
 * TimeoutTask on the handler given to the constructor. The failure callback and the timeout both
 * tear down the same way: they mark the message canceled, dismiss the view and call
 * InMsgManager.clearInstance. TimeoutTask checks only that webView is non-null, not showStatus, so
 * unless cancelTimeout runs first it drops even a loaded view.
 */
package com.tencent.android.tpush.inapp.display;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.android.tpush.common.AppInfos;
import com.tencent.android.tpush.inapp.InMsgManager;
import com.tencent.android.tpush.inapp.event.InAppEventReporter;
import com.tencent.android.tpush.inapp.helper.InMsgHelper;
import com.tencent.android.tpush.inapp.log.InMsgLog;
import com.tencent.android.tpush.inapp.bean.InMsgBean;
import com.tencent.android.tpush.inapp.webview.InMsgWebView;
import com.tencent.android.tpush.inapp.webview.InitWebViewTask;
import com.tencent.android.tpush.stat.lifecycle.MtaActivityLifeCycle;
import com.tencent.tpns.baseapi.base.util.TTask;

/**
 * 加载消息任务
 *
 */
public final class InMsgLoadTask extends TTask {

    Context context;
    private Handler handler;
    /**
     * Set only when a handler was supplied; cancelTimeout uses it to remove the pending drop and
     * then clears it.
     */
    private TimeoutTask timeoutTask;
    /**
     * Null until TRun gets past its two checks, and null again after dismissWebView; TimeoutTask
     * and getLoadState both key off this.
     */
    public InMsgWebView webView;
    public InMsgBean inMsg;

    public InMsgLoadTask(Context context, Handler handler, InMsgBean inMsg) {
        this.context = context;
        this.handler = handler;
        this.inMsg = inMsg;
    }

    @Override
    public void TRun() {
        // Both checks return before anything is created or scheduled, so no timeout is posted for
        // a message rejected here.
        if (MtaActivityLifeCycle.getCurrentTopActivity() == null) {
            InMsgLog.error("InMsgLoadTTask", "InMsg show get invalid topActivity");
            return;
        }

        if (!AppInfos.isAppOnForeground(context)) {
            InMsgLog.error("InMsgLoadTTask", "InMsg check app not on foreground");
            return;
        }

        // 清理当前WebView
        dismissWebView();

        // 创建WebView并加载
        webView = new InMsgWebView(context, inMsg);
        InMsgLog.debug("InMsgLoadTTask", "InMsgLoadTask load: " + inMsg.pushMessage.getMsgId());
        // 1 is the status while loading; TimeoutTask overwrites it with -1, and getLoadState reads
        // it back.
        webView.showStatus = 1;
        InMsgInitCallback callback = new InMsgInitCallback() {

            @Override
            public void onLoadFailed() {
                // If any step throws, the later steps are skipped and the error is only logged, so
                // nothing propagates into InitWebViewTask.
                try {
                    InAppEventReporter.reportEventWithAction(context, inMsg.pushMessage, 131);

                    InMsgHelper.markCanceled(context, inMsg.pushMessage.getMsgId());
                    // 取消超时任务
                    cancelTimeout();
                    // 清理WebView
                    dismissWebView();
                    // 软重置
                    InMsgManager.clearInstance();
                } catch (Throwable t) {
                    InMsgLog.error("InMsgLoadTTask", "InMsgInitCallback onLoadFailed error: " + t.toString());
                }
            }
        };
        // 在主线程加载WebView
        InMsgWebView loadingView = webView;
        // The load is posted to the main looper only when there is a top activity, which the load
        // task gives the view. The timeout is still scheduled, so an unloaded view is dropped after
        // it expires.
        if (MtaActivityLifeCycle.getCurrentTopActivity() != null) {
            // The view's own handler is reused if set, otherwise bound to the main looper, because
            // a WebView must be driven from the UI thread; the local copy keeps this instance for
            // the posted task even if the field is later nulled.
            if (loadingView.handler == null) {
                loadingView.handler = new Handler(Looper.getMainLooper());
            }
            loadingView.handler.post(new InitWebViewTask(loadingView, callback));
        }

        // 启动超时任务
        if (handler != null) {
            timeoutTask = new TimeoutTask();
            // 1000 * 20 is 20,000 ms; with a null handler no timeout exists and a stalled load is
            // never dropped.
            handler.postDelayed(timeoutTask, 1000 * 20);
        }
    }

    /**
     * Does nothing when no timeout is pending or no handler was given; clearing the field makes
     * repeated calls no-ops.
     */
    public void cancelTimeout() {
        if (timeoutTask != null && handler != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * A dismissed or never-started load reads as 0, whatever status its view last had.
     */
    public int getLoadState() {
        if (null != webView) {
            return webView.showStatus;
        }
        return 0;
    }

    /**
     * Does nothing without a view, so TRun, onLoadFailed and TimeoutTask can each call it without
     * checking first.
     */
    public void dismissWebView() {
        if (webView != null) {
            InMsgLog.debug("InMsgLoadTTask", "dismiss webView msgId: " + inMsg.pushMessage.getMsgId());
            webView.dismiss();
            webView = null;
        }
    }

    final class TimeoutTask extends TTask {

        @Override
        public void TRun() {
            // Copies the outer field so the null check and the calls below use the same view.
            InMsgWebView webView = InMsgLoadTask.this.webView;
            if (webView != null) {
                InMsgLog.error("InMsgLoadTTask", "waiting for inMsg webView msg: " + inMsg.pushMessage.getMsgId()
                        + " load too much time, drop this inMsg");
                // Status and report go out while the view still exists; dismissWebView afterwards
                // nulls the field, so the report must come first.
                webView.showStatus = -1;
                InMsgHelper.markCanceled(context, inMsg.pushMessage.getMsgId());
                webView.reportStatus(134);
                dismissWebView();

                // 软重置
                InMsgManager.clearInstance();
            }
        }
    }
}
