/*
 * Gives an app login, logout, group joining and the sending of text, image and voice messages by
 * turning each request into a wire message and handing it to a separate messaging service by
 * broadcast. The service's broadcast replies are matched back to caller callbacks by message id.
 * Outgoing messages wait in a static send queue. Until the app is registered, only a registration
 * message at the queue head may leave, and the registration reply releases the rest. Each tracked
 * send keeps its callback, its outgoing message and a 40-second timeout task under one id, and
 * whichever of the reply or the timeout comes first removes the callback, so the caller hears only
 * once. Sent and failed messages are written to the local message database, and a resend reuses
 * the failed row's sequence id so that row can be deleted once the resend succeeds.
 */
package com.tencent.android.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;

import com.tencent.android.talk.common.CommonWorkingThread;
import com.tencent.android.talk.common.MessageDBHelper;
import com.tencent.android.talk.common.Util;
import com.tencent.android.talk.data.RegisterEntity;
import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.talk.message.IMMessageHandler;
import com.tencent.android.talk.mid.LocalMid;
import com.tencent.android.talk.net.BaseOperate;
import com.tencent.android.talk.net.UploadPic;
import com.tencent.android.talk.service.Watchdog;
import com.tencent.android.talk.service.util.SharePrefsUtil;
import com.tencent.android.talk.service.util.StringUtil;
import com.tencent.android.talk.voice.VoiceRecorder;
import com.tencent.android.tpush.im.protocol.MqttMessage;
import com.tencent.android.tpush.im.protocol.wire.MqttAck;
import com.tencent.android.tpush.im.protocol.wire.MqttAddGroup;
import com.tencent.android.tpush.im.protocol.wire.MqttExpand;
import com.tencent.android.tpush.im.protocol.wire.MqttExpandAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPubAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;
import com.tencent.android.tpush.im.protocol.wire.MqttSetUserId;
import com.tencent.android.tpush.im.protocol.wire.MqttUnSetUseId;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import com.tencent.android.talk.common.ConfigHelper;
import com.tencent.android.talk.common.MessageStore;
import com.tencent.android.talk.common.ReceiverRegistry;
import com.tencent.android.talk.model.RegisterInfo;
import com.tencent.android.talk.log.Logger;
import com.tencent.android.talk.identity.MidHelper;
import com.tencent.android.talk.message.MaxIdManager;
import com.tencent.android.talk.net.PicUploader;
import com.tencent.android.talk.service.util.LocalStore;
import com.tencent.android.talk.service.util.PrefsHelper;
import java.util.Iterator;

/**
 * 
 * IMCloudManager提供IMCloud的基础服务接口,它是IM的核心,其核心功能包括:<br>
 * 1.登陆,反登陆账号;<br>
 * 2.发送图片消息;<br>
 * 3.发送文本消息;<br>
 * 4.发送语音消息;<br>
 * 5.各种类型消息的数据库存储；<br>
 * 
 */
public class IMCloudManager {

	final static String TAG = IMCloudManager.class.getSimpleName();
	/**
	 * 本SDK是否已经初始化
	 */
	private static volatile AtomicBoolean _isInited = new AtomicBoolean(false);
	/**
	 * 存放异步接口的callback
	 */
	public static ConcurrentHashMap<Long, IMCloudCallback> callbacks = new ConcurrentHashMap<Long, IMCloudCallback>();
	/**
	 * sdk的广播接收者，用于接收IMService的回调
	 */
	private static IMCloudCallBackReceiver rec = null;
	/**
	 * 存放需要发送的消息，在IMCloudService还没有启动的时候缓存到这里，等启动了后再发送
	 */
	private static ConcurrentLinkedQueue<MqttWireMessage> sendMsgQue = new ConcurrentLinkedQueue<MqttWireMessage>();
	/**
	 * 当前SDK注册的AppId,每次启动后都需要到IMSDK的服务器进行注册
	 */
	private static int registedAppId = -1;
	/**
	 * 当前SDK可以接受到消息的包名
	 */
	private static String registedPkg = null;
	/**
	 * 当前消息默认的失败返回时间
	 */
	public static final int TIMEOUT = 40 * 1000;
	/**
	 * 回调返回的错误信息为超时
	 */
	public static final int ERRORCODE_TIMEOUT = 1;
	/**
	 * 当前尚未登陆
	 */
	public static final int ERRORCODE_NOT_LOGINED = 2;
	/**
	 * 当前用户名错误,为null或错误格式
	 */
	public static final int ERRORCODE_NULL_USERID = 3;
	/**
	 * 不支持的字符编码
	 */
	public static final int ERRORCODE_CHARACTER_ENCODING = 4;

	/**
	 * 消息内容为空
	 */
	public static final int ERRORCODE_NULL_MSG = 5;

	/**
	 * 当前ticket错误，为null
	 */
	public static final int ERRORCODE_NULL_TICKET = 6;
	/**
	 * 当前登录的用户名
	 */
	private static String myLocalUserId = "";
	/**
	 * 启动服务超时后重置启动状态
	 */
	private static StartServiceRunnable startServiceRunnable;
	/**
	 * 已经发送到了IMService了,但是callback还没有回来的消息暂时缓存到这里
	 */
	public static ConcurrentHashMap<Long, MqttWireMessage> localSendMsgs = new ConcurrentHashMap<Long, MqttWireMessage>();
	/**
	 * 注册对象
	 */
	private static MqttExpand registerMqtt;

	/**
	 * 初试化IMCloud的参数，所有调用都需要先初试化此类
	 * 
	 * @param context
	 * @return
	 */
	private static boolean init(Context context) {
		// Both conditions are needed to skip setup. While registration has not succeeded,
		// registedAppId stays -1 and every public call that starts with init runs the steps below
		// again, so a lost registration is retried on the next call.
		if (_isInited.get() && registedAppId != -1) {
			return true;
		}
		TLogger.i_im(TAG, "Action -> init");
		Util.enableComponents(context);
		// registerReceiver guards itself with the rec field, so running init again does not
		// register the callback receiver twice.
		registerReceiver(context);
		// Loads the stored registration for this package and app id, or else queues a registration
		// request through register.
		setRegisterInfo(context);
		checkServiceContend(context);
		_isInited.set(true);
		return true;
	}

	/**
	 * 检查当前运行的服务是否和当前的sdk版本兼容
	 * 
	 * @param context
	 */
	private static void checkServiceContend(Context context) {
		// The stored service record is read only when checkIsIMServiceStart reports false. When it
		// reports true, this check does nothing.
		if (com.tencent.android.talk.service.util.Util.checkIsIMServiceStart(context)) {
			return;
		}

		// The record is parsed as JSON with "p" as a package name and "v" as a numeric version. An
		// empty record, one that does not parse, or one with no package ends the check without any
		// action.
		String runService = com.tencent.android.talk.service.util.Util.getServicePackageName(context);
		if (StringUtil.isEmpty(runService))
			return;
		try {
			JSONObject js = new JSONObject(runService);
			String pkgName = js.optString("p", null);
			if (StringUtil.isEmpty(pkgName)) {
				return;
			}
			float ver = (float) js.optDouble("v", 0);
			// A service whose recorded version is below the same constant that register sends as
			// "ver" is sent the stop broadcast. The service is started again on the worker thread
			// 500 ms after that broadcast.
			if (ver < 10.01F) {
				stopOldService(context, pkgName);
				CommonWorkingThread.getInstance().execute(new Runnable() {
					public void run() {
						Util.StartService(context);
					}
				}, 500L);
			}
		} catch (JSONException e) {

		}
	}

	/**
	 * 停止老的service
	 * 
	 * @param context
	 * @param pkgName
	 */
	private static void stopOldService(Context context, String pkgName) {
		TLogger.d_im(TAG, "stopOldService " + pkgName);
		// The target package is added as the intent's category. A receiver matches only if its
		// filter lists that category, which limits the stop to that package's receivers.
		Intent intent = new Intent("com.tencent.android.talk.action.IM_CLOUD_STOP_SERVICE");
		intent.addCategory(pkgName);
		context.sendBroadcast(intent);
	}

	/**
	 * 检查当前用户名是否有效
	 * 
	 * @param useId
	 * @return
	 */
	public static boolean isValidUserId(String useId) {
		if (useId == null) {
			return false;
		}
		Pattern p = Pattern.compile("^[0-9a-zA-Z_@.]{0,50}$");
		Matcher m = p.matcher(useId);

		return m.matches();
	}

	/**
	 * 将本应用保存的注册信息调入本地
	 * 
	 * @param context
	 */
	private static void setRegisterInfo(Context context) {
		// The record is kept under the MD5 of a fixed key and is decoded with Util.deTeaString.
		// This is the same key and encoding that handleRegisterCallback writes with. A missing
		// value skips decoding.
		String key = StringUtil.getMD5String("com.tencent.im.registerinfo");
		String registerInfo = SharePrefsUtil.getString(context, key, null);
		if (!StringUtil.isEmpty(registerInfo)) {
			registerInfo = Util.deTeaString(context, registerInfo);
		}

		if (!StringUtil.isEmpty(registerInfo)) {
			try {
				JSONObject reg = new JSONObject(registerInfo);
				int appIdLocal = IMCloudConfig.getAppId(context);
				String pkgName = reg.optString("p", "");
				int appId = reg.optInt("a", -1);

				// The saved app id is taken only when the saved package is this app, and it counts
				// only if it equals the configured id. Example: saved {p: this package, a: 7} with
				// configured id 7 returns here. With configured id 8, the id is reset to -1 and
				// registration starts.
				if (context.getPackageName().equals(pkgName)) {
					registedAppId = appId;
				}
				if (appIdLocal == registedAppId) {
					return;
				} else {
					registedAppId = -1;
				}
			} catch (Exception e) {
				// Any parsing or lookup failure is treated as not registered.
				registedAppId = -1;
			}
		}

		// This is reached with -1 in three cases: nothing was stored, decoding produced nothing,
		// or the package or app id checks failed.
		if (registedAppId == -1) {
			register(context, null);
		}
	}

