/*
 * Stores IM messages in one SQLite table, with static access through a lazily created helper bound
 * to the application context. insertOrUpdateData turns a message into a row, picks a match rule
 * from its ids, and updates that row or else inserts it. Reads rebuild messages with readMessage,
 * which picks the image or voice subtype from contentType. Each public method catches and logs its
 * exceptions and returns an empty message, empty list or zero instead.
 */
package com.tencent.android.talk.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.android.talk.IMMessage;
import com.tencent.android.talk.ImageMessage;
import com.tencent.android.talk.VoiceMessage;
import com.tencent.android.talk.logging.TLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息的本地数据库
 */
public class MessageDBHelper extends SQLiteOpenHelper {
	private static final String TAG = "MessageDBHelper";
	private static final String DB_NAME = "imcloud_message.db";
	private static final String TABLE = "im_message";
	private static MessageDBHelper instance = null;

	protected MessageDBHelper(Context context) {
		// Schema version 1; onCreate builds the table when the database file is new.
		super(context, DB_NAME, null, 1);
	}

	/**
	 * The same helper is reused for every call; after the first open, getWritableDatabase returns
	 * its cached database.
	 */
	private static synchronized SQLiteDatabase getDb(Context context) {
		if (instance == null) {
			instance = new MessageDBHelper(context.getApplicationContext());
		}
		return instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Image columns (smallUrl to compressPercent) and voice columns (remoteVoicePath to
		// localVoicePath) stay null for rows of other types. _id follows insertion order and
		// breaks utime ties in fetchAllData.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, seqId INTEGER, msgId INTEGER,"
				+ " fromUser TEXT, toUser TEXT, content TEXT, utime INTEGER, localTime INTEGER, sentFlag INTEGER,"
				+ " type INTEGER, msgType INTEGER, contentType INTEGER, smallUrl TEXT, rawUrl TEXT, bigUrl TEXT,"
				+ " localUrl TEXT, compressPercent INTEGER, remoteVoicePath TEXT, voiceTime INTEGER, localVoicePath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 服务器时间最大的一条消息，没有消息时返回空消息
	 */
	public static IMMessage getMaxServerTime(Context context) {
		Cursor c = null;
		try {
			// Sorting by utime descending with limit 1 gives the single row with the highest
			// server time.
			c = getDb(context).query(TABLE, null, null, null, null, null, "utime DESC", "1");
			if (c.moveToFirst()) {
				return readMessage(c);
			}
		} catch (Exception e) {
			TLogger.e_im(TAG, "getMaxServerTime", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return new IMMessage();
	}

	/**
	 * 存入消息：seqId有效时按seqId更新，msgId有效时按msgId和收发双方更新，否则按时间和收发双方更新，都没有则插入
	 */
	public static synchronized void insertOrUpdateData(Context context, IMMessage msg) {
		// The class lock covers the update-then-insert pair, so two concurrent saves of the same
		// new message in this process cannot both insert.
		try {
			ContentValues values = new ContentValues();
			values.put("seqId", msg.seqId);
			values.put("msgId", msg.msgId);
			values.put("fromUser", msg.fromUser);
			values.put("toUser", msg.toUser);
			values.put("content", msg.content);
			values.put("utime", msg.utime);
			// Set to now on updates as well as inserts, so it records the latest write.
			values.put("localTime", System.currentTimeMillis());
			values.put("sentFlag", msg.sentFlag);
			values.put("type", msg.type);
			values.put("msgType", msg.msgType);
			values.put("contentType", msg.contentType);
			// Only the subtype's own columns are put, so updating a row from a plain IMMessage
			// leaves its stored image or voice columns as they were.
			if (msg instanceof ImageMessage) {
				ImageMessage image = (ImageMessage) msg;
				values.put("smallUrl", image.smallImageUrl);
				values.put("rawUrl", image.rawImageUrl);
				values.put("bigUrl", image.bigImageUrl);
				values.put("localUrl", image.localImageUrl);
				values.put("compressPercent", image.compressPercent);
			} else if (msg instanceof VoiceMessage) {
				VoiceMessage voice = (VoiceMessage) msg;
				values.put("remoteVoicePath", voice.remoteVoicePath);
				values.put("voiceTime", voice.voiceTime);
				values.put("localVoicePath", voice.localVoicePath);
			}
			String where;
			String[] args;
			// Example: seqId 12 matches any row with seqId 12. seqId 0 with msgId 7 matches msgId
			// 7 between the same two users with the same msgType. With both ids 0, the match falls
			// back to utime, the users and msgType, among rows without a msgId.
			if (msg.seqId > 0) {
				where = "seqId = ?";
				args = new String[] { String.valueOf(msg.seqId) };
			} else if (msg.msgId > 0) {
				where = "msgId = ? AND fromUser = ? AND toUser = ? AND msgType = ?";
				args = new String[] { String.valueOf(msg.msgId), String.valueOf(msg.fromUser), String.valueOf(msg.toUser),
						String.valueOf(msg.msgType) };
			} else {
				where = "msgId <= 0 AND utime = ? AND fromUser = ? AND toUser = ? AND msgType = ?";
				args = new String[] { String.valueOf(msg.utime), String.valueOf(msg.fromUser), String.valueOf(msg.toUser),
						String.valueOf(msg.msgType) };
			}
			SQLiteDatabase db = getDb(context);
			// update returns the number of changed rows, and 0 means no row matched, so the values
			// are inserted. If several rows match, all of them are updated.
			if (db.update(TABLE, values, where, args) == 0) {
				db.insert(TABLE, null, values);
			}
		} catch (Exception e) {
			TLogger.e_im(TAG, "insertOrUpdateData", e);
		}
	}

	public static synchronized void deleteMsgBySeqId(Context context, long seqId) {
		try {
			// Deletes every row with that seqId; a seqId not in the table changes nothing.
			getDb(context).delete(TABLE, "seqId = ?", new String[] { String.valueOf(seqId) });
		} catch (Exception e) {
			TLogger.e_im(TAG, "deleteMsgBySeqId", e);
		}
	}

	private static String peerWhere(int msgType) {
		// msgType 0 matches both directions of a conversation with peer. Any other msgType matches
		// only rows whose toUser is peer.
		return msgType == 0 ? "msgType = ? AND (fromUser = ? OR toUser = ?)" : "msgType = ? AND toUser = ?";
	}

	private static String[] peerArgs(String peer, int msgType) {
		// The arguments line up with peerWhere's placeholders: three for type 0 with peer twice,
		// two for any other type.
		return msgType == 0 ? new String[] { "0", peer, peer } : new String[] { String.valueOf(msgType), peer };
	}

	/**
	 * 与某用户(msgType 0)或某群组(msgType 1)的消息，按时间顺序从position起取number条
	 */
	public static List<IMMessage> fetchAllData(Context context, String peer, int msgType, int position, int number) {
		List<IMMessage> list = new ArrayList<IMMessage>();
		Cursor c = null;
		try {
			c = getDb(context).query(TABLE, null, peerWhere(msgType), peerArgs(peer, msgType), null, null,
					"utime ASC, _id ASC", position + "," + number);
			while (c.moveToNext()) {
				list.add(readMessage(c));
			}
		} catch (Exception e) {
			TLogger.e_im(TAG, "fetchAllData", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	public static int getCountOfUser(Context context, String peer, int msgType) {
		Cursor c = null;
		try {
			c = getDb(context).query(TABLE, new String[] { "COUNT(*)" }, peerWhere(msgType), peerArgs(peer, msgType),
					null, null, null);
			// COUNT(*) always yields one row, so the 0 result is reached only through the catch.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} catch (Exception e) {
			TLogger.e_im(TAG, "getCountOfUser", e);
			return 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Reads columns by name, so the cursor must include all columns; the callers pass null as the
	 * column list for this reason.
	 */
	private static IMMessage readMessage(Cursor c) {
		IMMessage msg = new IMMessage(c.getInt(c.getColumnIndex("sentFlag")), c.getLong(c.getColumnIndex("seqId")),
				c.getLong(c.getColumnIndex("msgId")), c.getString(c.getColumnIndex("fromUser")),
				c.getString(c.getColumnIndex("toUser")), c.getString(c.getColumnIndex("content")),
				c.getLong(c.getColumnIndex("utime")), c.getInt(c.getColumnIndex("type")),
				c.getInt(c.getColumnIndex("msgType")), c.getInt(c.getColumnIndex("contentType")));
		msg.localTime = c.getLong(c.getColumnIndex("localTime"));
		// The base message is built first and then passed to the subtype constructor together with
		// that type's own columns.
		if (msg.contentType == IMMessage.MESSAGE_CONTENT_IMAGE) {
			return new ImageMessage(msg, c.getString(c.getColumnIndex("smallUrl")), c.getString(c.getColumnIndex("rawUrl")),
					c.getString(c.getColumnIndex("bigUrl")), c.getString(c.getColumnIndex("localUrl")),
					c.getInt(c.getColumnIndex("compressPercent")));
		} else if (msg.contentType == IMMessage.MESSAGE_CONTENT_VOICE) {
			return new VoiceMessage(msg, c.getString(c.getColumnIndex("remoteVoicePath")),
					c.getString(c.getColumnIndex("localVoicePath")), c.getInt(c.getColumnIndex("voiceTime")));
		}
		return msg;
	}
}
