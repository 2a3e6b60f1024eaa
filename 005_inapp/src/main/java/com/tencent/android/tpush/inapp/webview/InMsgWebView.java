/*
 * Shows one in-app message as a WebView laid over the current top activity's decor view, and
 * handles its click actions, sizing and animated removal. InitWebViewTask creates and configures
 * the WebView, then calls setClickActions, showView and loadInMsgUrl in that order; showView
 * attaches an invisible container sized from the configured width and height ratios.
 * WebViewHeightTask later makes the container visible and schedules AutoDismissTask. Every exit
 * path goes through swipeOutDismiss, which animates the container out, removes it once the exit
 * duration has passed, and hands teardown to destroyWebView on the handler. The volatile
 * showStatus and dismissStatus flags are shared by these tasks, and handler must be set before
 * showing, because showView is skipped and teardown does nothing while it is null.
 */
package com.tencent.android.tpush.inapp.webview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.android.tpush.common.AppInfos;
import com.tencent.android.tpush.inapp.InMsgManager;
import com.tencent.android.tpush.inapp.bean.ElementAction;
import com.tencent.android.tpush.inapp.bean.InMsgBean;
import com.tencent.android.tpush.inapp.display.ClickAction;
import com.tencent.android.tpush.inapp.event.InAppEventReporter;
import com.tencent.android.tpush.inapp.helper.ClickTask;
import com.tencent.android.tpush.inapp.helper.InMsgHelper;
import com.tencent.android.tpush.inapp.log.InMsgLog;
import com.tencent.android.tpush.inappmessage.SizeUtil;
import com.tencent.android.tpush.stat.lifecycle.MtaActivityLifeCycle;
import com.tencent.tpns.baseapi.base.logger.TBaseLogger;
import com.tencent.tpns.baseapi.base.util.TTask;

import java.util.HashMap;

import org.json.JSONObject;

public final class InMsgWebView {

    static final String TAG = "InMsgWebView";

    WebView                   webView;
    public            Context                   context;
    public            InMsgBean                 inMsgConfig;
    public            Handler                   handler;
    Activity                  activity;
    private ViewGroup contentContainer;
    LinearLayout              container;
    Point                     displaySize;
    /**
     * WebViewHeightTask sets this to 2 when it begins showing, and swipeOutDismiss sets it to 3 as
     * the exit starts; once it is 3, later swipeOutDismiss calls return at once, so the exit runs
     * only one time.
     */
    public volatile   int                       showStatus    = 0;    // 2:可显示 3:已消失
    /**
     * A click with index 0 sets this to 1; swipeOutDismiss reports a basic event only when the
     * value is 2.
     */
    public volatile   int                       dismissStatus = 0;    // 1:消失中
    /**
     * Filled by setClickActions and keyed by element id; when two element actions share an id, the
     * later one replaces the earlier.
     */
    public            HashMap<String, ClickAction> clickActions;

    /**
     * Cleared when the exit task removes the container from the decor view.
     */
    private boolean attached; // 当前window是否已被添加到背景面板中
    /**
     * Created lazily by WebViewHeightTask and posted on handler; swipeOutDismiss removes it from
     * handler so it cannot fire after a manual dismiss.
     */
    AutoDismissTask autoDismissTask;
    /**
     * Derived from marginY in showView: 0 top, 1 bottom, 2 centre. For template 1 it picks the
     * auto-dismiss exit direction and the allowed swipe directions.
     */
    int position = 0;
    /**
     * Copied from dispCtrl by WebViewHeightTask, and reset to 0 when dispCtrl is absent.
     */
    int animationType;
    /**
     * Clamped to 0..1 in showView; it is the share of free vertical space placed above the
     * message, and WebViewHeightTask reuses it.
     */
    double offsetRatio;
    int    templateType;

    /**
     * These are static, so every instance shares them; showView overwrites them with the status
     * bar and navigation bar heights when those are positive, and WebViewHeightTask reads the same
     * values.
     */
    static int paddingTop = 40, paddingBottom = 20;

    /**
     * Keeps only the application context; the activity used for launches and layout is set
     * separately by InitWebViewTask.
     */
    public InMsgWebView(Context context, InMsgBean inMsgConfig) {
        this.context = context.getApplicationContext();
        this.inMsgConfig = inMsgConfig;
    }