	/**
	 * 开启IMCloud的服务,业务层传入的context可以是activity，也可以是service,如果有登陆过的用户名就用此名去连接服务器，
	 * 如果没有登陆过，就只开启了service，等待IMCloudManager.login()方法调用
	 * 
	 * @param context
	 */
	public static void start(Context context) {
		init(context);
		// Without a stored user, only the service is started, and the app waits for login. With a
		// user, an ack of type 3 is sent carrying the highest message id received for that user,
		// and the normal send path starts the service if needed.
		String localUserId = getLocalUseId(context);
		if (StringUtil.isEmpty(localUserId)) {
			startSerivce(context);
		} else {
			long maxMsgId = IMMessageHandler.getInstance(context).getReceivedMaxMsgId(context, localUserId);
			if (maxMsgId == -1) {
				// -1 means nothing has been received yet, so 0 is reported instead.
				maxMsgId = 0L;
			}
			msgAck(context, localUserId, MqttWireMessage.getNextMessageId(), IMCloudConfig.getAppId(context),
					3, maxMsgId);
		}
	}

	/**
	 * 向服务器确认消息已收到
	 * 
	 * @param context
	 * @param destId
	 * @param msgId
	 * @param appId
	 * @param ackType
	 * @param maxMsgId
	 */
	public static void msgAck(Context context, String destId, long msgId, int appId, int ackType, long maxMsgId) {
		init(context);

		TLogger.d_im(TAG, "msg Ack with maxMsgId = " + maxMsgId + " userId = " + destId + " seqId = " + msgId);
		// The ack is never put into callbacks or localSendMsgs, so it has no timeout, and any
		// reply to it reaches handlerCallBack with no callback waiting.
		MqttPubAck puback = new MqttPubAck(destId, msgId, appId, maxMsgId, ackType, (byte) 0);
		sendMqttMsgToService(context, puback);
	}

	public static IMCloudCallback getCallBacks(Long id) {
		try {
			// Removing the callback, rather than reading it, makes each callback fire at most
			// once. The reply handler and the timeout both fetch through here, and whichever comes
			// second gets null.
			return callbacks.remove(id);
		} catch (Exception e) {
			return null;
		}
	}

	public static void addCallBacks(Context context, Long id, IMCloudCallback callBack) {
		try {
			// The timeout task is stored under the same id so that handlerCallBack can cancel it
			// when a reply arrives. It fires after TIMEOUT, 40 000 ms. Any exception here is
			// swallowed, which can leave the callback with no timeout.
			callbacks.put(id, callBack);
			TimeoutRunnable tm = new TimeoutRunnable(context, id);
			mapTimeRunnableOfMessage.put(id, tm);
			CommonWorkingThread.getInstance().execute(tm, TIMEOUT);
		} catch (Exception e) {

		}
	}

	/**
	 * 当消息发出之后，如果一段时间内没有收到回复，就将消息置为失败
	 * 
	 */
	static class TimeoutRunnable implements Runnable {
		/**
		 * id keys the callbacks, localSendMsgs and mapTimeRunnableOfMessage entries that this task
		 * clears. imMsg holds the failed record passed to onFail, and stays null for requests that
		 * are not publishes, such as login.
		 */
		long id;
		Context mContext;
		IMMessage imMsg = null;

		public TimeoutRunnable(Context context, Long id) {
			this.mContext = context;
			this.id = id;
		}

		public void run() {
			// All three per-id entries are cleared before reporting. A reply that arrives later
			// for this id finds no callback and is only logged.
			mapTimeRunnableOfMessage.remove(id);
			MqttWireMessage msg = localSendMsgs.remove(id);
			IMCloudCallback callback = getCallBacks(id);

			// Only publish messages become failed database rows. Login, logout and group timeouts
			// report with a null message.
			if (msg instanceof MqttPublish) {
				imMsg = saveFailedMsg(mContext, (MqttPublish) msg);
			}
			TLogger.e_im(TAG, "timeout" + msg);
			if (callback != null) {
				callback.onFail(imMsg, ERRORCODE_TIMEOUT, "timeout");
			} else {
				TLogger.e_im(TAG, "TimeoutRunnable null callback");
			}
		}
	}

	/**
	 * 获取本地发送的失败消息的时间，如果数据库中已经有服务器时间呢，则加上本地时间和服务器时间的偏移量,否则直接返回本地系统时间
	 * 
	 * @param context
	 * @return
	 */
	private static long getFailedTime(Context context) {
		// The newest message that has a server time gives the clock offset. Example: a stored
		// utime of 1,000,000 and localTime of 990,000 add 10,000 ms to the current local time. If
		// either value is 0 or below, local time is used unchanged.
		IMMessage msg = MessageDBHelper.getMaxServerTime(context);
		if (msg.utime > 0 && msg.localTime > 0) {
			return System.currentTimeMillis() + msg.utime - msg.localTime;
		}

		return System.currentTimeMillis();
	}

	/**
	 * 超时的消息存入数据库
	 * 
	 * @param mContext
	 * @param msg
	 * @return
	 */
	static IMMessage saveFailedMsg(Context mContext, MqttPublish msg) {
		TLogger.d(TAG, "Action -> saveFailedMsg");
		// A null context is only logged, and the calls that follow still receive it.
		if (mContext == null) {
			TLogger.e_im(TAG, "NULL context");
		}
		long time = getFailedTime(mContext);

		try {
			// The payload is decoded as UTF-8, the same charset that sendMsgToUseId encodes with.
			// The record is built from the publish's target, sender, type and content type, with
			// the server-adjusted time.
			String context = new String(msg.getPayloadBytes(), "UTF-8");
			IMMessage historyMsg = new IMMessage(1, msg.getMessageId(), 0, msg.useId, msg.topicName,
					context, time, 1, msg.type, msg.contextType);
			// A resent message already has its failed row in the database, so a second failure
			// does not insert another one. The record is still returned so the timeout callback
			// can show it.
			if (!msg.isResent) {
				MessageDBHelper.insertOrUpdateData(mContext, historyMsg);
			}

			return historyMsg;
		} catch (Exception e) {
			TLogger.e_im(TAG, "saveFailedMsg", e);
		}
		// null is returned when decoding or building the record throws, and the timeout then
		// reports a null message.
		return null;
	}

	/**
	 * 将失败的消息重新发送
	 * 
	 * @param msg
	 */
	public static void reSendFailedMessage(Context context, IMMessage msg, IMCloudCallback callBack) {
		// The message type picks the target kind passed down: normal gives 0 for a user and group
		// gives 1. The content type picks text, image or voice. The stored seqId is passed with
		// isResent true so that a later success can delete the failed row. Other message types
		// fall through the switch, and the callback is never called.
		switch (msg.msgType) {
		case IMMessage.MESSAGE_TYPE_NORMAL:

			if (msg.contentType == IMMessage.MESSAGE_CONTENT_TEXT) {
				try {
					// The text resend uses the stored content as the payload, so the same checks
					// apply as for a new message, including the rejection of empty content.
					sendMsgToUseId(context, msg.toUser, msg.content, 0, callBack, true, msg.seqId);
				} catch (UnsupportedEncodingException e) {
					TLogger.e_im(TAG, "ReDendMsgToUseId", e);
					if (callBack != null) {
						callBack.onFail(null, ERRORCODE_CHARACTER_ENCODING, "Unsupported character encoding");
					}
				}
			} else if (msg.contentType == IMMessage.MESSAGE_CONTENT_IMAGE) {
				try {
					if (msg instanceof ImageMessage) {
						ImageMessage image = (ImageMessage) msg;
						// Images are resent with upload type 0, their stored local path and their
						// stored compression percentage.
						sendImageToUserId(context, msg.toUser, image.localImageUrl, 0, callBack, true, msg.seqId, 0, null,
								image.compressPercent);
					}
				} catch (Exception e) {
					// Any exception from the upload setup is reported with the encoding error
					// code, whatever its cause.
					if (callBack != null) {
						callBack.onFail(null, ERRORCODE_CHARACTER_ENCODING, "Unsupported character encoding");
					}
				}
			} else if (msg.contentType == IMMessage.MESSAGE_CONTENT_VOICE) {
				if (msg instanceof VoiceMessage) {
					VoiceMessage voiceMsg = (VoiceMessage) msg;
					// Voice is rebuilt into a VoiceResult from the stored path and length, then
					// sent through the same upload path with type 2, an empty image path and
					// compression -1.
					VoiceResult voice = new VoiceResult();
					voice.fileAbsolutePath = voiceMsg.localVoicePath;
					voice.timeLen = voiceMsg.voiceTime;
					try {
						sendImageToUserId(context, msg.toUser, "", 0, callBack, true, msg.seqId, 2, voice, -1);
					} catch (Exception e) {
						if (callBack != null) {
							callBack.onFail(null, ERRORCODE_CHARACTER_ENCODING, "Unsupported character encoding");
						}
					}
				}
			} else {
				// A message with an unknown content type is only logged, and the callback is not
				// called.
				TLogger.e_im(TAG, "unknow contenttype "+msg.contentType);
			}
			break;
		case IMMessage.MESSAGE_TYPE_GROUP:
			if (msg.contentType == IMMessage.MESSAGE_CONTENT_TEXT) {

				try {
					sendMsgToUseId(context, msg.toUser, msg.content, 1, callBack, true, msg.seqId);
				} catch (UnsupportedEncodingException e) {
					TLogger.e_im(TAG, "ReDendMsgToUseId", e);
					if (callBack != null) {
						callBack.onFail(null, ERRORCODE_CHARACTER_ENCODING, "Unsupported character encoding");
					}
				}
			} else if (msg.contentType == IMMessage.MESSAGE_CONTENT_IMAGE) {

				if (msg instanceof ImageMessage) {
					ImageMessage image = (ImageMessage) msg;
					try {
						sendImageToUserId(context, msg.toUser, image.localImageUrl, 1, callBack, true, msg.seqId, 0, null,
								image.compressPercent);
					} catch (Exception e) {
						if (callBack != null) {
							callBack.onFail(null, ERRORCODE_CHARACTER_ENCODING, "Unsupported character encoding");
						}
					}
				}
			} else if (msg.contentType == IMMessage.MESSAGE_CONTENT_VOICE) {

				if (msg instanceof VoiceMessage) {
					VoiceMessage voiceMsg = (VoiceMessage) msg;
					VoiceResult voice = new VoiceResult();
					voice.fileAbsolutePath = voiceMsg.localVoicePath;
					voice.timeLen = voiceMsg.voiceTime;
					try {
						sendImageToUserId(context, msg.toUser, "", 1, callBack, true, msg.seqId, 2, voice, -1);
					} catch (Exception e) {
						if (callBack != null) {
							callBack.onFail(null, ERRORCODE_CHARACTER_ENCODING, "Unsupported character encoding");
						}
					}
				}
			} else {
				TLogger.e_im(TAG, "unknow contenttype "+msg.contentType);
			}

			break;
		}
	}

