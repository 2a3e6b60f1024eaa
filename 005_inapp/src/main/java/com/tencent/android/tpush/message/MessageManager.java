/*
 * Keeps per-message display states and per-access-id notified keys in one private
 * SharedPreferences file, under keys built as "state,<msgId>" and "notified,<accessId>". Every
 * write uses commit, so it has finished on the calling thread before the method returns. Each
 * update method overwrites the single stored state, so only the latest state of a message is kept.
 */
package com.tencent.android.tpush.message;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the state of each cached message (showed, clicked, canceled, failed verification) and,
 * per access id, the list of notified message keys.
 */
public class MessageManager {
    public static final int STATE_SHOWED = 1;
    public static final int STATE_CLICKED = 2;
    public static final int STATE_CANCELED = 3;
    public static final int STATE_VERIFY_ERR = 4;

    private static final String PREFS = "tpush.message.cache";
    /**
     * The one shared instance. It holds no fields, so all state lives in the preferences.
     */
    private static final MessageManager instance = new MessageManager();

    public static MessageManager getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void setState(Context context, long msgId, int state) {
        prefs(context).edit().putInt("state," + msgId, state).commit();
    }

    public int getCachedMsgState(Context context, long msgId) {
        // 0 means no state was ever stored, because the state constants start at 1.
        return prefs(context).getInt("state," + msgId, 0);
    }

    public void updateCachedMsgIntentToShowed(Context context, long msgId) {
        setState(context, msgId, STATE_SHOWED);
    }

    public void updateCachedMsgIntentToClick(Context context, long msgId) {
        setState(context, msgId, STATE_CLICKED);
    }

    public void updateCachedMsgIntentToCancel(Context context, long msgId) {
        setState(context, msgId, STATE_CANCELED);
    }

    public void updateCachedMsgIntentToVerifyErr(Context context, long msgId) {
        setState(context, msgId, STATE_VERIFY_ERR);
    }

    public static String getNotifiedMsgIds(Context context, long accessId) {
        return prefs(context).getString("notified," + accessId, "");
    }

    /**
     * Adds the key to the current list unless it is there already; true when the list is saved.
     */
    public static boolean setNotifiedMsgIds(Context context, long accessId, String key, String current) {
        // A null current is treated as empty. The value written is built from the list that was
        // passed in, not from a fresh read, so the caller must pass what getNotifiedMsgIds
        // returned.
        String ids = current == null ? "" : current;
        // contains is a plain substring test, so a key that appears inside a longer stored key
        // counts as present: with current "12,34," the key "2," is not appended.
        if (!ids.contains(key)) {
            ids = ids + key;
        }
        // The list is saved even when the key was already present, so true does not mean that the
        // key was new.
        return prefs(context).edit().putString("notified," + accessId, ids).commit();
    }
}
