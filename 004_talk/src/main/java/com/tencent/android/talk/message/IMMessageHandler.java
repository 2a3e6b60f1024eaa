/*
 * Receives pushed IM message batches, drops messages already seen for each conversation, and
 * rebroadcasts each new message as an intent limited to this app's package. handlerPushMessage
 * hands the push intent to a shared worker thread. There PushMessageRunnable checks the app id and
 * the logged-in user, parses the JSON "message" array, acks the server, broadcasts, and then
 * records the new highest id. Highest ids live in two static maps, one for single chat and one for
 * group chat. Each map is loaded lazily from an encrypted stored JSON string on first read and is
 * written back in full after every update.
 */
package com.tencent.android.talk.message;

import android.content.Context;
import android.content.Intent;

import com.tencent.android.talk.IMCloudCallback;
import com.tencent.android.talk.IMCloudConfig;
import com.tencent.android.talk.IMCloudManager;
import com.tencent.android.talk.IMMessage;
import com.tencent.android.talk.common.CommonWorkingThread;
import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.talk.service.PushServiceManager;
import com.tencent.android.talk.service.util.StringUtil;
import com.tencent.android.talk.service.util.Util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMMessageHandler {
	private static final String TAG = "IMMessageHandler";
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a handler that is only
	 * partly built.
	 */
	private volatile static IMMessageHandler instance = null;
	public static final String IM_MSG_CONTENT = "content";
	public static final String IM_TIME = "utime";
	public static final String IM_MSG_ID = "msgid";
	
	/**
	 * Maps the to-user of single-chat messages to the highest message id received; a missing key
	 * is reported as -1, meaning nothing received yet.
	 */
	public static ConcurrentHashMap<String, Long> maxIdMap = new ConcurrentHashMap<String, Long>();
	/**
	 * Same as maxIdMap for group messages, keyed by the to_user value that came with the group
	 * push.
	 */
	public static ConcurrentHashMap<String, Long> maxGroupIdMap = new ConcurrentHashMap<String, Long>();
	
	private Context context = null;
	
	/**
	 * Only the first call uses ctx, which must be non-null then; its application context is kept
	 * and also passed to PushServiceManager, and later calls ignore their argument.
	 */
	public static IMMessageHandler getInstance(Context ctx) {
		if (instance == null) {
			synchronized (IMMessageHandler.class) {
				if (instance == null) {
					// Published only once its context is set.
					IMMessageHandler handler = new IMMessageHandler();
					handler.context = ctx.getApplicationContext();
					PushServiceManager.setContext(handler.context);
					instance = handler;
				}
			}
		}
		return instance;
	}
	
	/**
	 * 该用户所有接收到大的消息id
	 */
	public long getReceivedMaxMsgId(Context context, String toUser) {
		// An empty user answers -1 without loading or touching the map.
		if (StringUtil.isEmpty(toUser)) {
			return -1;
		}
		
		// Loads persisted ids only while the map is still empty, so this is cheap after the first
		// call.
		initMaxIdMap(context);
		
		Long ret = maxIdMap.get(toUser);
		if (ret == null) ret = Long.valueOf(-1);
		return ret;
	}
	
	/**
	 * 该群接收到的大消息id
	 */
	public long getReceivedMaxGroupMsgId(Context context, String toUser) {
		if (StringUtil.isEmpty(toUser)) {
			return -1;
		}
		
		initMaxGroupIdMap(context);
		
		Long ret = maxGroupIdMap.get(toUser);
		if (ret == null) ret = Long.valueOf(-1);
		return ret;
	}
	
	/**
	 * Reads the string stored under package name + "IM_GROUP_MAX_ID", decrypts it with deTeaString
	 * and copies every key/id pair into the map. It runs only while the map is empty, so after one
	 * load or any set the stored value is never read again. Errors are logged and can leave the
	 * map partly filled.
	 */
	public static void initMaxGroupIdMap(Context context) {
		try {
			if (maxGroupIdMap == null || !maxGroupIdMap.isEmpty()) {
				return;
			}
			String receivedMaxMsgIdJson = Util.getString(context, context.getPackageName()+"IM_GROUP_MAX_ID");
			if (!StringUtil.isEmpty(receivedMaxMsgIdJson)) {
				receivedMaxMsgIdJson = com.tencent.android.talk.common.Util.deTeaString(context, receivedMaxMsgIdJson);
			} else {
				TLogger.d_im(TAG, "no history IM_GROUP_MAX_ID id");
				return;
			}
			if (StringUtil.isEmpty(receivedMaxMsgIdJson)) return;
			TLogger.d_im(TAG, "receivedMaxGroupMsgIdJson = " + receivedMaxMsgIdJson);
			
			JSONObject json = new JSONObject(receivedMaxMsgIdJson);
			Iterator<String> iter = json.keys();
			String key;
			while (iter.hasNext()) {
				key = iter.next();
				// Values that are not numbers become -1, the same as "nothing received".
				maxGroupIdMap.put(key, json.optLong(key, -1));
			}
		} catch (Exception e) {
			TLogger.e_im(TAG, "initGroupMaxIdMap", e);
		}
	}
	
	/**
	 * Single-chat twin of initMaxGroupIdMap, reading package name + "IM_MAX_ID".
	 */
	public static void initMaxIdMap(Context context) {
		try {
			if (maxIdMap == null || !maxIdMap.isEmpty()) {
				return;
			}
			String receivedMaxMsgIdJson = Util.getString(context, context.getPackageName()+"IM_MAX_ID");
			if (!StringUtil.isEmpty(receivedMaxMsgIdJson)) {
				receivedMaxMsgIdJson = com.tencent.android.talk.common.Util.deTeaString(context, receivedMaxMsgIdJson);
			} else {
				TLogger.d_im(TAG, "no history max msg id");
				return;
			}
			if (StringUtil.isEmpty(receivedMaxMsgIdJson)) return;
			TLogger.d_im(TAG, "receivedMaxMsgIdJson = " + receivedMaxMsgIdJson);
			
			JSONObject json = new JSONObject(receivedMaxMsgIdJson);
			Iterator<String> iter = json.keys();
			String key;
			while (iter.hasNext()) {
				key = iter.next();
				maxIdMap.put(key, json.optLong(key, -1));
			}
		} catch (Exception e) {
			TLogger.e_im(TAG, "initMaxIdMap", e);
		}
	}
	
	/**
	 * Serializes the whole map to JSON, encrypts it with getTeaString and overwrites the stored
	 * string; an empty map writes nothing, so the old stored value stays.
	 */
	public static void updateMaxIdMap(Context context) {
		try {
			if (maxIdMap == null || !maxIdMap.isEmpty()) {
				JSONObject json = new JSONObject();
				for (Map.Entry<String, Long> e : maxIdMap.entrySet()) {
					json.put(e.getKey(), e.getValue());
				}
				Util.putString(context, context.getPackageName()+"IM_MAX_ID", com.tencent.android.talk.common.Util.getTeaString(context, json.toString()));
			}
		} catch (Exception e) {
			TLogger.e_im(TAG, "initMaxIdMap", e);
		}
	}
	public static void updateMaxGroupIdMap(Context context) {
		try {
			if (maxGroupIdMap == null || !maxGroupIdMap.isEmpty()) {
				JSONObject json = new JSONObject();
				for (Map.Entry<String, Long> e : maxGroupIdMap.entrySet()) {
					json.put(e.getKey(), e.getValue());
				}
				Util.putString(context, context.getPackageName()+"IM_GROUP_MAX_ID", com.tencent.android.talk.common.Util.getTeaString(context, json.toString()));
			}
		} catch (Exception e) {
			TLogger.e_im(TAG, "initGroupMaxIdMap", e);
		}
	}
	
	/**
	 * Overwrites the id even if it is smaller than the saved one; run only calls this after
	 * checking that the new batch maximum is larger.
	 */
	public void setReceivedMaxMsgId(Context context, String toUser, long msgId) {
		maxIdMap.put(toUser, msgId);
		updateMaxIdMap(context);
	}
	
	public void setReceivedMaxGroupMsgId(Context context, String toUser, long msgId) {
		maxGroupIdMap.put(toUser, msgId);
		updateMaxGroupIdMap(context);
	}
	
	// msgType 0: single chat, 1: group chat
	public long getMaxId(Context context, String toUser, int msgType) {
		if (msgType == IMMessage.MESSAGE_TYPE_NORMAL) {
			return getReceivedMaxMsgId(context, toUser);
		} else if (msgType == IMMessage.MESSAGE_TYPE_GROUP) {
			return getReceivedMaxGroupMsgId(context, toUser);
		} else {
			TLogger.e_im(TAG, "getMaxId UNKNOWN msgtype = " + msgType);
		}
		return -1;
	}
	
	/**
	 * Unknown message types are logged and nothing is saved.
	 */
	public void setMaxId(Context context, String toUser, long maxId, int msgType) {
		if (msgType == IMMessage.MESSAGE_TYPE_NORMAL) {
			setReceivedMaxMsgId(context, toUser, maxId);
		} else if (msgType == IMMessage.MESSAGE_TYPE_GROUP) {
			setReceivedMaxGroupMsgId(context, toUser, maxId);
		} else {
			TLogger.e_im(TAG, "setMaxId UNKNOWN msgtype = " + msgType);
		}
	}
	
	/**
	 * Returns at once; the batch is processed later on the shared worker thread, and no callback
	 * is passed.
	 */
	public void handlerPushMessage(Intent intent) {
		CommonWorkingThread.getInstance().execute(new PushMessageRunnable(context, intent, null));
	}
	
	private class PushMessageRunnable implements Runnable {
		private Intent intent;
		private IMCloudCallback callback;
		private Context context;
		public PushMessageRunnable(Context context, Intent intent, IMCloudCallback callback) {
			this.context = context;
			this.intent = intent;
			this.callback = callback;
		}
		
		/**
		 * Broadcasts every message whose id is above receivedMaxMsgId. For example, with saved id
		 * 5 and ids 4, 6, 7, message 4 is logged as a duplicate and 6 and 7 are broadcast. A
		 * message without a numeric msgid throws and is skipped on its own; the rest of the loop
		 * continues.
		 */
		private void handleMsgs(Context context, int msgType, JSONArray msgs, String from_user, String to_user, long receivedMaxMsgId) {
			for (int j = 0; j < msgs.length(); j++) {
				try {
					JSONObject msg = msgs.getJSONObject(j);
					long msgId = msg.getLong(IM_MSG_ID);
					if (msgId >= receivedMaxMsgId + 1) {
						Intent i = new Intent("com.tencent.android.talk.action.IM_PUSH_MESSAGE");
						i.setPackage(context.getPackageName());
						i.putExtra("content", msg.optString(IM_MSG_CONTENT, ""));
						i.putExtra("msg_id", msgId);
						i.putExtra("from_user", msg.optString("userid", ""));
						// Single chat uses the batch's to_user and group chat uses each message's
						// groupid; any other type sends no to_user extra.
						if (msgType == IMMessage.MESSAGE_TYPE_NORMAL) {
							i.putExtra("to_user", to_user);
						} else if (msgType == IMMessage.MESSAGE_TYPE_GROUP) {
							i.putExtra("to_user", msg.optString("groupid", ""));
						}
						i.putExtra("msg_type", msgType);
						i.putExtra("content_type", msg.optInt("type", 0));
						i.putExtra(IM_TIME, msg.optLong(IM_TIME, -1));
						
						TLogger.d_im(TAG, "send broadcast = " + i);
						context.sendBroadcast(i);
					} else {
						TLogger.e_im(TAG, "duplicate msg id = " + msgId);
					}
				} catch (Exception e) {
					TLogger.e_im(TAG, "", e);
				}
			}
		}
		
		@Override
		public void run() {
			// Locks on the singleton so two batches cannot both read the same saved id and
			// broadcast the same messages twice.
			synchronized (IMMessageHandler.this) {
			TLogger.d_im(TAG, "Action -> handlerPushMessage = " + intent.getStringExtra("content"));
			
			try {
				String localUserId = IMCloudManager.getLocalUseId(context);
				String content = intent.getStringExtra("content");
				// The push's own id, defaulting to 0, is echoed back in every ack.
				long msgId = intent.getLongExtra("msgId", 0);
				String fromUser = intent.getStringExtra("from_user");
				String toUser = intent.getStringExtra("to_user");
				int type = intent.getIntExtra("type", -1);
				int appId = intent.getIntExtra("app_id", 0);
				
				int localAppId = IMCloudConfig.getAppId(context);
				// On an app id mismatch the ack carries the local app id and the code -4.
				if (appId != localAppId) {
					TLogger.e_im(TAG, "IMMessageHandler IM_app_id is not match");
					IMCloudManager.msgAck(context, toUser, msgId, localAppId, type, -4);
					return;
				}
				// With no logged-in user the ack carries the code -2.
				if (StringUtil.isEmpty(localUserId)) {
					TLogger.e_im(TAG, "IMMessageHandler error no logined users");
					IMCloudManager.msgAck(context, toUser, msgId, appId, type, -2);
					return;
				}
				// Empty content returns without any ack.
				if (StringUtil.isEmpty(content)) {
					TLogger.e(TAG, "null msg content");
					return;
				}
				
				try {
					JSONObject messages = new JSONObject(content);
					
					JSONArray msgs = messages.optJSONArray("message");
					// The last element's id is taken as the batch maximum, which is right only
					// when ids arrive in ascending order. For example, saved 10 and ids 8..12 give
					// an ack with 12, broadcasts of 11 and 12, and then 12 is saved.
					if (msgs != null && msgs.length() > 0) {
						JSONObject first = msgs.getJSONObject(0);
						JSONObject end = msgs.getJSONObject(msgs.length() - 1);
						
						// Read only so that a missing or non-numeric id on the first message
						// throws into the catch below before any ack is sent.
						first.getLong(IM_MSG_ID);
						long maxMsgId = end.getLong(IM_MSG_ID);
						
						long savedMsgId = getMaxId(context, toUser, type);
						
						// The whole batch is old, so nothing is broadcast and the ack repeats the
						// saved id.
						if (savedMsgId >= maxMsgId) {
							TLogger.d_im(TAG, "Already reveived msg id = " + savedMsgId);
							IMCloudManager.msgAck(context, toUser, msgId, appId, type, IMMessageHandler.this.getMaxId(context, toUser, type));
							return;
						}
						
						// Order is ack first, then broadcast, then save the new maximum.
						IMCloudManager.msgAck(context, toUser, msgId, appId, type, maxMsgId);
						handleMsgs(context, type, msgs, fromUser, toUser, savedMsgId);
						setMaxId(context, toUser, maxMsgId, type);
					} else {
						// A missing or empty array still gets an ack with the currently saved id.
						IMCloudManager.msgAck(context, toUser, msgId, appId, type, IMMessageHandler.this.getMaxId(context, toUser, type));
					}
				} catch (Exception e) {
					TLogger.e_im(TAG, "", e);
				}
			} catch (Exception e) {
				TLogger.ee(TAG, "", e);
			} 
			}
		}
	}
}