    /**
     * 应用内消息单独刷入数据
     *
     * @return 消息数据 json
     */
    public String buildInMsgData() {
        // Without config or display content this returns an empty string. Otherwise it enriches
        // the param JSON with nightMode, width and height in dp, a default title and a default
        // icon, and returns the raw param unchanged if any step throws.
        if (inMsgConfig == null || inMsgConfig.dispContent == null) {
            return "";
        }
        String msgData = inMsgConfig.dispContent.param;
        // A null or empty param is returned as is, so a null stays null.
        if (TextUtils.isEmpty(msgData)) {
            return msgData;
        }
        try {
            JSONObject data = new JSONObject(msgData);
            // Without a context, nightMode falls back to 0.
            data.put("nightMode", context != null ? InMsgHelper.isNightMode(context) : 0);
            // calcContainerSize returns 0x0 when there is no top activity or the decor view is not
            // yet laid out, so the page can receive a zero width and height.
            Point msgSize = calcContainerSize();
            data.put("width", msgSize.x);
            data.put("height", msgSize.y);

            // 标题, 应用名称
            JSONObject name = data.optJSONObject("name");
            // The app name is filled in only when a name object already exists with empty text; a
            // missing name object is not created.
            if (name != null && TextUtils.isEmpty(name.optString("text"))) {
                String appName = AppInfos.getApplicationName(context);
                if (!TextUtils.isEmpty(appName)) {
                    name.put("text", appName);
                    data.put("name", name);
                }
            }

            // 应用icon
            String smallIconBase64 = data.optString("smallIcon");
            if (TextUtils.isEmpty(smallIconBase64)) {
                String appIconBase64 = InMsgHelper.getAppIconBase64(context);
                if (!TextUtils.isEmpty(appIconBase64)) {
                    // The data-URL prefix lets the page use the value directly as an image source.
                    data.put("smallIcon", "data:image/png;base64," + appIconBase64);
                }
            }

            return data.toString();
        } catch (Throwable tr) {
            InMsgLog.e(TAG, "loadInMsgData error: " + tr.toString());
        }
        // Reached only after an exception, and hands back the unmodified param.
        return msgData;
    }