	static class StartServiceRunnable implements Runnable {
		public void run() {
			// Runs 8 seconds after startSerivce if no start broadcast has cancelled it. It clears
			// the flag so the next send can try to start the service again; without this,
			// startSerivce would skip every later start.
			isServiceStarting = false;
		}
	}

	/**
	 * 用户登陆
	 * 
	 * @param context 上下文
	 * @param userId 用户名
	 * @param ticket 用户登陆的验证码,需要实现开发者搭建验证服务器进行用户验证
	 * @param callBack 登陆回调
	 */
	public static void login(Context context, String userId, String ticket, IMCloudCallback callBack) {
		init(context);
		// Validation failures are reported to the callback at once, on the calling thread, and
		// nothing is sent to the service.
		if (StringUtil.isEmpty(userId)) {
			if (callBack != null) {
				callBack.onFail(null, ERRORCODE_NULL_USERID, "null userId");
			}

			TLogger.e_im(TAG, "the useid is null");
			return;
		}
		if (StringUtil.isEmpty(ticket)) {
			if (callBack != null) {
				callBack.onFail(null, ERRORCODE_NULL_TICKET, "null ticket");
			}

			TLogger.e_im(TAG, "the ticket is null");
			return;
		}
		
		init(context);
		TLogger.d_im(TAG, "Action -> login");
		Long id = MqttWireMessage.getNextMessageId();
		// The ticket and the user id are joined with ';' into one topic. When the reply succeeds,
		// handlerLoginAction passes that topic to setLocalUseId, which keeps the part after the
		// ';'. Example: ticket "t1" and user "bob" send "t1;bob" and store "bob".
		MqttSetUserId msg = new MqttSetUserId(IMCloudConfig.getAppId(context), ticket + ";" + userId, 1);

		// The callback, the timeout and the localSendMsgs entry must all be in place before
		// sending. The reply handler looks them up by this id, and a reply that raced ahead of
		// them would find nothing.
		if (callBack != null) {
			addCallBacks(context, id, callBack);
		}

		msg.setMessageId(id);
		localSendMsgs.put(id, msg);

		sendMqttMsgToService(context, msg);
	}

	/**
	 * 确认在线的消息已经发送给底层，从待发送队列中删除
	 * 
	 * @param id
	 */
	public static synchronized void removeSendMsgQue(long id) {
		// An empty queue returns at once. Otherwise only the first queued message with this id is
		// removed.
		if (sendMsgQue == null || sendMsgQue.isEmpty()) {
			return;
		}

		try {
			for (MqttWireMessage msg : sendMsgQue) {
				if (msg.getMessageId() == id) {
					sendMsgQue.remove(msg);
					return;
				}
			}
		} catch (Throwable e) {
			TLogger.e(TAG, "removeSendMsgQue", e);
		}
	}

	/**
	 * 用户反登陆，使用上次登陆成功的userId
	 * 
	 * @param context 上下文
	 * @param ticket 用户登陆的验证码,需要实现开发者搭建验证服务器进行用户验证
	 * @param callBack 反登陆回调
	 */
	public static void unLogin(Context context, String ticket, IMCloudCallback callBack) {
		// Uses the stored user id. An empty one fails with ERRORCODE_NOT_LOGINED before the ticket
		// is checked.
		unLogin(context, getLocalUseId(context), ticket, callBack);
	}

	/**
	 * 用户反登陆
	 * 
	 * @param context 上下文
	 * @param userId 用户名
	 * @param ticket 用户登陆的验证码,需要实现开发者搭建验证服务器进行用户验证
	 * @param callBack 反登陆回调
	 */
	public static void unLogin(Context context, String userId, String ticket, IMCloudCallback callBack) {
		init(context);
		if (StringUtil.isEmpty(userId)) {
			if (callBack != null) {
				callBack.onFail(null, ERRORCODE_NOT_LOGINED, "not logined");
			}

			TLogger.e_im(TAG, "the useid is null");
			return;
		}
		if (StringUtil.isEmpty(ticket)) {
			if (callBack != null) {
				callBack.onFail(null, ERRORCODE_NULL_TICKET, "null ticket");
			}

			TLogger.e_im(TAG, "the ticket is null");
			return;
		}
		
		init(context);
		TLogger.d_im(TAG, "Action -> unLogin userId = " + userId);
		System.err.println("Action -> unLogin userId = " + userId);
		Long id = MqttWireMessage.getNextMessageId();
		// Uses the same 'ticket;userId' topic as login. handlerUnLoginAction clears the local user
		// only when the topic ends with ';' followed by the current local user.
		MqttUnSetUseId msg = new MqttUnSetUseId(ticket + ";" + userId, IMCloudConfig.getAppId(context));

		if (callBack != null) {
			addCallBacks(context, id, callBack);
		}
		msg.setMessageId(id);
		localSendMsgs.put(id, msg);

		sendMqttMsgToService(context, msg);
	}

	/**
	 * 加入到群组
	 * 
	 * @param context
	 * @param groupId 群组编号
	 * @param callBack
	 */
	public static void addGroup(Context context, String groupId, IMCloudCallback callBack) {
		init(context);
		Long id = MqttWireMessage.getNextMessageId();
		// Unlike login and sends, the group request is not kept in localSendMsgs. Only its
		// callback and timeout are tracked, so a timeout reports with a null message.
		MqttAddGroup msg = new MqttAddGroup(IMCloudConfig.getAppId(context), groupId, 1);

		if (callBack != null) {
			addCallBacks(context, id, callBack);
		}

		msg.setMessageId(id);

		sendMqttMsgToService(context, msg);
	}

	/**
	 * 发送消息到特定的帐户
	 * 
	 * @param context
	 * @param userId
	 * @param message 字符串格式的消息，服务器只传递消息，不会对其中的内容格式进行任何处理
	 * @param callBack
	 */
	public static void sendMsgToUserId(Context context, String userId, String message, IMCloudCallback callBack) {
		try {
			// Any exception, including the declared encoding one, reaches the caller as
			// ERRORCODE_CHARACTER_ENCODING.
			sendMsgToUseId(context, userId, message, 0, callBack, false);
		} catch (Exception e) {
			TLogger.e_im(TAG, "sendMsgToUseId", e);
			if (callBack != null) {
				callBack.onFail(null, ERRORCODE_CHARACTER_ENCODING, "Unsupported character encoding");
			}
		}
	}

	/**
	 * 发送消息到群组
	 * 
	 * @param context
	 * @param groupId
	 * @param message 字符串格式的消息，服务器只传递消息，不会对其中的内容格式进行任何处理
	 * @param callBack
	 */
	public static void sendMsgToGroupId(Context context, String groupId, String message, IMCloudCallback callBack) {
		try {
			sendMsgToUseId(context, groupId, message, 1, callBack, false);
		} catch (Exception e) {
			TLogger.e_im(TAG, "sendMsgToGroupId", e);
			if (callBack != null) {
				callBack.onFail(null, ERRORCODE_CHARACTER_ENCODING, "Unsupported character encoding");
			}
		}
	}

	/**
	 * 发送字符串类型的消息
	 * 
	 * @param context
	 * @param userId
	 * @param payload
	 * @param type 发送的类型：1--群组；0--用户
	 * @param callBack
	 * @param isResent true：表示将失败的消息从数据库获取重新发送；false：表示普通的新消息
	 * @throws UnsupportedEncodingException
	 */
	private static void sendMsgToUseId(Context context, String userId, String payload, int type, IMCloudCallback callBack, boolean isResent)
			throws UnsupportedEncodingException {
		// A seq id of 0 makes the called overload always draw a fresh message id.
		sendMsgToUseId(context, userId, payload, type, callBack, isResent, 0L);
	}

	/**
	 * 发送字符串类型的消息
	 * 
	 * @param context
	 * @param userId
	 * @param payload
	 * @param type 发送的类型：1--群组；0--用户
	 * @param callBack
	 * @param isResent true：表示将失败的消息从数据库获取重新发送；false：表示普通的新消息
	 * @param seqId 代表成功失败的消息的唯一id
	 * @throws UnsupportedEncodingException
	 */
	private static void sendMsgToUseId(Context context, String userId, String payload, int type, IMCloudCallback callBack, boolean isResent, long seqId)
			throws UnsupportedEncodingException {
		init(context);
		String localUserId = getLocalUseId(context);

		// The checks run in this order. A logged-out caller gets ERRORCODE_NOT_LOGINED even when
		// the payload or the target is also empty, and an empty payload is reported before an
		// empty target.
		if (StringUtil.isEmpty(localUserId)) {
			if (callBack != null) {
				callBack.onFail(null, ERRORCODE_NOT_LOGINED, "not login");
			}
			return;
		}
		if (StringUtil.isEmpty(payload)) {
			if (callBack != null) {
				callBack.onFail(null, ERRORCODE_NULL_MSG, "message is null");
			}
			return;
		}
		if (StringUtil.isEmpty(userId)) {
			if (callBack != null) {
				callBack.onFail(null, ERRORCODE_NULL_USERID, "the userId is null");
			}
			return;
		}
		
		init(context);
		Long id = 0L;
		// A resend reuses the failed row's sequence id so the pub-ack handler can delete that row
		// by it. 0 and -1 mean there is no usable id, and a new one is drawn. Example: a resend
		// with seqId 42 is published as id 42.
		if(isResent && seqId != 0 && seqId != -1){
			id = seqId;
		}else{
			 id = MqttWireMessage.getNextMessageId();
		}
		
		// The payload is encoded as UTF-8. Text publishes pass 0 in this position, while media
		// publishes pass 1.
		MqttPublish msg = new MqttPublish(userId, type, getLocalUseId(context), IMCloudConfig.getAppId(context), new MqttMessage(payload.getBytes("UTF-8")),
				0, isResent);

		if (callBack != null) {
			addCallBacks(context, id, callBack);
		}

		msg.setMessageId(id);
		// Stored so that handlerPubAckAction can rebuild the sent message for the database, and so
		// that TimeoutRunnable can save it as failed.
		localSendMsgs.put(id, msg);

		sendMqttMsgToService(context, msg);
	}

	public static void sendMsgToGroup(Context context, String useId, String payload, IMCloudCallback callBack)
			throws UnsupportedEncodingException {
		init(context);

		Long id = MqttWireMessage.getNextMessageId();
		// Uses the shorter MqttPublish constructor and skips the login, payload and target checks
		// of sendMsgToUseId. The UTF-8 encoding exception is passed to the caller instead of being
		// turned into a callback.
		MqttPublish msg = new MqttPublish(useId, 1, getLocalUseId(context), IMCloudConfig.getAppId(context), new MqttMessage(payload.getBytes("UTF-8")));

		if (callBack != null) {
			addCallBacks(context, id, callBack);
		}

		msg.setMessageId(id);
		localSendMsgs.put(id, msg);

		sendMqttMsgToService(context, msg);
	}

