/*
 * Receives the IM push-message broadcast, turns its extras into a text, image or voice message,
 * saves it with MessageDBHelper and then passes it to the subclass's onIMMessage. Only the
 * IM_PUSH_MESSAGE action is handled, and any other action is only logged. Image and voice contents
 * are JSON objects whose entries are themselves JSON strings that carry a url. The callbacks run
 * on one static single-thread executor shared by every instance, so they run off the broadcast
 * thread and in arrival order.
 */
package com.tencent.android.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.talk.common.MessageDBHelper;
import com.tencent.android.talk.common.Util;
import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.talk.service.util.StringUtil;
import com.tencent.teg.util.ConstantUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.android.talk.common.ConfigHelper;
import com.tencent.android.talk.common.MessageStore;
import com.tencent.android.talk.log.Logger;

/**
 * 公用接收消息广播
 */
public abstract class IMCloudBaseReceiver extends BroadcastReceiver {

	/**
	 * 调用成功，无错误
	 */
	public static final int SUCCESS = 0;

	/** The Constant TAG. */
	private static final String TAG = IMCloudBaseReceiver.class.getSimpleName();
	/** The executor. */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Final so that subclasses can't bypass the parse-and-store step; they only see the message
	 * through onIMMessage.
	 */
	@Override
	public final void onReceive(final Context context, Intent intent) {
		if (context == null || intent == null) {
			return;
		}
		// Any result from Util.initGlobal above zero ends handling before the intent is read.
		if (Util.initGlobal(context) > 0) {
			return;
		}
		String action = intent.getAction();

		if ("com.tencent.android.talk.action.IM_PUSH_MESSAGE".equals(action)) {
			// Missing extras fall back to -1 for ids and time, and to 0 for the types; 0 equals
			// MESSAGE_CONTENT_TEXT, so an intent without content_type is stored as text.
			long seqId = intent.getLongExtra("seq_id", -1);
			long msgId = intent.getLongExtra("msg_id", -1);
			String fromUser = intent.getStringExtra("from_user");
			String toUser = intent.getStringExtra("to_user");
			String content = intent.getStringExtra("content");
			long utime = intent.getLongExtra("utime", -1);
			int msgType = intent.getIntExtra("msg_type", 0);
			int contentType = intent.getIntExtra("content_type", 0);

			// Stays null when the content type is unknown or the JSON fails to parse, and that
			// null is still handed to onIMMessage below.
			IMMessage msg = null;
			if (contentType == IMMessage.MESSAGE_CONTENT_TEXT) {
				msg = new IMMessage(IMMessage.TYPE_RECEIVED, seqId, msgId, fromUser, toUser, content, utime,
						IMMessage.TYPE_RECEIVED, msgType);
				MessageDBHelper.insertOrUpdateData(context, msg);
			} else if (contentType == IMMessage.MESSAGE_CONTENT_IMAGE) {
				try {
					JSONObject js = new JSONObject(content);
					// Each of small, raw and big is read as a string, then parsed again to pull
					// its url; an absent entry leaves an empty url.
					String smallUrl = js.optString("small", "");
					if (!StringUtil.isEmpty(smallUrl)) {
						JSONObject smallJson = new JSONObject(smallUrl);
						smallUrl = smallJson.optString("url", "");
					}

					String normalUrl = js.optString("raw", "");
					if (!StringUtil.isEmpty(normalUrl)) {
						JSONObject normalJson = new JSONObject(normalUrl);
						normalUrl = normalJson.optString("url", "");
					}

					String bigUrl = js.optString("big", "");
					if (!StringUtil.isEmpty(bigUrl)) {
						JSONObject bigJson = new JSONObject(bigUrl);
						bigUrl = bigJson.optString("url", "");
					}

					// Every url gets the download prefix, so an entry with url x becomes prefix+x,
					// and an empty url yields the bare prefix.
					String small = ConstantUtil.INSTANTCE.getDownPicUrl() + smallUrl;
					String raw = ConstantUtil.INSTANTCE.getDownPicUrl() + normalUrl;
					String big = ConstantUtil.INSTANTCE.getDownPicUrl() + bigUrl;

					msg = new ImageMessage(IMMessage.TYPE_RECEIVED, seqId, msgId, fromUser, toUser, content, utime,
							IMMessage.TYPE_RECEIVED, msgType, contentType, small, raw, big, null, -1);
					MessageDBHelper.insertOrUpdateData(context, msg);
				} catch (JSONException e) {
					TLogger.e_im(TAG, "", e);
				}
			} else if (contentType == IMMessage.MESSAGE_CONTENT_VOICE) {
				try {
					JSONObject js = new JSONObject(content);
					// Entry a must hold JSON with len and url; if it is absent, parsing the empty
					// string throws and the message is skipped. The stored content is rebuilt as
					// {url,time}, not the received text.
					String smallUrl = js.optString("a", "");
					JSONObject path = new JSONObject(smallUrl);
					int time = path.optInt("len", 0);
					smallUrl = path.optString("url", "");
					JSONObject saveContent = new JSONObject();
					saveContent.put("url", smallUrl);
					saveContent.put("time", time);
					msg = new VoiceMessage(IMMessage.TYPE_RECEIVED, seqId, msgId, fromUser, toUser, saveContent
							.toString(), utime, IMMessage.TYPE_RECEIVED, msgType, smallUrl, "", time);
					MessageDBHelper.insertOrUpdateData(context, msg);
				} catch (JSONException e) {
					TLogger.e_im(TAG, "", e);
				}
			}

			TLogger.d_im(TAG, "received msg = " + msg);

			// The anonymous Runnable can only capture an effectively final variable, hence the
			// copy.
			final IMMessage finalMessage = msg;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					onIMMessage(context, finalMessage);
				}
			});

		} else {
			TLogger.e("XGPushMessage", "未知的action:" + action);
		}
	}

	/**
	 * Called on the shared executor thread, once per broadcast, with a null message when parsing
	 * failed or the type was unknown.
	 */
	abstract public void onIMMessage(Context context, IMMessage msg);


	private static final String LOG_TAG = IMCloudBaseReceiver.class
			.getSimpleName();
}
