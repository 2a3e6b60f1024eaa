/*
 * Makes a message prepared by InMsgWebView.showView visible. It resizes the WebView with a height
 * ratio, repositions it, installs swipe-to-dismiss and an optional touch mask, and plays the entry
 * animation. It then schedules AutoDismissTask, records the show time, and reports the display. It
 * reads displaySize, offsetRatio, position, templateType and the static paddings that showView
 * stored, so it must run after showView succeeds.
 */
package com.tencent.android.tpush.inapp.webview;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.tencent.android.tpush.common.BroadcastAgent;
import com.tencent.android.tpush.inapp.bean.InMsgBean;
import com.tencent.android.tpush.inapp.display.SwipeOutListener;
import com.tencent.android.tpush.inapp.event.InAppEventReporter;
import com.tencent.android.tpush.inapp.helper.InMsgHelper;
import com.tencent.android.tpush.inapp.log.InMsgLog;
import com.tencent.android.tpush.service.util.SharePrefsUtil;
import com.tencent.tpns.baseapi.base.util.TTask;

public final class WebViewHeightTask extends TTask {
    private static final String TAG = "InMsgWebView";

    private final InMsgWebView inMsgWebView;
    /**
     * The height-to-width ratio to apply; a non-positive value falls back to the configured height
     * ratio.
     */
    final double heightZoom;

    public WebViewHeightTask(InMsgWebView inMsgWebView, double heightZoom) {
        super();
        this.inMsgWebView = inMsgWebView;
        this.heightZoom = heightZoom;
    }

    @Override
    public void TRun() {
        // Returns without doing anything if the message was torn down or never set up.
        if (inMsgWebView.container == null
                || inMsgWebView.webView == null
                || inMsgWebView.inMsgConfig == null) {
            return;
        }

        // showStatus becomes 2 before markPreparedToShow is asked; if that returns false, nothing
        // else runs and the container stays invisible.
        inMsgWebView.showStatus = 2;
        if (!InMsgHelper.markPreparedToShow(inMsgWebView.context, inMsgWebView.inMsgConfig.pushMessage)) {
            return;
        }

        // 阻止触摸穿透
        if (inMsgWebView.inMsgConfig.dispContent.isMask > 0) {
            inMsgWebView.container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        // Relies on showView having given the WebView LinearLayout params.
        LinearLayout.LayoutParams wp = (LinearLayout.LayoutParams) inMsgWebView.webView.getLayoutParams();

        double width = inMsgWebView.inMsgConfig.dispContent.width;
        int maxSize = Math.min(inMsgWebView.displaySize.x, inMsgWebView.displaySize.y);
        if (width > 0 && width <= 1) {
            wp.width = (int) (maxSize * width);
        } else {
            InMsgLog.i(TAG, "invalid inMsg width: " + width);
            return;
        }

        // Example: heightZoom 0 with a config height of 1.5 and width 864 gives a height of 1296.
        double zoom = heightZoom;
        if (zoom <= 0) {
            zoom = inMsgWebView.inMsgConfig.dispContent.height;
        }
        if (zoom > 0) {
            InMsgLog.i(TAG, "showVisible heightZoom: " + zoom + ", resize webView");
            wp.height = (int) (wp.width * zoom);
        } else {
            InMsgLog.i(TAG, "showVisible invalid height: " + zoom);
            return;
        }

        // 高度最大值计算
        int max = inMsgWebView.displaySize.y - InMsgWebView.paddingTop - InMsgWebView.paddingBottom;
        double widthZoom = 1.0;
        if (wp.height > max) {
            widthZoom = (max * 1.0) / wp.height;
            wp.height = max;
            wp.width = (int) (wp.width * widthZoom);
        }
        InMsgLog.i(TAG, "showVisible width: " + wp.width + ", height: " + wp.height);
        inMsgWebView.webView.setLayoutParams(wp);

        // The same offset formula as showView, recomputed for the new height.
        double y = (inMsgWebView.displaySize.y - InMsgWebView.paddingTop - InMsgWebView.paddingBottom
                - wp.height) * inMsgWebView.offsetRatio + InMsgWebView.paddingTop;
        InMsgLog.i(TAG, "showVisible offsetY: " + y);
        inMsgWebView.webView.setY((float) y);

        SwipeOutListener listener = new SwipeOutListener(inMsgWebView);
        // Swipe thresholds are a quarter of the width and half of the height, for example 216 and
        // 648 for 864x1296; they are applied only when positive, otherwise the listener keeps its
        // own values.
        int threshX = wp.width / 4;
        int threshY = wp.height / 2;

        // The entry lasts 0.5 s unless dispCtrl gives a positive enterDuration.
        double            duration = 0.5;
        inMsgWebView.animationType = 0;
        if (inMsgWebView.inMsgConfig.dispCtrl != null) {
            double configDuration = inMsgWebView.inMsgConfig.dispCtrl.enterDuration;
            if (configDuration > 0) {
                duration = configDuration;
            }
            inMsgWebView.animationType = inMsgWebView.inMsgConfig.dispCtrl.animationType;
        }
        if (threshX > 0) {
            listener.horizontalThreshold = threshX;
        }
        if (threshY > 0) {
            listener.verticalThreshold = threshY;
        }

        InMsgLog.i(TAG, "templateType: " + inMsgWebView.templateType
                   + ", animationType: " + inMsgWebView.animationType);
        TranslateAnimation tanimate;

        // Template 1 enters from above or below by one parent height (types 1 and 2), or from the
        // left or right by its own width (types 3 and 4). Other templates support only types 1 and
        // 2. Any other value has no translation, so only the fade applies.
        if (inMsgWebView.templateType == 1) {
            switch (inMsgWebView.animationType) {
                case 1: // 从上方进入
                    tanimate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_PARENT, -1,
                            TranslateAnimation.RELATIVE_TO_SELF, 0);
                    break;

                case 2: // 从下方进入
                    tanimate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1,
                            TranslateAnimation.RELATIVE_TO_SELF, 0);
                    break;

                case 3: // 从左侧进入
                    tanimate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1,
                            TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0);
                    break;

                case 4: // 从右侧进入
                    tanimate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1,
                            TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0);
                    break;