	/**
	 * 将消息放到缓存中
	 * 
	 * @param msg
	 */
	private static synchronized void addMsgToQue(Context context, MqttWireMessage msg) {
		// Registration messages must sit at the queue head, because sendQueMsgs lets only the head
		// out before registration succeeds. If the head is already a registration message, the new
		// one is dropped. Otherwise a new queue is built with it first and the old entries after
		// it, and the field is replaced.
		if (isRegisterMqttWireMessage(msg)) {
			// 此消息为注册消息
			if (sendMsgQue == null || sendMsgQue.isEmpty()) {
				sendMsgQue.add(msg);
			} else {
				MqttWireMessage head = sendMsgQue.peek();
				if (isRegisterMqttWireMessage(head)) {
					return;
				}
				TLogger.d_im(TAG, "Already have other msgs, insert the register pkg in the head");
				ConcurrentLinkedQueue<MqttWireMessage> newQueue = new ConcurrentLinkedQueue<MqttWireMessage>();
				newQueue.add(msg);
				newQueue.addAll(sendMsgQue);

				sendMsgQue = newQueue;
				newQueue = null;
			}
		} else {
			// Any other message is skipped when the queue already contains an equal one.
			if (!sendMsgQue.contains(msg))
				sendMsgQue.add(msg);
			else
				TLogger.e_im(TAG, "Already have the same msg");
		}
	}

	/**
	 * 向IMCloud的服务器进行自动注册
	 * 
	 * @param context
	 * @param callBack
	 */
	private static synchronized void register(Context context, IMCloudCallback callBack) {
		TLogger.d_im(TAG, "Action -> register");
		String mid = LocalMid.getLocalMid(context);
		int localAppId = IMCloudConfig.getAppId(context);

		// When the configured id is already registered, the callback hears success at once and
		// nothing is sent.
		if (localAppId != -1 && localAppId == registedAppId) {
			if (callBack != null)
				callBack.onSuccess(null, 0);
			return;
		}
		// The registration message is built once and cached in registerMqtt, so repeated calls
		// resend the same message with the same id. addMsgToQue then drops it when it already
		// heads the queue.
		if (registerMqtt == null) {
			long msgId = MqttWireMessage.getNextMessageId();
			if (callBack != null)
				callbacks.put(msgId, callBack);

			String pkgName = context.getPackageName();
			String version = String.valueOf(10.01F);

			try {
				// The JSON carries the app id, the package, the version constant, the local mid,
				// the app key and device_type 1. handleRegisterCallback reads app_id, pkg_name and
				// ver from the reply.
				JSONObject register = new JSONObject();
				register.put("app_id", localAppId);
				register.put("pkg_name", pkgName);
				register.put("ver", version);
				register.put("mid", mid);
				register.put("app_key", IMCloudConfig.getAppKey(context));
				register.put("device_type", 1);

				registerMqtt = new MqttExpand(register.toString(), localAppId, (byte) 1);
				registerMqtt.setMessageId(msgId);
				sendMqttMsgToService(context, registerMqtt);
			} catch (Exception e) {
				callBack.onFail(null, -1, e.getMessage());
			}
		} else {
			sendMqttMsgToService(context, registerMqtt);
		}

	}

	/* key为发送的消息id，value为该消息的超时任务 */
	private static Map<Long, TimeoutRunnable> mapTimeRunnableOfMessage = new ConcurrentHashMap<Long, TimeoutRunnable>();
	private static IMServiceStartReceiver startReceiver;

	private static void sendMqttMsgToService(Context context, MqttWireMessage msg) {
		// Every outgoing message is queued first, and the queue is the only path to the service.
		addMsgToQue(context, msg);

		// When checkIsIMServiceStart reports true, startSerivce is called, and the start broadcast
		// later flushes the queue. Otherwise the queue is flushed now. If a start is pending, the
		// flush happens after 1 000 ms and also clears the starting flag.
		if (com.tencent.android.talk.service.util.Util.checkIsIMServiceStart(context)) {
			startSerivce(context);
		} else {
			if (!isServiceStarting) {
				sendQueMsgs(context);
			} else {
				TLogger.d_im(TAG, "Service is still starting, but not still not register the broadcast");
				CommonWorkingThread.getInstance().execute(new Runnable() {
					public void run() {
						sendQueMsgs(context);
						isServiceStarting = false;
					}
				}, 1000);
			}
		}
	}

	private static boolean checkHaveStartReceiver(Context context, String action) {
		try {
			PackageManager packageManager = context.getPackageManager();
			Intent intent = new Intent(action);
			// Asks the package manager for broadcast receivers of the given action. An empty
			// result or an exception gives false.
			List<ResolveInfo> activities = packageManager.queryBroadcastReceivers(intent, 0);

			System.err.println("###########" + activities.size());
			for (ResolveInfo resolveInfo : activities) {
				ActivityInfo activityInfo = resolveInfo.activityInfo;
				if (activityInfo != null) {
					// activityInfo.name为全类名
					context.getPackageName().equals(activityInfo.name);
					return true;
				}
			}
		} catch (Exception e) {
			TLogger.e_im(TAG, "checkHaveStartReceiver", e);
		}
		return false;
	}

	public static synchronized void startSerivce(Context context) {
		try {
			// The flag stops overlapping calls from starting the service twice. It is cleared by
			// the start broadcast, by the 8-second StartServiceRunnable, or by the delayed flush
			// in sendMqttMsgToService.
			if (!isServiceStarting) {
				TLogger.d_im(TAG, "try start serive");
				// One receiver is created and kept, holding the first context passed here. It
				// unregisters itself after each start broadcast, so it is registered again on
				// every start.
				if (startReceiver == null) {
					startReceiver = new IMServiceStartReceiver(context);
				}

				isServiceStarting = true;
				context.registerReceiver(startReceiver, new IntentFilter("com.tencent.android.talk.action.SERVICE_START"));

				if (startServiceRunnable == null) {
					startServiceRunnable = new StartServiceRunnable();
				}

				// Any earlier reset task is removed before a new one is scheduled, so only the
				// latest 8 000 ms window applies.
				CommonWorkingThread.getInstance().remove(startServiceRunnable);
				CommonWorkingThread.getInstance().execute(startServiceRunnable, 8000L);

				Util.StartService(context);
			}

		} catch (Exception e) {
			TLogger.d_im(TAG, "startSerivce", e);
		}
	}

	/* 表示当前IMCloud服务是否正在启动中，已经启动了Runnable等待回调，但是还没有回调 */
	private static volatile boolean isServiceStarting = false;

