/*
 * Forwards WebView load failures (SSL errors and received errors) to the InMsg so it can react,
 * and otherwise only logs and defers to the default WebViewClient behaviour.
 */
package com.tencent.android.tpush.inapp.webview;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.android.tpush.inapp.display.InMsg;
import com.tencent.android.tpush.inapp.log.InMsgLog;

/**
 * 应用内消息 WebView Client
 */
final class InMsgWebViewClient extends WebViewClient {
    private static final String TAG = "InMsgWebView";

    private final InMsg        inMsg;
    private final InMsgWebView inMsgWebView;

    InMsgWebViewClient(InMsgWebView webView, InMsg inMsg) {
        super();
        this.inMsgWebView = webView;
        this.inMsg = inMsg;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        InMsgLog.i(TAG, "Ask url: " + url);

        // Returning the default result keeps navigation inside this WebView.
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        InMsgLog.i(TAG, "onPageFinished: " + url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        InMsgLog.e(TAG, "onReceivedSslError: " + error.getUrl());
        // With no InMsg, the failure is only logged.
        if (inMsg != null) {
            inMsg.onLoadError();
        }

        // The default WebViewClient handling cancels the load after an SSL error.
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        InMsgLog.e(TAG, "onReceivedError: " + failingUrl + " " + errorCode);
        // The same failure path as SSL errors, so both end in onLoadError.
        if (inMsg != null) {
            inMsg.onLoadError();
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