    /**
     * 设置 webView 节点点击动作
     */
    final boolean setClickActions() {
        // Builds one ClickAction per element action that has a non-empty id, capturing its id,
        // action type and target as final copies at build time. Returns true even when nothing was
        // added, and false on missing config or an exception.
        try {
            if (inMsgConfig == null || inMsgConfig.eleActions == null) {
                return false;
            }
            if (clickActions == null) {
                clickActions = new HashMap<String, ClickAction>();
            }
            for (final ElementAction ea : inMsgConfig.eleActions) {
                if (TextUtils.isEmpty(ea.eleId)) {
                    continue;
                }
                final String eleId = ea.eleId;
                final int actionType = ea.actionType;
                // This local is the target string from config and shadows the activity field; the
                // launching activity is reached as InMsgWebView.this.activity.
                final String activity = ea.activity;

                ClickAction ca = new ClickAction() {
                    @Override
                    public void onClick(int index) {
                        // 1、先发起点击动作
                        try {
                            // All launches go through the activity that InitWebViewTask stored. If
                            // a launch throws, the error is logged and the reporting half below
                            // still runs.
                            Intent intent = new Intent();
                            switch (actionType) {
                                case 2: // 打开网页
                                    intent.setAction(Intent.ACTION_VIEW);
                                    // Type 2 parses the target as a URI and opens it with
                                    // ACTION_VIEW in a new task.
                                    intent.setData(Uri.parse(activity));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    InMsgWebView.this.activity.startActivity(intent);
                                    break;
                                case 3: // 打开 intent uri
                                    // Type 3 parses the target as an intent URI, clears its
                                    // component and selector, adds BROWSABLE and masks off all URI
                                    // grant flags, so it resolves only by implicit VIEW matching
                                    // and carries no URI permission grants.
                                    intent = Intent.parseUri(activity,Intent.URI_INTENT_SCHEME);
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    intent.setComponent(null);
                                    intent.setSelector(null);
                                    intent.setFlags(intent.getFlags()
                                            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                                    InMsgWebView.this.activity.startActivity(intent);
                                    break;

                                case 1: // 打开指定 Activity
                                    // Type 1 treats the target as a class name inside the app's
                                    // own package.
                                    ComponentName cn = new ComponentName(context, activity);
                                    intent.setPackage(context.getPackageName());
                                    intent.setComponent(cn);
                                    InMsgWebView.this.activity.startActivity(intent);
                                    break;

                                case 4: // 打开应用通知设置, 失败时打开应用详情
                                    // Type 4 first opens notification settings with both the
                                    // platform extras and the app_package/app_uid extras; if
                                    // startActivity throws, it falls back to the app details
                                    // settings page.
                                    Activity current = InMsgWebView.this.activity;
                                    try {
                                        Intent settingsIntent = new Intent();
                                        settingsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                        settingsIntent.putExtra("android.provider.extra.APP_PACKAGE",
                                                current.getPackageName());
                                        settingsIntent.putExtra("android.intent.extra.CHANNEL_ID",
                                                current.getApplicationInfo().uid);
                                        settingsIntent.putExtra("app_package", current.getPackageName());
                                        settingsIntent.putExtra("app_uid", current.getApplicationInfo().uid);
                                        current.startActivity(settingsIntent);
                                    } catch (Throwable e) {
                                        Intent detailsIntent = new Intent();
                                        detailsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                        detailsIntent.setData(Uri.fromParts("package", current.getPackageName(),
                                                null));
                                        current.startActivity(detailsIntent);
                                    }
                                    break;
                                    
                                default:
                                    InMsgLog.i(TAG, "webView eleId " + eleId + " invalid clickActionType " + actionType);
                                    break;
                            }
                        } catch (Throwable t) {
                            InMsgLog.e(TAG, "webView eleId clicked startActivity error: " + t.toString());
                        }

                        // 2、再进行后续上报等工作
                        try {
                            // 自动消失移除
                            if (index == 0 && autoDismissTask != null) {
                                // A click with index 0 marks the message as dismissing and reposts
                                // the auto-dismiss task on the container to run after 200 ms,
                                // removing any copy still pending on the container first.
                                dismissStatus = 1;
                                container.removeCallbacks(autoDismissTask);
                                container.postDelayed(autoDismissTask, 200);
                            }

                            // 关闭上报，结束消息
                            if ("close".equals(eleId)) {
                                // The close element reports, marks the message canceled and sends
                                // feedback with true, then returns before the element report and
                                // the click task run.
                                InAppEventReporter.reportBasicEvent(context, inMsgConfig.pushMessage);
                                InMsgHelper.markCanceled(context, inMsgConfig.pushMessage.getMsgId());
                                InMsgHelper.sendFeedbackBroadcast(context, actionType, activity, true, inMsgConfig);
                                return;
                            }

                            // Any other element reports an element event, posts ClickTask on the
                            // manager's handler (skipped when that handler is null), and then
                            // sends feedback with false.
                            InAppEventReporter.reportElementEvent(context, inMsgConfig.pushMessage, eleId);
                            long msgId = inMsgConfig.pushMessage.getMsgId();
                            try {
                                Handler inMsgHandler = InMsgManager.getInMsgHandler();
                                if (inMsgHandler != null) {
                                    inMsgHandler.post(new ClickTask(context, msgId));
                                }
                            } catch (Throwable t) {
                                InMsgLog.e("InMsgHelper", "updateInMsgDBToClick error: " + t.toString());
                            }
                            InMsgHelper.sendFeedbackBroadcast(context, actionType, activity, false, inMsgConfig);
                        } catch (Throwable t) {
                            InMsgLog.e(TAG, "webView eleId clicked report error: " + t.toString());
                        }
                    }
                };
                InMsgLog.i(TAG, "webView add clickAction eleId: " + eleId + ", target: " + activity + ", actionType: " + actionType);
                clickActions.put(eleId, ca);
            }
            return true;
        } catch (Throwable tr) {
            InMsgLog.e(TAG, "webView setOnClickActions error: " + tr.toString());
        }
        return false;
    }

    /**
     * 加载应用内消息 url 配置
     */
    final boolean loadInMsgUrl() {
        // Returns false on missing config, an empty h5Url or an exception. True means only that
        // loadUrl was issued; load failures arrive later through InMsgWebViewClient.
        if (inMsgConfig == null || inMsgConfig.dispContent == null) {
            return false;
        }

        try {
            String url = inMsgConfig.dispContent.h5Url;
            if (TextUtils.isEmpty(url)) {
                InMsgLog.e(TAG, "load InMsg error: empty InMsg content url");
                return false;
            }
            webView.loadUrl(url);
            return true;
        } catch (Throwable tr) {
            InMsgLog.e(TAG, "webView loadInMsgUrl error: " + tr.toString());
        }
        return false;
    }

    /**
     * 外部通知销毁
     */
    public final void dismiss() {
        // Posts a fade-only exit, direction 0, onto handler; this does nothing once destroyWebView
        // has cleared handler.
        if (handler != null) {
            handler.post(new TTask() {
                @Override
                public void TRun() {
                    swipeOutDismiss(0);
                }
            });
        }
    }

    /**
     * 根据 direction 向指定方向滑出屏幕后销毁
     *
     * @param direction - 滑出方向: 1 左、2 上、3 右、4 下, 其他值不平移
     */
    public final void swipeOutDismiss(final int direction) {
        // When handler is null, destroyWebView does nothing, so this branch frees the WebView only
        // when the view containers alone are missing.
        if (container == null || contentContainer == null || handler == null) {
            InMsgLog.e(TAG, "swipeOutDismiss mContainer null or activityContentViewGroup null");
            if (webView != null) {
                destroyWebView();
            }
            return;
        }
        if (showStatus == 3) {
            return;
        }
        InMsgLog.i(TAG, "swipeOutDismiss dismissStatus = " + dismissStatus);
        if (dismissStatus == 2) {
            InAppEventReporter.reportBasicEvent(context, inMsgConfig.pushMessage);
        }
        try {
            if (autoDismissTask != null) {
                // Cancels a pending auto-dismiss so it cannot start a second exit after this one.
                handler.removeCallbacks(autoDismissTask);
            }

            // The exit lasts 0.5 s unless dispCtrl gives a positive exitDuration; for example 0.8
            // gives an 800 ms animation and removal posted after 800 ms.
            double            exitSeconds    = 0.5;
            TranslateAnimation tanimate;
            if (inMsgConfig.dispCtrl != null) {
                double value = inMsgConfig.dispCtrl.exitDuration;
                if (value > 0) {
                    exitSeconds = value;
                }
            }
            AnimationSet aset = new AnimationSet(false);

            // 透明度动画
            AlphaAnimation aanimate = new AlphaAnimation(1.0f, 0.0f);
            aset.addAnimation(aanimate);

            // Direction 2 moves up by one parent height, 4 moves down, 1 moves left by one parent
            // width and 3 moves right; any other value only fades in place.
            switch (direction) {
                case 2:
                    tanimate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_PARENT, -1);
                    break;

                case 4:
                    tanimate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1);
                    break;

                case 1:
                    tanimate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_PARENT, -1,
                            TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                    break;

                case 3:
                    tanimate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_PARENT, 1,
                            TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                    break;

                default:
                    tanimate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0,
                            TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
                    break;
            }
            aset.addAnimation(tanimate);
            aset.setDuration((long) (exitSeconds * 1000));
            // Set before the animation starts, so any call arriving during the exit returns early.
            showStatus = 3;
            container.startAnimation(aset);
            // Removal is delayed by the same duration so the container stays until the animation
            // ends. The null check covers destroyWebView having already cleared the containers.
            contentContainer.postDelayed(new TTask() {

                @Override
                public void TRun() {
                    if (contentContainer == null || container == null) {
                        return;
                    }
                    InMsgLog.i(TAG, "removeViews: " + inMsgConfig.pushMessage.getMsgId());
                    try {
                        container.removeAllViews();
                        contentContainer.removeView(container);
                        attached = false;
                        destroyWebView();
                    } catch (Throwable t) {
                        InMsgLog.e(TAG, "webView dismiss error: " + t.toString());
                    }
                }
            }, (long) (1000 * exitSeconds));
        } catch (Throwable tr) {
            InMsgLog.e(TAG, "swipeOutDismiss error: " + tr.toString());
        }
    }

    /**
     * 在线程中销毁 webView
     */
    private void destroyWebView() {
        // The teardown is posted on handler, and handler is cleared straight after posting. This
        // turns later dismiss and destroy calls into no-ops, and WebViewHeightTask then skips
        // scheduling the auto-dismiss.
        if (handler != null) {
            handler.post(new TTask() {
                @Override
                public void TRun() {
                    // Nulling the containers inside the posted task makes any pending removal task
                    // return early.
                    container = null;
                    contentContainer = null;
                    InMsgLog.i(TAG, "webView destroyed msgId: " + inMsgConfig.pushMessage.getMsgId());
                    if (webView != null) {
                        webView.stopLoading();
                        webView.clearHistory();
                        webView.clearCache(true);
                        webView.loadUrl("about:blank");
                        webView.freeMemory();
                        webView.destroy();
                        webView = null;
                    }
                }
            });
            handler = null;
        }
    }

    /**
     * 上报状态
     *
     * @param status 状态码
     */
    public final void reportStatus(int status) {
        // Skipped silently when context or config is missing.
        if (context != null && inMsgConfig != null) {
            InAppEventReporter.reportEventWithAction(context, inMsgConfig.pushMessage, status);
        }
    }

    /**
     * Template 1 exits by position (top moves up, bottom moves down, centre fades). Other
     * templates exit by animationType (1 moves up, 2 moves down, anything else fades).
     */
    final class AutoDismissTask extends TTask {
        @Override
        public void TRun() {
            if (templateType == 1) {
                switch (position) {
                    case 0:
                        swipeOutDismiss(2);
                        break;

                    case 1:
                        swipeOutDismiss(4);
                        break;

                    default:
                        swipeOutDismiss(0);
                        break;
                }

                return;
            }
            switch (animationType) {
                case 1:
                    swipeOutDismiss(2);
                    break;

                case 2:
                    swipeOutDismiss(4);
                    break;

                default:
                    swipeOutDismiss(0);
                    break;
            }
        }
    }

    /**
     * 计算消息尺寸
     *
     * @return point 消息尺寸
     */
    private Point calcContainerSize() {
        // Returns the size in dp. Example: a 1080x2340 px decor view with width 0.8 and height 1.5
        // gives maxSize 1080, msgWidth 864 and msgHeight 1296, and SizeUtil then converts both to
        // dp.
        Point msgSize = new Point(0, 0);
        Activity currentActivity = MtaActivityLifeCycle.getCurrentTopActivity();
        if (currentActivity == null || context == null) {
            return msgSize;
        }

        FrameLayout            contentViewGroup = (FrameLayout) currentActivity.getWindow().getDecorView();
        if (contentViewGroup.getWidth() <= 0 || contentViewGroup.getHeight() <= 0) {
            return msgSize;
        }
        Point displaySize = new Point(contentViewGroup.getWidth(), contentViewGroup.getHeight());
        int   maxSize     = Math.min(displaySize.x, displaySize.y);

        // 按照显示区域的短边比进行计算消息尺寸
        double width  = inMsgConfig.dispContent.width;
        double height = inMsgConfig.dispContent.height;
        // A width outside (0, 1] leaves the size at 0x0, and a non-positive height ratio leaves
        // only the height at 0.
        if (width > 0 && width <= 1) {
            int msgWidth = (int) (maxSize * width);
            int msgHeight = 0;
            if (height > 0) {
                msgHeight = (int) (msgWidth * height);
            }
            msgSize.x = SizeUtil.pxToDp(context, msgWidth);
            msgSize.y = SizeUtil.pxToDp(context, msgHeight);

            return msgSize;
        } else {
            InMsgLog.i(TAG, "invalid inMsg width: " + width);
            return msgSize;
        }
    }

    /*
        在activity中初始化应用内消息容器大小
        */
    final boolean showView() {
        // Attaches an invisible, full-screen container holding the WebView, sized and positioned
        // from config, to the activity's decor view. Returns false without attaching when the
        // size, width, height or template is invalid, or on an exception. It needs activity and
        // webView already set.
        try {
            // The container is created before the config check, so it can exist even when false is
            // returned.
            if (container == null) {
                container = new LinearLayout(context);
            }
            if (inMsgConfig == null || inMsgConfig.dispContent == null) {
                return false;
            }

            FrameLayout            contentViewGroup = (FrameLayout) activity.getWindow().getDecorView();
            int statusBarHeight = SizeUtil.getStatusBarHeight(context);
            if (statusBarHeight > 0) {
                paddingTop = statusBarHeight;
            }

            Rect rect = new Rect();
            contentViewGroup.getWindowVisibleDisplayFrame(rect);
            // The navigation bar height is taken as the decor view height minus the bottom of the
            // visible display frame.
            int navigationHeight = contentViewGroup.getHeight() - rect.bottom;
            if (navigationHeight > 0) {
                paddingBottom = navigationHeight;
            }
            InMsgLog.i(TAG, "padding top: " + paddingTop + ", bottom: " + paddingBottom);

            contentContainer = contentViewGroup;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(params);
            container.setGravity(Gravity.TOP);
            container.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            wp.gravity = Gravity.CENTER;

            // The decor view has zero size before its first layout, which returns false here.
            if (contentContainer.getWidth() <= 0 || contentContainer.getHeight() <= 0) {
                InMsgLog.e(TAG, "activityContentViewGroup invalid getWidth or getHeight");
                return false;
            }
            displaySize = new Point(contentContainer.getWidth(), contentContainer.getHeight());
            InMsgLog.i(TAG, "displaySize x: " + displaySize.x + ", y: " + displaySize.y);
            int maxSize = Math.min(displaySize.x, displaySize.y);
            double      heightRatio;

            // 按照显示区域的短边比进行计算消息尺寸
            double width = inMsgConfig.dispContent.width;
            // Example: on a 1080x2340 display with width 0.8, wp.width is 864; height 1.5 gives
            // 1296, which fits under a max of 2130 when the paddings are 80 and 130.
            if (width > 0.0 && width <= 1.0) {
                wp.width = (int) (maxSize * width);
            } else {
                InMsgLog.i(TAG, "invalid inMsg width: " + width);
                return false;
            }

            heightRatio = inMsgConfig.dispContent.height;
            if (heightRatio > 0) {
                // 按宽度比例计算消息高度
                wp.height = (int) (wp.width * heightRatio);
            } else {
                InMsgLog.i(TAG, "invalid inMsg height: " + heightRatio);
                return false;
            }

            // 高度最大值计算
            int max = displaySize.y - paddingBottom - paddingTop;
            double widthZoom = 1.0;
            // The height is capped at the space between the paddings, and the width shrinks by the
            // same factor to keep the aspect ratio. With height 3, 2592 exceeds 2130, the zoom is
            // about 0.822, and the result is 710x2130.
            if (wp.height > max) {
                widthZoom = (max * 1.0) / wp.height;
                wp.height = max;
                wp.width = (int) (wp.width * widthZoom);
            }
            InMsgLog.i(TAG, "inMsg width: " + wp.width + ", height: " + wp.height);

            webView.setLayoutParams(wp);
            webView.setBackgroundColor(0x00FFFFFF);

            templateType = inMsgConfig.dispContent.templateType;
            // Only a positive templateType is accepted, and template 1 later selects its own
            // entry, exit and swipe rules.
            if (templateType > 0) {
                offsetRatio = inMsgConfig.dispContent.marginY;
                // 位置: 0 顶部 1 底部 2 居中
                if (offsetRatio < 0.5) {
                    if (offsetRatio < 0) {
                        offsetRatio = 0;
                    }
                    position = 0;
                } else if (offsetRatio > 0.5) {
                    if (offsetRatio > 1) {
                        offsetRatio = 1.0;
                    }
                    position = 1;
                } else {
                    position = 2;
                }

                // Example: (2340 - 130 - 80 - 1296) * 0.5 + 80 = 497 px from the top.
                double offsetY = (displaySize.y - paddingBottom - paddingTop - wp.height) * offsetRatio + paddingTop;
                InMsgLog.i(TAG, "inMsg offsetY: " + offsetY);
                webView.setY((float) offsetY);
            } else {
                InMsgLog.e(TAG, "invalid templateType: " + templateType);
                return false;
            }


            // These pass-through listeners let touches reach the activity until WebViewHeightTask
            // installs the swipe listener and, optionally, the mask.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            // The container is attached hidden and then receives the WebView; WebViewHeightTask
            // makes it visible.
            container.setVisibility(View.INVISIBLE);
            contentContainer.addView(container);
            container.addView(webView);
            return true;
        } catch (Throwable tr) {
            TBaseLogger.e("InMsg-TPush - " + TAG, "inMsg show error: " + tr.toString());
        }

        return false;
    }
}
