/*
 * Adapts InMsg so that a subclass only implements onLoadFailed, and every onLoadError call is
 * forwarded to it unchanged.
 */
package com.tencent.android.tpush.inapp.display;

/**
 * InMsgLoadTask's name for the load-failure callback: onLoadFailed answers InMsg.onLoadError.
 */
public abstract class InMsgInitCallback implements InMsg {

    public abstract void onLoadFailed();

    @Override
    public void onLoadError() {
        onLoadFailed();
    }
}
