/*
 * Turns a finished touch gesture on an InMsgWebView into a swipe-out dismissal. ACTION_DOWN stores
 * the start point. ACTION_UP compares the end point with the two thresholds and, for each enabled
 * direction that was passed, sets dismissStatus to 2 and calls swipeOutDismiss with 1 for left, 3
 * for right, 2 for up or 4 for down. All directions stay disabled until setSwipeDirections is
 * called.
 */
package com.tencent.android.tpush.inapp.display;

import android.view.MotionEvent;
import android.view.View;

import com.tencent.android.tpush.inapp.log.InMsgLog;
import com.tencent.android.tpush.inapp.webview.InMsgWebView;
import com.tencent.android.tpush.inappmessage.SizeUtil;

/**
 * 展示或取消监听事件
 *
 */
public final class SwipeOutListener implements View.OnTouchListener {

    private boolean swipeLeftEnabled;
    private boolean swipeUpEnabled;
    private boolean swipeRightEnabled;
    private boolean swipeDownEnabled;
    private InMsgWebView webView;
    /**
     * Compared with differences of MotionEvent coordinates, so they are in the same pixel units; a
     * move must be strictly greater to count.
     */
    public int horizontalThreshold;
    public int verticalThreshold;
    /**
     * Start of the current gesture; an ACTION_UP without a preceding ACTION_DOWN compares against
     * the previous gesture's values, or 0.
     */
    private float downX;
    private float downY;

    public SwipeOutListener(InMsgWebView webView) {
        this.webView = webView;
        horizontalThreshold = SizeUtil.dp20;
        verticalThreshold = SizeUtil.dp50;
    }

    public void setSwipeDirections(boolean swipeLeftEnabled, boolean swipeUpEnabled, boolean swipeRightEnabled,
            boolean swipeDownEnabled) {
        this.swipeLeftEnabled = swipeLeftEnabled;
        this.swipeUpEnabled = swipeUpEnabled;
        this.swipeRightEnabled = swipeRightEnabled;
        this.swipeDownEnabled = swipeDownEnabled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a view every event is passed on untouched.
        if (webView == null) {
            return false;
        }

        // 获取触摸动作，始终返回false交由WebView处理；ACTION_UP时按滑动方向结束消息展示
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                InMsgLog.debug("InMsgSwipeOutListener",
                        "onTouchEvent: " + event.getAction() + ", x: " + downX + ", y: " + downY);
                break;
            case MotionEvent.ACTION_UP:
                float upX = event.getX();
                float upY = event.getY();
                InMsgLog.debug("InMsgSwipeOutListener",
                        "onTouchEvent: " + event.getAction() + ", x: " + upX + ", y: " + upY);
                // Left, right and up are tested independently here, so a diagonal can fire two
                // dismissals: with thresholds 40 and 100, a move from (200,500) to (150,380) is 50
                // left and 120 up, calling swipeOutDismiss(1) and then (2) if both are enabled.
                if (downY - upY > verticalThreshold || downX - upX > horizontalThreshold
                        || upX - downX > horizontalThreshold) {
                    if (downX - upX > horizontalThreshold) {
                        InMsgLog.debug("InMsgSwipeOutListener", "finger move left ");
                        if (swipeLeftEnabled) {
                            webView.dismissStatus = 2;
                            webView.swipeOutDismiss(1);
                        }
                    }
                    if (upX - downX > horizontalThreshold) {
                        InMsgLog.debug("InMsgSwipeOutListener", "finger move right ");
                        if (swipeRightEnabled) {
                            webView.dismissStatus = 2;
                            webView.swipeOutDismiss(3);
                        }
                    }
                    if (downY - upY > verticalThreshold) {
                        InMsgLog.debug("InMsgSwipeOutListener", "finger move up ");
                        if (swipeUpEnabled) {
                            webView.dismissStatus = 2;
                            webView.swipeOutDismiss(2);
                        }
                    }
                } else if (upY - downY > verticalThreshold) {
                    InMsgLog.debug("InMsgSwipeOutListener", "finger move down ");
                    if (webView != null && swipeDownEnabled) {
                        webView.dismissStatus = 2;
                        webView.swipeOutDismiss(4);
                    }
                } else {
                    // A move within every threshold only logs and leaves the touch to the WebView.
                    InMsgLog.debug("InMsgSwipeOutListener", "finger click");
                }
                break;
            default:
                break;
        }
        return false;
    }
}
