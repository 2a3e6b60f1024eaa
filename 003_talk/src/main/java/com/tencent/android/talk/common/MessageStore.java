/*
 * Static aliases over MessageDBHelper. save and saveMessage both run insertOrUpdateData, delete
 * and deleteMessage both delete by seqId, and getLatestTimeInfo returns the row with the highest
 * utime.
 */
package com.tencent.android.talk.common;

import android.content.Context;

import com.tencent.android.talk.IMMessage;

/**
 * 003's name for MessageDBHelper: the same message database.
 */
public class MessageStore extends MessageDBHelper {

	/**
	 * Private, so the class is used only through its static methods; the database is opened
	 * through MessageDBHelper's own singleton.
	 */
	private MessageStore(Context context) {
		super(context);
	}

	public static void save(Context context, IMMessage msg) {
		insertOrUpdateData(context, msg);
	}

	public static void saveMessage(Context context, IMMessage msg) {
		insertOrUpdateData(context, msg);
	}

	public static void delete(Context context, long seqId) {
		deleteMsgBySeqId(context, seqId);
	}

	public static void deleteMessage(Context context, long seqId) {
		deleteMsgBySeqId(context, seqId);
	}

	public static IMMessage getLatestTimeInfo(Context context) {
		// Returns an empty IMMessage, never null, when the table is empty or the query fails.
		return getMaxServerTime(context);
	}
}