	public static boolean isRegisterMqttWireMessage(MqttWireMessage msg) {
		// A registration message is type 15 and an MqttExpand whose command is 1. The matching
		// reply is a type 15 MqttExpandAck with command 2, handled in handleCallBackMsg.
		if (msg.getType() == 15) {
			if (msg instanceof MqttExpand) {
				MqttExpand register = (MqttExpand) msg;
				if (register.command == 1) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * 发送保存在缓存中的未发送的消息
	 * 
	 * @param context
	 */
	public static synchronized void sendQueMsgs(Context context) {

		TLogger.i_im(TAG, "Sdk sendQueMsgs with size = " + sendMsgQue.size());
		try {
			if (sendMsgQue == null)
				return;

			while (!sendMsgQue.isEmpty()) {
				// Before registration, only a registration message at the head may go. Anything
				// else waits, and the method returns with the queue unchanged until
				// handleRegisterCallback calls it again. The watchdog starts once the registration
				// message has been sent.
				if (registedAppId == -1) {

					/* 如果从没有注册到服务器，那只能发送注册的消息 */
					MqttWireMessage msg = sendMsgQue.peek();
					if (isRegisterMqttWireMessage(msg)) {
						msg = sendMsgQue.poll();
						sendMQTTMsg(context, msg);
						Watchdog.getInstance(context).startWatchdog();
					} else {
						TLogger.d_im(TAG, "The head of the queue msg is not the register pkg");
					}
					return;
				} else {
					// After registration the queue is drained completely. A registration message
					// still queued is polled and discarded instead of sent.
					MqttWireMessage msg = sendMsgQue.poll();
					if (!isRegisterMqttWireMessage(msg)) {
						sendMQTTMsg(context, msg);
					}

				}
			}

		} catch (Throwable e) {
			TLogger.e_im(TAG, "sendQueMsgs", e);
		}
	}

	/**
	 * 获取当前登录的用户名
	 * 
	 * @param context
	 * @return
	 */
	public static String getLocalUseId(Context context) {
		// The user id is cached in a static field, and preferences are read only while the cache
		// is empty. After logout the cache holds the empty string, so every call reads preferences
		// again.
		if (StringUtil.isEmpty(myLocalUserId))
			myLocalUserId = SharePrefsUtil.getString(context, "com.tencent.im.userid", "");
		return myLocalUserId;
	}

	//登陆成功后通知IMCloud更新当前的用户名到本地
	public static void setLocalUseId(Context context, String value) {
		// value is the 'ticket;userId' topic. Splitting with limit -1 keeps empty fields, so null
		// becomes ";" and gives two empty strings, which clears the user. A value with no ';'
		// gives one field and changes nothing. Example: "t1;bob" stores "bob", and the same user
		// again returns before preferences are written.
		if (value == null) {
			value = ";";
		}
		String[] values = value.split(";", -1);

		if (values.length >= 2) {
			if (values[1] != null && values[1].equals(myLocalUserId)) {
				return;
			}
			myLocalUserId = values[1];
			SharePrefsUtil.setString(context, "com.tencent.im.userid", values[1]);
		}
	}

	public static void sendImageToUserId(Context context, String userId, String localImageUrl, IMCloudCallback callBack) {
		// Images sent without a compression percentage use 30.
		sendImageToUserId(context, userId, localImageUrl, 30, callBack);
	}

	/**
	 * 发送一张图片给用户
	 * 
	 * @param context
	 * @param userId
	 * @param localImageUrl
	 * @param compressPercent 发送给终端的原始图片压缩百分比，较低的压缩百分比获取到的图片越清晰，传输的文件也越大
	 * @param callBack
	 */
	public static void sendImageToUserId(Context context, String userId, String localImageUrl, int compressPercent, IMCloudCallback callBack) {
		try {
			// Target kind 0 is a user and upload type 0 is an image. A seq id of 0 means no
			// earlier failed row is reused.
			sendImageToUserId(context, userId, localImageUrl, 0, callBack, false, 0, 0, null, compressPercent);
		} catch (Exception e) {
			TLogger.e_im(TAG, "sendImageToUserId", e);
			if (callBack != null) {
				callBack.onFail(null, ERRORCODE_CHARACTER_ENCODING, "Unsupported character encoding");
			}
		}
	}

	/**
	 * 发送一张图片给群组
	 * 
	 * @param context
	 * @param groupId
	 * @param localImageUrl
	 * @param callBack
	 */
	public static void sendImageToGroupId(Context context, String groupId, String localImageUrl, IMCloudCallback callBack) {
		sendImageToGroupId(context, groupId, localImageUrl, 30, callBack);
	}

	/**
	 * 发送一张图片给群组
	 * 
	 * @param context
	 * @param groupId
	 * @param localImageUrl
	 * @param compressPercent 发送给终端的原始图片压缩百分比，较低的压缩百分比获取到的图片越清晰，传输的文件也越大
	 * @param callBack
	 */
	public static void sendImageToGroupId(Context context, String groupId, String localImageUrl, int compressPercent, IMCloudCallback callBack) {
		try {
			// Same call as for a user, with target kind 1 marking a group.
			sendImageToUserId(context, groupId, localImageUrl, 1, callBack, false, 0, 0, null, compressPercent);
		} catch (Exception e) {
			TLogger.e_im(TAG, "sendImageToGroupId", e);
			if (callBack != null) {
				callBack.onFail(null, ERRORCODE_CHARACTER_ENCODING, "Unsupported character encoding");
			}
		}
	}

	/**
	 * 发送一段语音消息给特定用户
	 * 
	 * @param context
	 * @param userId
	 * @param voice 语音基本属性
	 * @param callBack
	 */
	public static void sendVoiceToUserId(Context context, String userId, VoiceResult voice, IMCloudCallback callBack) {
		try {
			// Voice travels through the image upload path with upload type 2, no image path and
			// compression -1. The voice's file path and length are uploaded instead.
			sendImageToUserId(context, userId, null, 0, callBack, false, 0, 2, voice, -1);
		} catch (Exception e) {
			TLogger.e_im(TAG, "sendVoiceToUserId", e);
			if (callBack != null) {
				callBack.onFail(null, ERRORCODE_CHARACTER_ENCODING, "Unsupported character encoding");
			}
		}
	}

	/**
	 * 发送一段语音消息给群组
	 * 
	 * @param context
	 * @param userId
	 * @param voice
	 * @param callBack
	 */
	public static void sendVoiceToGroupId(Context context, String userId, VoiceResult voice, IMCloudCallback callBack) {
		try {
			sendImageToUserId(context, userId, null, 1, callBack, false, 0, 2, voice, -1);
		} catch (Exception e) {
			TLogger.e_im(TAG, "sendVoiceToGroupId", e);
			if (callBack != null) {
				callBack.onFail(null, ERRORCODE_CHARACTER_ENCODING, "Unsupported character encoding");
			}
		}
	}

	/**
	 * 更新指定的IMMessage
	 * 
	 * @param context
	 * @param msg
	 */
	public static void updateIMMessage(Context context, IMMessage msg) {
		// Writes through the same insert-or-update call that the send paths use for their own
		// records.
		MessageDBHelper.insertOrUpdateData(context, msg);
	}

	/**
	 * 发送一张图片给用户
	 * 
	 * @param context
	 * @param userId
	 * @param localImageUrl
	 * @param type 发送的类型：1--群组；0--用户
	 * @param callBack
	 * @param isResent true：表示将失败的消息从数据库获取重新发送；false：表示普通的新消息
	 * @param seqId 代表成功失败的消息的唯一id
	 * @param uploadType 当前发送的为图片还是语音
	 * @param voice 当语音的时候需要这个属性，用于存储结果
	 * @param compressPercent 发送给终端的原始图片压缩百分比，较低的压缩百分比获取到的图片越清晰，传输的文件也越大
	 */
	private static void sendImageToUserId(Context context, String userId, String localImageUrl, int type, final IMCloudCallback callBack, boolean isResent,
			long seqId, final int uploadType, final VoiceResult voice, final int compressPercent) throws Exception {
		init(context);
		// Media sends check login and target only. There is no payload check, because the content
		// is the uploaded file.
		if (StringUtil.isEmpty(getLocalUseId(context))) {
			if (callBack != null) {
				callBack.onFail(null, ERRORCODE_NOT_LOGINED, "not login");
			}
			return;
		}
		if (StringUtil.isEmpty(userId)) {
			if (callBack != null) {
				callBack.onFail(null, ERRORCODE_NULL_USERID, "the userId is null");
			}
			return;
		}

		// The publish carries an empty payload and flag 1. Its serialized bytes are Base64-encoded
		// and passed as extra to the upload, and the extra in the upload reply is decoded back
		// into a wire message in onSuccess.
		final MqttPublish msg = new MqttPublish(userId, type, getLocalUseId(context), IMCloudConfig.getAppId(context), new MqttMessage("".getBytes("UTF-8")),
				1, isResent);

		// A usable seq id replaces the message id, so the failed record built in onFailed and the
		// deletion in onSuccess both refer to the original failed row.
		if (seqId != 0 && seqId != -1) {
			msg.setMessageId(seqId);
		}

		String extra = Base64.encodeToString(msg.getSendByte(), 0);
		TLogger.e_im(TAG, "extra = " + extra + " acktype = " + type);

		UploadPic up = new UploadPic(context, LocalMid.getLocalMid(context), String.valueOf(IMCloudConfig.getAppId(context)), userId, extra);
		ArrayList<String> listPath = new ArrayList<String>();

		String uploadUrl = "";
		// Upload type 0 sends the image path and 2 sends the voice file. Any other value uploads
		// an empty path.
		if (uploadType == 0) {
			uploadUrl = localImageUrl;
		} else if (uploadType == 2) {
			uploadUrl = voice.fileAbsolutePath;
		}
		listPath.add(uploadUrl);

		TLogger.e_im(TAG, "localImageUrl " + localImageUrl);
		int voiceLen = 0;
		// The voice length stays 0 for images, since no VoiceResult is passed for them.
		if (voice != null) {
			voiceLen = voice.timeLen;
		}

		up.addSlices(listPath, new BaseOperate.IMRequestCallBack() {
			@Override
			public void onSuccess(String extra) {
				TLogger.d_im(TAG, "onSuccess  with extra = " + extra);
				// Local time is kept when the reply is not an MqttPubAck or cannot be decoded.
				Long utime = System.currentTimeMillis();
				try {
					IMMessage imMsg = null;
					MqttWireMessage mq = MqttWireMessage.createWireMessage(Base64.decode(extra, 0));

					// A successful resend deletes the failed row by its seq id before the success
					// row is inserted, so only the new row remains.
					if (msg.isResent && msg.getMessageId() != -1 && msg.getMessageId() != 0) {
						MessageDBHelper.deleteMsgBySeqId(context, msg.getMessageId());
					}

					if (mq instanceof MqttPubAck) {
						MqttPubAck mqtt = (MqttPubAck) mq;
						utime = mqtt.msgTime;
						TLogger.d_im(TAG, "Uplaod image success with server time = " + utime);
					}

					if (uploadType == 0) {
						JSONObject content = new JSONObject();
						content.put("local", localImageUrl);

						// Success rows pass 0 and -1 where failed rows pass 1 and the message id,
						// so they are not tied to a seq id. The JSON content keeps the local path.
						imMsg = new ImageMessage(0, -1, -1, getLocalUseId(context), userId, content.toString(), utime, 1, type, 1, "",
								"", "", localImageUrl, compressPercent);
						MessageDBHelper.insertOrUpdateData(context, imMsg);
					} else if (uploadType == 2) {
						JSONObject content = new JSONObject();
						content.put("local", voice.fileAbsolutePath);
						content.put("time", voice.timeLen);
						imMsg = new VoiceMessage(0, -1, -1, getLocalUseId(context), userId, content.toString(), utime, 1, type, "",
								voice.fileAbsolutePath, voice.timeLen);
						MessageDBHelper.insertOrUpdateData(context, imMsg);
					}
				} catch (Exception e) {
					TLogger.e_im(TAG, "handle upload image error", e);
				}

				// The caller gets the MqttPublish, not the stored record. It gets it even when
				// decoding or storing threw above.
				if (callBack != null) {
					callBack.onSuccess(msg, 0);
				}
			}

			@Override
			public void onProcess(int percent) {

			}

			@Override
			public void onFailed(int errorCode) {

				// Failed rows use the server-adjusted time from getFailedTime, because there is no
				// server reply to take a time from.
				long time = getFailedTime(context);

				IMMessage imMsg = null;
				try {
					if (uploadType == 0) {
						JSONObject content = new JSONObject();
						content.put("local", localImageUrl);
						// Failed images also keep their compression percentage in the JSON, and a
						// resend can read it from there. A failed resend is not inserted again,
						// since its row already exists.
						content.put("compressPercent", compressPercent);
						imMsg = new ImageMessage(1, msg.getMessageId(), -1, getLocalUseId(context), userId, content.toString(), time, 1,
								type, 1, "", "", "", localImageUrl, compressPercent);
						if (!isResent) {
							MessageDBHelper.insertOrUpdateData(context, imMsg);
						}
					} else if (uploadType == 2) {
						JSONObject content = new JSONObject();
						content.put("local", voice.fileAbsolutePath);
						content.put("time", voice.timeLen);
						imMsg = new VoiceMessage(1, msg.getMessageId(), -1, getLocalUseId(context), userId, content.toString(), time, 1,
								type, "", voice.fileAbsolutePath, voice.timeLen);
						if (!isResent) {
							MessageDBHelper.insertOrUpdateData(context, imMsg);
						}
					}
				} catch (Exception e) {
					TLogger.e_im(TAG, "handle upload image error", e);
				}

				if (callBack != null) {
					// The upload's error code is passed straight to the caller with an empty
					// message. imMsg is null for upload types other than 0 and 2, or when building
					// the record threw.
					callBack.onFail(imMsg, errorCode, "");
				}
			}
		}, uploadType, compressPercent, voiceLen);
	}

	/**
	 * 获取指定用户的聊天历史记录
	 * 
	 * @param context
	 * @param useId
	 * @param position
	 * @param number
	 * @return
	 */
	public static List<IMMessage> getHistoryMessagesOfUserId(Context context, String useId, int position, int number) {
		// Type 0 selects one-to-one history and 1 selects group history. position and number page
		// through the rows as MessageDBHelper defines them.
		return MessageDBHelper.fetchAllData(context, useId, 0, position, number);
	}

	/**
	 * 返回指定用户聊天记录总数
	 * 
	 * @param context
	 * @param useId
	 * @return
	 */
	public static int getHistoryMessagesCountOfUserId(Context context, String useId) {
		// Counts with the same type flag as the history query, 0 for a user.
		return MessageDBHelper.getCountOfUser(context, useId, 0);
	}

	/**
	 * 获取指定群组的聊天历史记录总数
	 * 
	 * @param context
	 * @param groupId
	 * @return
	 */
	public static int getHistoryMessagesCountOfGroupId(Context context, String groupId) {
		return MessageDBHelper.getCountOfUser(context, groupId, 1);
	}

	/**
	 * 获取指定群组的聊天记录
	 * 
	 * @param context
	 * @param useId
	 * @param position
	 * @param number
	 * @return
	 */
	public static List<IMMessage> getHistoryMessagesOfGroupId(Context context, String useId, int position, int number) {
		return MessageDBHelper.fetchAllData(context, useId, 1, position, number);
	}

	/**
	 * 查询指定用户的在线状态，当前为空实现
	 * 
	 * @param context 上下文
	 * @param destUseId 被查询的用户名
	 * @param queryUseId 查询的用户名
	 * @param callBack 用户在线状态查询回调
	 */
	public static void getUseIdStatus(Context context, String destUseId, String queryUseId, IMCloudCallback callBack) {
	}

	/**
	 * 注册广播，在sdk初试化的时候执行
	 * 
	 * @param context
	 */
	public static void registerReceiver(Context context) {
		try {
			// The receiver is created once per process and registered for two filters. One is the
			// internal callback action, limited to this package's category. The other is a push
			// action named after the package.
			if (rec == null) {
				rec = new IMCloudCallBackReceiver();

				IntentFilter intent = new IntentFilter("com.tencent.android.talk.action.INTERNAL_MQTT_CALLBACKMESSAGE");
				intent.addCategory(context.getPackageName());

				IntentFilter msgIntent = new IntentFilter(context.getPackageName() + ".IM_PUSH_MESSAGE");

				context.registerReceiver(rec, intent);
				context.registerReceiver(rec, msgIntent);
			}
		} catch (Exception e) {
			TLogger.e("", "registerReceiver error", e);
		}
	}

	/**
	 * 发送消息到底层
	 * 
	 * @param context
	 * @param msg
	 */
	public static void sendMQTTMsg(Context context, MqttWireMessage msg) {
		TLogger.d_im(TAG, "sendMQTTMsg " + msg);
		// The wire message is sent as the "msg" extra of the internal action broadcast.
		// sendQueMsgs is the normal caller, after the queue's registration rule has been applied.
		Intent myIntent = new Intent("com.tencent.android.talk.action.INTERNAL_MQTT_ACTION_MESSAGE");
		myIntent.putExtra("msg", msg);
		context.sendBroadcast(myIntent);
	}

	static class IMServiceStartReceiver extends BroadcastReceiver {
		Context context;

		public IMServiceStartReceiver(Context context) {
			this.context = context;
		}

		@Override
		public void onReceive(Context ctx, Intent intent) {
			try {
				// The start broadcast ends the pending start: the flag is cleared, the 8-second
				// reset is cancelled and the queue is flushed. The receiver then unregisters with
				// the context it was created with.
				TLogger.d_im(TAG, "Service start from app :" + intent.getStringExtra("pkg") + " , sdk version:");
				isServiceStarting = false;
				CommonWorkingThread.getInstance().remove(startServiceRunnable);
				sendQueMsgs(ctx);
				Util.safeUnregisterReceiver(context, this);
			} catch (Exception e) {
				TLogger.e("", "RegisterStartReceiver error", e);
			}
		}
	}

	public static void handleCallBackMsg(Context context, MqttWireMessage msg) {
		TLogger.d_im(TAG, "handleCallBackMsg" + msg);
		int returnCode = 0;

		// Register replies (type 15, command 2) are handled fully in handleRegisterCallback and
		// never reach handlerCallBack. Types 9 and 11 return a code that is reported once below.
		// Type 4 returns early, because handlerPubAckAction already reported it with the stored
		// record. Any other type is reported as success with a null result.
		if (msg.getType() == 15) {
			if (msg instanceof MqttExpandAck) {
				MqttExpandAck ack = (MqttExpandAck) msg;
				if (ack.command == 2) {
					handleRegisterCallback(context, ack);
					return;
				}
			}
		} else if (msg.getType() == 9) {
			returnCode = handlerLoginAction(context, msg);
		} else if (msg.getType() == 11) {
			returnCode = handlerUnLoginAction(context, msg);
		} else if (msg.getType() == 4) {
			returnCode = handlerPubAckAction(context, msg);
			return;
		}

		handlerCallBack(msg, returnCode, null);
	}

	/**
	 * 回调给应用层,谁调用了接口谁就返回
	 * 
	 * @param msg
	 * @param returnCode
	 * @param obj
	 */
	private static void handlerCallBack(MqttWireMessage msg, int returnCode, final Object obj) {
		// When no callback is waiting, either because the timeout already ran or because none was
		// given, nothing else is done. Without a callback no timeout was scheduled, so nothing is
		// left pending.
		final Long id = msg.getMessageId();
		final IMCloudCallback callBack = getCallBacks(id);
		if (callBack == null) {
			TLogger.e_im(TAG, "handleCallBackMsg null callback with id = " + id);
			return;
		}

		// Cancelling the timeout stops it from also reporting a failure after this reply.
		TimeoutRunnable tm = mapTimeRunnableOfMessage.remove(id);
		if (tm != null) {
			CommonWorkingThread.getInstance().remove(tm);
		}

		// Callbacks run on the worker thread, not on the thread that delivered the broadcast. obj
		// is the stored record for publishes and null otherwise.
		if (returnCode == 0) {
			CommonWorkingThread.getInstance().execute(new Runnable() {
				public void run() {
					if (callBack != null) {
						callBack.onSuccess(obj, 0);
					}
				}
			});
		} else {
			final int errorCode = returnCode;
			CommonWorkingThread.getInstance().execute(new Runnable() {
				public void run() {
					if (callBack != null) {
						callBack.onFail(obj, errorCode, "Server return error Code");
					}
				}
			});
		}
	}

	private static int handlerPubAckAction(Context context, MqttWireMessage msg) {
		long utime = 0;
		int returnCode = getReturnCode(msg);
		MqttWireMessage ack;
		IMMessage im = null;
		// The sent message is removed whether or not the server accepted it. A rejected publish is
		// therefore not saved as failed here; the caller hears of it only through onFail with the
		// server's code.
		ack = localSendMsgs.remove(msg.getMessageId());
		if (msg instanceof MqttAck) {
			MqttPubAck mqttAck = (MqttPubAck) msg;
			utime = mqttAck.msgTime;
		}

		// Only a successful reply to a tracked publish is stored. The failed row from an earlier
		// attempt is deleted by seq id, and a sent row is inserted with the server's message time.
		if (returnCode == 0 && ack != null && ack instanceof MqttPublish) {
			MqttPublish mqtt = (MqttPublish) ack;
			try {
				boolean isResent = mqtt.isResent;

				if (isResent && mqtt.getMessageId() != 0 && mqtt.getMessageId() != -1) {
					MessageDBHelper.deleteMsgBySeqId(context, mqtt.getMessageId());
				}

				im = new IMMessage(0, -1, 0, mqtt.useId, mqtt.topicName, new String(mqtt.message.getPayload(), "UTF-8"), utime, 1, mqtt.type);
				MessageDBHelper.insertOrUpdateData(context, im);
			} catch (Exception e) {
				TLogger.e_im(TAG, "handlerPubAckAction", e);
			}
		}

		handlerCallBack(msg, returnCode, im);

		return returnCode;
	}

	private static int handlerUnLoginAction(Context context, MqttWireMessage msg) {
		TLogger.d_im(TAG, "Action -> handlerUnLoginAction");

		int returnCode = getReturnCode(msg);
		MqttWireMessage login;
		// The request is removed before the code check, so failed replies clear it too.
		login = localSendMsgs.remove(msg.getMessageId());
		if (returnCode != 0) {
			return returnCode;
		}

		if (login != null && login instanceof MqttUnSetUseId) {
			MqttUnSetUseId mqtt = (MqttUnSetUseId) login;
			try {
				// Clears the user only when the logout topic ends with ';' followed by the current
				// user. Example: logged in as "bob", topic "t2;bob" clears it, while "t2;ann" is
				// only logged.
				if (mqtt.topics[0] != null && mqtt.topics[0].endsWith(";" + getLocalUseId(context))) {
					setLocalUseId(context, null);
				} else {
					TLogger.e_im(TAG, "not the same userId " + mqtt.topics[0]);
				}
			} catch (Exception e) {
				TLogger.e_im(TAG, "handlerLoginAction", e);
			}
		}
		return returnCode;

	}

	public static int getReturnCode(MqttWireMessage msg) {
		int returnCode = 0;

		// Messages that are not acks count as success, 0.
		if (msg instanceof MqttAck) {
			MqttAck ack = (MqttAck) msg;
			returnCode = ack.returnCode;

			if (returnCode != 0) {
				return returnCode;
			}
		}
		return returnCode;
	}

	private static int handlerLoginAction(Context context, MqttWireMessage msg) {
		int returnCode = 0;

		returnCode = getReturnCode(msg);
		MqttWireMessage login;
		// The request is removed first so that a failed login does not leave it in localSendMsgs.
		login = localSendMsgs.remove(msg.getMessageId());
		if (returnCode != 0) {
			return returnCode;
		}

		if (login != null && login instanceof MqttSetUserId) {
			MqttSetUserId mqtt = (MqttSetUserId) login;
			try {
				// The stored topic is 'ticket;userId', and setLocalUseId keeps only the user part.
				if (mqtt.topics[0] != null) {
					setLocalUseId(context, mqtt.topics[0]);
				}
			} catch (Exception e) {
				TLogger.e_im(TAG, "handlerLoginAction", e);
			}
		}

		return returnCode;
	}

	/**
	 * 处理服务器返回的注册回调
	 * 
	 * @param context
	 * @param mqttAck
	 */
	public static void handleRegisterCallback(Context context, MqttExpandAck mqttAck) {
		TLogger.d_im(TAG, "handleRegisterCallback");
		String retString = mqttAck.resultJson;
		// An empty result string leaves the queue untouched, so queued messages wait for a later
		// reply.
		if (StringUtil.isEmpty(retString)) {
			return;
		}

		try {
			JSONObject registerInfo = new JSONObject(retString);
			String pkgName = registerInfo.optString("pkg_name", null);
			int appId = registerInfo.optInt("app_id", 0);
			String ver = registerInfo.optString("ver", null);

			// All three fields must be present for the registration to be recorded. It is saved
			// twice: once as plain JSON in a private preference, and once encoded with
			// Util.getTeaString under the MD5 key that setRegisterInfo reads at the next init.
			if (appId != 0 && !StringUtil.isEmpty(pkgName) && !StringUtil.isEmpty(ver)) {
				registedAppId = appId;
				registedPkg = pkgName;
				RegisterEntity reg = new RegisterEntity(appId, pkgName, ver, "", 0);
				AndroidUtil.getPreferenceManager(context).putPrivate("com.tencent.im.registerinfo", reg.toJSONString());
				SharePrefsUtil.setString(context, StringUtil.getMD5String("com.tencent.im.registerinfo"), Util.getTeaString(context, reg.toJSONString()));
			}

			// The queue is flushed even when the reply was incomplete. With registedAppId still
			// -1, only a registration message at the head could then leave, so other messages stay
			// queued.
			sendQueMsgs(context);
		} catch (Exception e) {
			TLogger.e_im(TAG, "handleRegisterCallBack error", e);
		}
	}

	/**
	 * 开始录制语音
	 * 
	 * @param context
	 * @param uiHandler 声音波动情况下会发送播放声音变化的图片
	 * @param fileNamePre 讲话内容录音文件名
	 * @param maxVolumeLevel 声音最高等级
	 */
	public static void startVoiceRecorder(Context context, Handler uiHandler, String fileNamePre, int maxVolumeLevel) {
		// The UI handler is passed here. The stop and discard calls pass null to getInstance.
		final VoiceRecorder recorder = VoiceRecorder.getInstance(uiHandler, context);
		recorder.startRecording(fileNamePre, maxVolumeLevel);
	}

	/**
	 * 放弃语音录制
	 * 
	 * @param context
	 */
	public static void discardVoiceRecorder(Context context) {
		final VoiceRecorder recorder = VoiceRecorder.getInstance(null, context);
		recorder.discardRecording();
	}

	/**
	 * 完成语音录制通知
	 * 
	 * @param context
	 * @return
	 */
	public static VoiceResult stopVoiceRecorder(Context context) {
		final VoiceRecorder recorder = VoiceRecorder.getInstance(null, context);
		return recorder.stopRecoding();
	}

	private static Boolean isSpeakerphoneOn = null;
	private static Boolean isEnableAutoSwitch = null;

	/**
	 * 设置是否使用扬声器播放，false表示听筒，默认为扬声器
	 * 
	 * @param context
	 * @param setSpeakerphoneOn
	 */
	public static void setSettingSpeaker(Context context, boolean setSpeakerphoneOn) {
		// Both the static cache and the preference are updated, so later reads do not need to
		// touch preferences.
		isSpeakerphoneOn = setSpeakerphoneOn;
		SharePrefsUtil.setBoolean(context, "imcloud_auto_speeker_flag", setSpeakerphoneOn);
	}

	/**
	 * 获取当前的播音设备
	 * 
	 * @param context
	 * @return
	 */
	public static boolean getSettingSpeakerOn(Context context) {
		// A null context returns the default, speaker on, without filling the cache.
		if (context == null)
			return true;

		if (isSpeakerphoneOn == null) {
			isSpeakerphoneOn = SharePrefsUtil.getBoolean(context, "imcloud_auto_speeker_flag", true);
		}

		return isSpeakerphoneOn;
	}

	/**
	 * 设置是否允许打开听筒，默认为不允许
	 * 
	 * @param context
	 * @param enableAutoSwitch
	 */
	public static void setEnableAutoSwitch(Context context, boolean enableAutoSwitch) {
		isEnableAutoSwitch = enableAutoSwitch;
		SharePrefsUtil.setBoolean(context, "imcloud_auto_switch_flag", enableAutoSwitch);
	}

	public static boolean getEnableAutoSwitch(Context context) {
		// A null context returns false, the default of not allowing the switch, without filling
		// the cache.
		if (context == null)
			return false;

		if (isEnableAutoSwitch == null) {
			isEnableAutoSwitch = SharePrefsUtil.getBoolean(context, "imcloud_auto_switch_flag", false);
		}

		return isEnableAutoSwitch;
	}
	private static volatile AtomicBoolean initialized = new AtomicBoolean(false);
	private static IMCloudCallBackReceiver  callBackReceiver = null;// 回调广播
	private static ConcurrentLinkedQueue<MqttWireMessage> sendMsgQueue = new ConcurrentLinkedQueue<MqttWireMessage>();// 消息队列
	/**
	 * registeredAppId is assigned only in checkRegisterInfo. init, sendQueMsgs and
	 * handleRegisterCallback use registedAppId instead.
	 */
	private static int registeredAppId = -1;// 已注册的appId，-1表示未注册
	private static String registeredPkgName;
	private static String localUserId = "";// 本地用户id
	static StartServiceRunnable serviceTimeoutTask;// 手机mqtt Service启动超时任务
	private static MqttExpand registerMessage; // 注册消息

	private static void checkOldService(Context context) {
		// The stale-service check runs only when LocalStore reports the service is not running.
		// The restart is left to an OldServiceStopTask posted 500 ms after the stop broadcast.
		if (!LocalStore.isServiceRunning(context)) {
			String string = LocalStore.getOldConfig(context);
			if (!StringUtil.isEmpty(string)) {
				try {
					JSONObject mJSONObject = new JSONObject(string);
					String pkgName = mJSONObject.optString("p", null);
					if (!StringUtil.isEmpty(pkgName)) {
						float destAppVersion = (float) mJSONObject.optDouble(
								"v", 0);
						// 旧版本的服务需要先停止
						if (destAppVersion < 10.01F) {
							sendStopServiceBroadcast(context, pkgName);
							ReceiverRegistry.getInstance()
									.postDelayed(new OldServiceStopTask(context), 500);
						}
					}
				} catch (JSONException e) {
				}
			}
		}
	}

	private static void sendStopServiceBroadcast(Context context, String pkgName) {
		// Sends the same stop action as stopOldService, with the package as category, but logs
		// through Logger.
		Logger.debug(TAG, "stopOldService " + pkgName);
		Intent intent = new Intent("com.tencent.android.talk.action.IM_CLOUD_STOP_SERVICE");
		intent.addCategory(pkgName);
		context.sendBroadcast(intent);
	}

	private static void checkRegisterInfo(Context context) {
		// Reads the record under StringUtil.toKey of the fixed name and decrypts it with
		// ConfigHelper. It then applies the same package and app id rules as setRegisterInfo
		// against AppConfig, and calls registerApp when nothing matches.
		String str = PrefsHelper.getString(context,
				StringUtil.toKey("com.tencent.im.registerinfo"), null);
		if (!StringUtil.isEmpty(str)) {
			str = ConfigHelper.decrypt(context, str);
		}
		if (!StringUtil.isEmpty(str)) {
			try {
				JSONObject mJSONObject = new JSONObject(str);
				int newAppId = AppConfig.getAppId(context);
				String savedPkgName = mJSONObject.optString("p", "");
				int savedAppId = mJSONObject.optInt("a", -1);
				if (context.getPackageName().equals(savedPkgName))
					registeredAppId = savedAppId;
				if (newAppId == registeredAppId)
					return;
				registeredAppId = -1;
			} catch (Exception e) {
				registeredAppId = -1;
			}
		}

		if (registeredAppId == -1)
			registerApp(context, null);
	}

	static long getServerTime(Context context) {
		IMMessage messageInfo = MessageStore.getLatestTimeInfo(context);
		// Uses the same offset rule as getFailedTime, taken from MessageStore's latest time
		// record.
		if (messageInfo.utime > 0 && messageInfo.localTime > 0) 
			return System.currentTimeMillis() + messageInfo.utime	- messageInfo.localTime;
		return System.currentTimeMillis();
	}

	private static Map<Long, TimeoutRunnable> timeoutTasks = new ConcurrentHashMap<Long, TimeoutRunnable>();

	// 发送消息的统一方法
	private static void sendMsgInternal(Context context, String userId,
			String message, int msgType, IMCloudCallback callback,
			boolean isResend) throws UnsupportedEncodingException {
		// A seq of 0 always draws a new message id in sendMsgWithSeq.
		sendMsgWithSeq(context, userId, message, msgType, callback, isResend,
				0);
	}

	// 以带具体序列号的方式发送消息,统一用此方法
	private static void sendMsgWithSeq(Context context, String userId,
			String message, int msgType, IMCloudCallback callback,
			boolean isResend, long msgSeq) throws UnsupportedEncodingException {
		// Same checks, id choice and bookkeeping as sendMsgToUseId. The app id comes from
		// AppConfig, and the message goes through enqueueAndSend.
		init(context);
		if (StringUtil.isEmpty(getLocalUseId(context))) {
			if (null != callback)
				callback.onFail(null, ERRORCODE_NOT_LOGINED, "not login");
			return;
		}

		if (StringUtil.isEmpty(message)) {
			if (null != callback)
				callback.onFail(null, ERRORCODE_NULL_MSG, "message is null");
			return;
		}
		if (StringUtil.isEmpty(userId)) {
			if (null != callback)
				callback.onFail(null, ERRORCODE_NULL_USERID,
						"the userId is null");
			return;
		}
		init(context);

		Long nextMessageId = Long.valueOf(0);
		if (isResend && msgSeq != 0 && msgSeq != -1) {
			nextMessageId = msgSeq;
		} else {
			nextMessageId = MqttWireMessage.getNextMessageId();

		}
		MqttPublish publishMsg = new MqttPublish(userId, msgType,
				getLocalUseId(context), AppConfig.getAppId(context),
				new MqttMessage(message.getBytes("UTF-8")), 0, isResend);
		if (null != callback) {
			addCallBacks(context, nextMessageId, callback);
		}
		publishMsg.setMessageId(nextMessageId);
		localSendMsgs.put(nextMessageId, publishMsg);
		enqueueAndSend(context, publishMsg);
	}

	/**
	 * 将mqttMessage入队，并检查队列是否为空
	 * 
	 * @param mqttMessage
	 * @return void
	 */
	private static synchronized void addToSendQueue(Context context,
			MqttWireMessage mqttMessage) {

		// Applies the same head rule as addMsgToQue, but to sendMsgQueue. A registration message
		// already at the head makes the new one a no-op.
		if (isRegisterMqttWireMessage(mqttMessage)) {// 如果是注册消息
			if (null != sendMsgQueue && !sendMsgQueue.isEmpty()) {
				if (isRegisterMqttWireMessage(sendMsgQueue.peek())) return;
				Logger.debug(TAG,"Already have other msgs, insert the register pkg in the head");
				ConcurrentLinkedQueue<MqttWireMessage> mSendMsgQueue = new ConcurrentLinkedQueue<MqttWireMessage>();
				mSendMsgQueue.add(mqttMessage);
				mSendMsgQueue.addAll(sendMsgQueue);
				sendMsgQueue = mSendMsgQueue;
				return;
			}
			sendMsgQueue.add(mqttMessage);
		} else if (!sendMsgQueue.contains(mqttMessage))
			sendMsgQueue.add(mqttMessage);
		else {
			Logger.warn(TAG, "Already have the same msg");
			return;
		}
	}

	/**
	 * 应用注册
	 **/
	private synchronized static void registerApp(Context context,IMCloudCallback callback) {

		Logger.debug(TAG, "Action -> register");
		String mid = MidHelper.getMid(context);

		int appId = AppConfig.getAppId(context);
		// Compares against registeredAppId and caches the built message in registerMessage, apart
		// from register's fields. The JSON fields are the same as in register.
		if (appId != -1 && appId == registeredAppId) {// 要注册的appId和已注册的appId相同
			if (null != callback)
				callback.onSuccess(null, 0);
			return;
		}
		if (null == registerMessage) {// 还没组装过注册消息
			long messageId = MqttWireMessage.getNextMessageId();// 生成msgid
			if (null != callback)
				callbacks.put(messageId, callback);// 添加到回调map中

			String pkg_name = context.getPackageName();// 包名
			String ver = String.valueOf(10.01F);// 版本号
			JSONObject json;
			try {
				json = new JSONObject();
				json.put("app_id", appId);
				json.put("pkg_name", pkg_name);
				json.put("ver", ver);
				json.put("mid", mid);
				json.put("app_key", AppConfig.getAppKey(context));
				json.put("device_type", 1);
				 registerMessage = new MqttExpand( json.toString(), appId, (byte) 1);
				registerMessage.setMessageId(messageId);
				enqueueAndSend(context, registerMessage);
			} catch (Exception e) {
				callback.onFail(null, -1, e.getMessage());
			}
		}else{ 
			enqueueAndSend(context, registerMessage);// 有缓存的registerMessage，直接发送出去
		}
	}

	// 将消息加入队列，并尝试开启服务进行发送
	private static void enqueueAndSend(Context context, MqttWireMessage msg) {
		addToSendQueue(context, msg);// 先加入消息队列
		// Makes the same three-way choice as sendMqttMsgToService, but reads
		// LocalStore.isServiceRunning and serviceStarted. The waiting case posts a
		// ServiceStartRetryTask after 1 000 ms.
		if (LocalStore.isServiceRunning(context)) {
			startSerivce(context);// 尝试启动服务
		} else if (!serviceStarted) {
			sendQueMsgs(context);
		} else {
			Logger.debug(TAG, "Service is still starting, but not still not register the broadcast");
			ReceiverRegistry.getInstance().postDelayed(new ServiceStartRetryTask(context), 1000);
		}
	}

	private static StartReceiver serviceStartReceiver; 
	static volatile boolean serviceStarted = false;

	/**
	 * 各种类型消息发送的统一方法
	 * @param msgType
	 *            0 发送到userid，1 发送到群id
	 * @param contentType
	 *            0 图片，2 语音
	 */
	private static void sendMediaMsg(Context context, String toUser,
									 String localUrl, int msgType,
									 IMCloudCallback callback, boolean isResend, long msgSeq,
									 int contentType, VoiceResult voiceResult, int compressPercent)
			throws UnsupportedEncodingException {
		// Same checks and publish setup as the private sendImageToUserId. The upload goes through
		// PicUploader, and an UploadResultHandler gets everything needed to build the success or
		// failure record.
		init(context);
		if (StringUtil.isEmpty(getLocalUseId(context))) {
			if (null != callback)
				callback.onFail(null, ERRORCODE_NOT_LOGINED, "not login");
			return;
		}
		if (StringUtil.isEmpty(toUser)) {
			if (null != callback)
				callback.onFail(null, ERRORCODE_NULL_USERID, "the userId is null");
			return;
		}
		MqttPublish publish = new MqttPublish(toUser, msgType, getLocalUseId(context), AppConfig.getAppId(context), new MqttMessage("".getBytes("UTF-8")),1, isResend);
		if (msgSeq != 0 && msgSeq != -1) {
			publish.setMessageId(msgSeq);
		}
		String extra = Base64.encodeToString(publish.getSendByte(),0);

		Logger.warn(TAG, "extra = " + extra + " acktype = " + msgType);
		PicUploader uploader = new PicUploader(context,MidHelper.getMid(context), String.valueOf(AppConfig
				.getAppId(context)), toUser, extra);
		ArrayList<String> fileList = new ArrayList<String>();
		String fileUrl = "";
		if (contentType == 0) {
			fileUrl = localUrl;
		} else if (contentType == 2) {
			fileUrl = voiceResult.fileAbsolutePath;
		}
		fileList.add(fileUrl);
		Logger.warn(TAG, "localImageUrl " + localUrl);
		int timeLen = 0;
		if(null !=voiceResult)timeLen=voiceResult.timeLen;
		uploader.uploadImages(
				fileList,
				new UploadResultHandler(publish, context, contentType, localUrl,
						toUser, msgType, compressPercent, voiceResult, callback,
						isResend), contentType, compressPercent, timeLen);
	}

	private static void dispatchCallback(MqttWireMessage msg, int retMsg,
			Object result) {
		// Removes the callback, so a later timeout finds none. The timeout task is looked up in
		// timeoutTasks and removed from ReceiverRegistry, and the outcome is posted there through
		// SuccessNotifier or FailureNotifier.
		Long msgId = msg.getMessageId();
		IMCloudCallback callBack = getCallBacks(msgId);
		if (null == callBack) {
			Logger.warn(TAG, "handleCallBackMsg null callback with id = "
					+ msgId);
			return;
		}
		TimeoutRunnable task = timeoutTasks.get(msgId);
		if (null != task)
			ReceiverRegistry.getInstance().remove(task);

		if (retMsg == 0)
			ReceiverRegistry.getInstance().post(
					new SuccessNotifier(callBack, result));
		else
			ReceiverRegistry.getInstance().post(
					new FailureNotifier(callBack, result, retMsg));
	}

	private static int handleSendAck(Context context, MqttWireMessage msg) {
		long msgTime = 0;
		IMMessage result = null;
		// Same steps as handlerPubAckAction, storing through MessageStore and reporting through
		// dispatchCallback.
		int retMsg = getReturnCode(msg);
		MqttWireMessage pubMsg = localSendMsgs
				.remove(msg.getMessageId());
		if (msg instanceof MqttAck)
			msgTime = ((MqttPubAck) msg).msgTime;
		if (retMsg == 0 && null != pubMsg && pubMsg instanceof MqttPublish) {
			MqttPublish publish = (MqttPublish) pubMsg;
			try {
				if (publish.isResent
						&& publish.getMessageId() != 0
						&& publish.getMessageId() != -1)
					MessageStore.delete(context, publish.getMessageId());
				IMMessage imMsg = new IMMessage(0, -1, 0, publish.useId,
						publish.topicName, new String(publish.message
								.getPayload(), "UTF-8"), msgTime, 1,
						publish.type);
				result = imMsg;
				MessageStore.save(context, imMsg);
			} catch (Exception e) {
				Logger.debug(TAG, "handlerPubAckAction", e);
			}
		}

		dispatchCallback(msg, retMsg, result);
		return retMsg;
	}

	private static int handleUnLoginAck(Context context, MqttWireMessage msg) {
		int retMsg;
		Logger.debug(TAG, "Action -> handlerUnLoginAction");
		retMsg = getReturnCode(msg);
		MqttWireMessage setUseMsg = localSendMsgs
				.remove(msg.getMessageId());
		// A failed reply returns its code after removing the request. On success the user is
		// cleared only when topics[0] equals the localUserId field.
		if (retMsg != 0)
			return retMsg;

		if (null == setUseMsg || !(setUseMsg instanceof MqttUnSetUseId)) {
			return retMsg;
		}
		MqttUnSetUseId useMsg = (MqttUnSetUseId) setUseMsg;
		try {
			if (null != useMsg.topics[0]
					&& useMsg.topics[0].equals(localUserId)) {
				setLocalUseId(context, null);
			} else {
				Logger.warn(TAG, "not the same userId " + useMsg.topics[0]);
			}
		} catch (Exception e) {
			Logger.debug(TAG, "handlerLoginAction", e);
		}
		return retMsg;
	}
	private static int handleLoginAck(Context context, MqttWireMessage msg) {
		int retMsg;
		// Same steps as handlerLoginAction: the request is removed first, and on success the
		// stored topic is passed to setLocalUseId.
		retMsg = getReturnCode(msg);
		MqttWireMessage setUseMsg = localSendMsgs.remove(msg.getMessageId());
		if (retMsg != 0)
			return retMsg;

		if (null == setUseMsg || !(setUseMsg instanceof MqttSetUserId)) {
			return retMsg;
		}
		MqttSetUserId useMsg = (MqttSetUserId) setUseMsg;
		try {
			if (null != useMsg.topics[0])
				setLocalUseId(context, useMsg.topics[0]);
		} catch (Exception e) {
			Logger.debug(TAG, "handlerLoginAction", e);
		}
		return retMsg;
	}

	private static Boolean speakerSetting = null;

	private static Boolean autoSwitchSetting = null;

	public static void switch2TestEnv(Context context) {
		// Stores true under "imcloud_is_test_env" through PrefsHelper. switch2ProductEnv stores
		// false under the same key.
		PrefsHelper.putBoolean(context, "imcloud_is_test_env", true);
	}

	public static void switch2ProductEnv(Context context) {
		PrefsHelper.putBoolean(context, "imcloud_is_test_env", false);
	}

	// 不声明受检异常地重新抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Because T is erased, the cast is unchecked, so any Throwable, checked ones included,
		// leaves a method that declares only T. The RuntimeException return type lets callers
		// write throw rethrow(e), but it is never actually returned.
		throw (T) thrown;
	}
}
