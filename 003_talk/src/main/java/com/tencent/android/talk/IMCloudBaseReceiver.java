package com.tencent.android.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.talk.common.ConfigHelper;
import com.tencent.android.talk.common.MessageStore;
import com.tencent.android.talk.log.Logger;
import com.tencent.android.talk.service.util.StringUtil;
import com.tencent.teg.util.ConstantUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IMCloudBaseReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = IMCloudBaseReceiver.class
			.getSimpleName();

	/**
	 * 成功 constant
	 */
	public static final int SUCCESS = 0;

	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public final void onReceive(Context context, Intent intent) {

		if (context == null || intent == null) {
			return;
		}

		if (ConfigHelper.getStatus(context) > 0) {
			return;
		}
		
		String action = intent.getAction();

		if ("com.tencent.android.talk.action.IM_PUSH_MESSAGE".equals(action)) {

			long seqId = intent.getLongExtra("seq_id", -1);
			long msgId = intent.getLongExtra("msg_id", -1);
			String fromUser = intent.getStringExtra("from_user");
			String toUser = intent.getStringExtra("to_user");
			String content = intent.getStringExtra("content");
			long time = intent.getLongExtra("utime", -1);
			int msgType = intent.getIntExtra("msg_type", 0);
			int contentType = intent.getIntExtra("content_type", 0);

			IMMessage msg = null;
			if (contentType == IMMessage.MESSAGE_CONTENT_TEXT) {
				msg = new IMMessage(IMMessage.TYPE_RECEIVED, seqId, msgId,
						fromUser, toUser, content, time,
						IMMessage.SENT_STATUS_SUCCEED, msgType);
				MessageStore.saveMessage(context, msg);
			} else if (contentType == IMMessage.MESSAGE_CONTENT_IMAGE) {
				try {
					JSONObject json = new JSONObject(content);
					String smallImageUrl = json.optString("small", "");
					if (!StringUtil.isEmpty(smallImageUrl)) {
						JSONObject smallJson = new JSONObject(smallImageUrl);
						smallImageUrl = smallJson.optString("url", "");
					}

					String rawImageUrl = json.optString("raw", "");
					if (!StringUtil.isEmpty(rawImageUrl)) {
						JSONObject rawJson = new JSONObject(rawImageUrl);
						rawImageUrl = rawJson.optString("url", "");
					}

					String bigImageUrl = json.optString("big", "");
					if (!StringUtil.isEmpty(bigImageUrl)) {
						JSONObject bigJson = new JSONObject(bigImageUrl);
						bigImageUrl = bigJson.optString("url", "");
					}
					
					smallImageUrl = ConstantUtil.INSTANTCE.getDownPicUrl() + smallImageUrl;
					rawImageUrl = ConstantUtil.INSTANTCE.getDownPicUrl() + rawImageUrl;
					bigImageUrl = ConstantUtil.INSTANTCE.getDownPicUrl() + bigImageUrl;
					msg = new ImageMessage(IMMessage.TYPE_RECEIVED, seqId,
							msgId, fromUser, toUser, content, time,
							IMMessage.SENT_STATUS_SUCCEED, msgType,
							IMMessage.MESSAGE_CONTENT_IMAGE, smallImageUrl,
							rawImageUrl, bigImageUrl, null, -1);

					MessageStore.saveMessage(context, msg);
				} catch (JSONException e) {
					Logger.i(LOG_TAG, "", e);
				}
			} else if (contentType == IMMessage.MESSAGE_CONTENT_VOICE) {
				try {
					JSONObject json = new JSONObject(content);
					content = json.optString("a", "");
					JSONObject jsonAudio = new JSONObject(content);
					int voiceTime = jsonAudio.optInt("len", 0);
					String url = jsonAudio.optString("url", "");

					JSONObject timeObj = new JSONObject();
					timeObj.put("url", url);
					timeObj.put("time", voiceTime);
					msg = new VoiceMessage(IMMessage.TYPE_RECEIVED, seqId,
							msgId, fromUser, toUser, timeObj.toString(), time,
							IMMessage.SENT_STATUS_SUCCEED, msgType, url, "",
							voiceTime);

					MessageStore.saveMessage(context, msg);
				} catch (JSONException e) {
					Logger.i(LOG_TAG, "", e);
				}
			}

			Logger.i(LOG_TAG, "received msg = " + msg);

			executor.execute(new ReceiverMessageTask(this, context, msg));
		} else {
			Logger.w("XGPushMessage", "未知的action:" + action);
		}
	}

	/**
	 * 用于接收推送来的消息
	 * 
	 * @param context
	 * @param msg
	 */
	public abstract void onIMMessage(Context context, IMMessage msg);

}