                default:
                    tanimate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0);
                    break;
            }
        } else {
            switch (inMsgWebView.animationType) {
                case 1:
                    tanimate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_PARENT, -1,
                            TranslateAnimation.RELATIVE_TO_SELF, 0);
                    break;
                
                case 2:
                    tanimate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1,
                            TranslateAnimation.RELATIVE_TO_SELF, 0);
                    break;
                
                default:
                    tanimate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0);
                    break;
            }
        }

        // Allowed swipe directions follow position for template 1 and animationType for other
        // templates; centre or unknown values disable swiping in every direction.
        if (inMsgWebView.templateType == 1) {
            switch (inMsgWebView.position) {
                case 1:
                    listener.setSwipeDirections(true, false, true, true);
                    break;

                case 0:
                    listener.setSwipeDirections(true, true, true, false);
                    break;

                default:
                    listener.setSwipeDirections(false, false, false, false);
                    break;
            }
        } else {
            switch (inMsgWebView.animationType) {
                case 1:
                    listener.setSwipeDirections(false, true, false, false);
                    break;
                
                case 2:
                    listener.setSwipeDirections(false, false, false, true);
                    break;
                
                default:
                    listener.setSwipeDirections(false, false, false, false);
                    break;
            }
        }
        // Replaces showView's pass-through listener on the WebView.
        inMsgWebView.webView.setOnTouchListener(listener);

        // 平移动画
        tanimate.setInterpolator(new AccelerateDecelerateInterpolator());
        // 透明度动画
        AlphaAnimation aanimate = new AlphaAnimation(0.0f, 1.0f);
        AnimationSet   aset     = new AnimationSet(false);
        aset.addAnimation(tanimate);
        aset.addAnimation(aanimate);
        aset.setDuration((long) (1000 * duration));

        // The container becomes visible only here, just as the entry animation starts.
        inMsgWebView.container.setVisibility(View.VISIBLE);
        inMsgWebView.container.startAnimation(aset);

        try {
            // 触发自动消失任务
            if (inMsgWebView.inMsgConfig != null && inMsgWebView.inMsgConfig.dispCtrl != null
                    && inMsgWebView.handler != null) {
                // Auto-dismiss waits 5 s unless a positive autoDismissSeconds is set; for example
                // 8 posts the task after 8000 ms. It is scheduled only when dispCtrl and handler
                // exist.
                int autoDismissInterval = inMsgWebView.inMsgConfig.dispCtrl.autoDismissSeconds;
                if (autoDismissInterval <= 0) {
                    autoDismissInterval = 5;
                }
                // The same task instance is reused so that swipeOutDismiss can cancel it with
                // removeCallbacks.
                if (inMsgWebView.autoDismissTask == null) {
                    inMsgWebView.autoDismissTask = inMsgWebView.new AutoDismissTask();
                }
                inMsgWebView.handler.postDelayed(inMsgWebView.autoDismissTask, (autoDismissInterval * 1000));
            }
        } catch (Throwable tr) {
        }

        // 完成
        SharePrefsUtil.setLong(inMsgWebView.context, "com.tencent.android.tpush.inMsg.lastShowTime",
                System.currentTimeMillis());
        // The show time has just been stored in shared preferences; a simple display event is
        // reported next.
        InAppEventReporter.reportSimpleEvent(inMsgWebView.context, inMsgWebView.inMsgConfig.pushMessage);

        // 显示事件上报
        Context context = inMsgWebView.context;
        InMsgBean inMsgBean = inMsgWebView.inMsgConfig;
        try {
            // The feedback broadcast carries TPUSH.FEEDBACK 10 and notificationActionType -1; a
            // failure to build or send it is only logged.
            Intent intent = InMsgHelper.buildFeedbackIntent(inMsgBean);
            intent.setAction("com.tencent.android.xg.vip.action.FEEDBACK");
            intent.putExtra("TPUSH.FEEDBACK", 10);
            intent.putExtra("notificationActionType", -1);
            BroadcastAgent.sendBroadcast(context, intent);
        } catch (Throwable t) {
            InMsgLog.e("InMsgHelper", "sendFeedbackShowedBroadcast error: " + t.toString());
        }
    }
}
