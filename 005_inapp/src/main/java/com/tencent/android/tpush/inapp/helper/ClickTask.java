/*
 * Background task that, when run, asks the MessageManager singleton to mark the cached message
 * with msgId as clicked; context and msgId are fixed at construction.
 */
package com.tencent.android.tpush.inapp.helper;

import android.content.Context;

import com.tencent.android.tpush.message.MessageManager;
import com.tencent.tpns.baseapi.base.util.TTask;

/**
 * 消息更新为“已点击”
 *
 */
public final class ClickTask extends TTask {

    final Context context;
    final long msgId;

    public ClickTask(Context context, long msgId) {
        this.context = context;
        this.msgId = msgId;
    }

    @Override
    public final void TRun() {
        MessageManager.getInstance().updateCachedMsgIntentToClick(context, msgId);
    }
}
