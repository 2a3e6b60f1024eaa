/*
 * Callback that the display calls once an in-app message fails to load.
 */
package com.tencent.android.tpush.inapp.display;

/**
 * 应用内消息加载失败的回调
 */
public interface InMsg {

    void onLoadError();
}
