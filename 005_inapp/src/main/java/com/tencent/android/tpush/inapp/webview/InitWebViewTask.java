/*
 * Creates and configures the message's WebView, builds its click actions, attaches it to the
 * current top activity and starts loading its URL, in that order. showView needs the WebView to
 * exist because it sets the WebView's layout params. Configuration errors are logged and do not
 * stop later steps, and loadInMsgUrl runs even when showing was skipped.
 */
package com.tencent.android.tpush.inapp.webview;

import android.app.Activity;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tencent.android.tpush.inapp.display.InMsg;
import com.tencent.android.tpush.inapp.jsbridge.JsBridge;
import com.tencent.android.tpush.inapp.log.InMsgLog;
import com.tencent.android.tpush.stat.lifecycle.MtaActivityLifeCycle;
import com.tencent.tpns.baseapi.base.util.TTask;

import java.lang.reflect.Method;

/*
 * 应用内消息 webView 初始化
 */
public final class InitWebViewTask extends TTask {
    private static final String TAG = "InMsgWebView";

    final InMsgWebView inMsgWebView;
    final InMsg        inMsg;

    public InitWebViewTask(InMsgWebView webView, InMsg inMsg) {
        this.inMsgWebView = webView;
        this.inMsg = inMsg;
    }

    @Override
    public void TRun() {
        InMsgLog.i(TAG, "start init webView msgId: " + inMsgWebView.inMsgConfig.pushMessage.getMsgId());
        try {
            // An existing WebView is reused and only reconfigured.
            if (inMsgWebView.webView == null) {
                inMsgWebView.webView = new WebView(inMsgWebView.context);
            }

            WebSettings webSettings = inMsgWebView.webView.getSettings();
            // JavaScript is on so the page can use the bridge registered below, and no-cache makes
            // each load fetch fresh content.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setSaveFormData(false);
            webSettings.setSavePassword(false);

            inMsgWebView.webView.setHorizontalScrollBarEnabled(false);
            inMsgWebView.webView.setVerticalScrollBarEnabled(false);
            inMsgWebView.webView.setHorizontalFadingEdgeEnabled(false);
            inMsgWebView.webView.setVerticalFadingEdgeEnabled(false);
            inMsgWebView.webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            inMsgWebView.webView.setWebViewClient(new InMsgWebViewClient(inMsgWebView, inMsg));
            inMsgWebView.webView.setWebChromeClient(new WebChromeClient());
            
            try {
                // A method name is decoded from a Base64 string at runtime, looked up on WebView
                // by its (Object, String) parameters, and invoked to register a JsBridge under the
                // name TPushInMsg. A failure is logged and setup continues.
                Method method = WebView.class.getDeclaredMethod(new String(Base64.decode("YWRkSmF2YXNjcmlwdEludGVyZmFjZQ==",Base64.DEFAULT)), Object.class, String.class);
                JsBridge jsBridge = new JsBridge();
                method.invoke(inMsgWebView.webView, jsBridge, "TPushInMsg");
            } catch (Throwable t) {
                InMsgLog.e(TAG, "reflect addJSI error: " + t.toString());
            }
            
            // Removes these named JavaScript interfaces from the WebView.
            inMsgWebView.webView.removeJavascriptInterface("searchBoxJavaBridge_");
            inMsgWebView.webView.removeJavascriptInterface("accessibility");
            inMsgWebView.webView.removeJavascriptInterface("accessibilityTraversal");
        } catch (Throwable tr) {
            InMsgLog.i(TAG, "init webView error: " + tr.toString());
        }

        // Click actions are built even when WebView setup threw.
        inMsgWebView.setClickActions();

        // Showing needs a context, a handler, a created WebView and a top activity; otherwise the
        // container is never attached.
        if (inMsgWebView.context != null && inMsgWebView.handler != null && inMsgWebView.webView != null) {
            Activity currentActivity = MtaActivityLifeCycle.getCurrentTopActivity();
            if (currentActivity != null) {
                inMsgWebView.activity = currentActivity;
                inMsgWebView.showView();
            } else {
                InMsgLog.e(TAG, "initViewContainer error: invalid activityContext");
            }
        }

        // Called whether or not the view was attached.
        inMsgWebView.loadInMsgUrl();
    }
}
