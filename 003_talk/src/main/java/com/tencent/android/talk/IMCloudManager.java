package com.tencent.android.talk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.tencent.android.talk.core.ConfigHelper;
import com.tencent.android.talk.core.MessageStore;
import com.tencent.android.talk.core.ReceiverRegistry;
import com.tencent.android.talk.model.RegisterInfo;
import com.tencent.android.talk.log.Logger;
import com.tencent.android.talk.identity.MidHelper;
import com.tencent.android.talk.message.MaxIdManager;
import com.tencent.android.talk.net.PicUploader;
import com.tencent.android.talk.service.ServiceManager;
import com.tencent.android.talk.service.util.LocalStore;
import com.tencent.android.talk.service.util.PrefsHelper;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class IMCloudManager {
	final static String TAG = IMCloudManager.class.getSimpleName();
	private static volatile AtomicBoolean initialized = new AtomicBoolean(false);
	public static ConcurrentHashMap callbacks =  new ConcurrentHashMap();// 回调地图
	private static IMCloudCallBackReceiver  callBackReceiver = null;// 回调广播
	private static ConcurrentLinkedQueue sendMsgQueue = new ConcurrentLinkedQueue ();// 消息队列
	private static int registeredAppId = -1;// 已注册的appId，-1表示未注册
	private static String registeredPkgName;
	public static final int TIMEOUT = 1000 * 40;// 超时时间
	public static final int ERRORCODE_TIMEOUT = 1;
	public static final int ERRORCODE_NOT_LOGINED = 2;
	public static final int ERRORCODE_NULL_USERID = 3;
	public static final int ERRORCODE_CHARACTER_ENCODING = 4;
	public static final int ERRORCODE_NULL_MSG = 5;
	public static final int ERRORCODE_NULL_TICKET = 6;
	private static String localUserId = "";// 本地用户id
	static ServiceTimeoutTask serviceTimeoutTask;// 手机mqtt Service启动超时任务
	public static ConcurrentHashMap localSendMsgs = new ConcurrentHashMap();// 本地正在发送或者发送结果还没确定的消息
	private static MqttExpand registerMessage; // 注册消息

	private static boolean init(Context context) {
		if (initialized.get() && registeredAppId != -1)
			return true;

		Logger.verbose(TAG, "Action -> init");
		ConfigHelper.init(context);
		registerReceiver(context);
		checkRegisterInfo(context);
		checkOldService(context);
		initialized.set(true);
		return true;
	}

	private static void checkOldService(Context context) {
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
		Logger.debug(TAG, "stopOldService " + pkgName);
		Intent intent = new Intent("com.tencent.android.talk.action.IM_CLOUD_STOP_SERVICE");
		intent.addCategory(pkgName);
		context.sendBroadcast(intent);
	}

	// 验证usrid
	public static boolean isValidUserId(String userid) {
		if (null == userid)
			return false;

		Matcher mPattern = Pattern.compile("^[0-9a-zA-Z_@.]{0,50}$").matcher(
				userid);
		return mPattern.matches();
	}

	private static void checkRegisterInfo(Context context) {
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

	/**
	 * 启动sdk连接通道
	 * @param context
	 */
	public static void start(Context context) {
		init(context);
		String userId = getLocalUseId(context);
		if (StringUtil.isEmpty(userId))
			startSerivce(context);
		else {
			long maxMsgId = MaxIdManager.getInstance(context).getMaxMsgId(context, userId);
			if (maxMsgId == -1) maxMsgId = 0;
			msgAck(context, userId, MqttWireMessage.getNextMessageId(),AppConfig.getAppId(context), 3,maxMsgId);
		}
	}

	/** 
	 * 拉取并确认消息
	 * @param context 
	 * @param userId 用户id
	 * @param seq  序列号
	 * @param appId 
	 * @param actionType 
	 * @param maxId 消息id
	 */
	public static void msgAck(Context context, String userId, long seq,int appId, int actionType, long maxId) {
		init(context);
		Logger.debug(TAG, "msg Ack with maxMsgId = " + maxId + " userId = "
				+ userId + " seqId = " + seq);
		enqueueAndSend(context, new MqttPubAck(userId, seq, appId, maxId, actionType,(byte) 0));
	}

	public static IMCloudCallback getCallBacks(Long key) {
		try {
			return (IMCloudCallback) callbacks.remove(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * sdk操作的一系列回调
	 * 
	 * @param context
	 * @param messageId
	 * @param cakll
	 */
	public static void addCallBacks(Context context, Long messageId,
			IMCloudCallback cakll) {
		try {
			callbacks.put(messageId, cakll);
			MessageTimeoutTask task = new MessageTimeoutTask(context, messageId);
			timeoutTasks.put(messageId, task);
			ReceiverRegistry.getInstance().postDelayed(task, 1000 * 40);
		} catch (Exception e) {
		}
	}

	static long getServerTime(Context context) {
		IMMessage messageInfo = MessageStore.getLatestTimeInfo(context);
		if (messageInfo.utime > 0 && messageInfo.localTime > 0) 
			return System.currentTimeMillis() + messageInfo.utime	- messageInfo.localTime;
		return System.currentTimeMillis();
	}

	// 保存失败消息到本地数据库
	private static IMMessage saveFailedMsg(Context context, MqttPublish publish) {
		Logger.info(TAG, "Action -> saveFailedMsg");
		if (null == context)
			Logger.warn(TAG, "NULL context");
		long serverTime = getServerTime(context);
		try {
			String messageInfo = new String(publish.getPayloadBytes(), "UTF-8");
			IMMessage ret = new IMMessage(1, publish.getMessageId(), 0,
					publish.useId, publish.topicName, messageInfo, serverTime, 1,publish.type, publish.contextType);
			if (!publish.isResent)
				MessageStore.save(context, ret);
			return ret;
		} catch (Exception e) {
			Logger.debug(TAG, "saveFailedMsg", e);
		}
		return null;
	}

	/**
	 * 重发失败的消息
	 * @param context
	 * @param msg
	 * @param callback
	 */
	public static void reSendFailedMessage(Context context, IMMessage msg,IMCloudCallback callback) {
		switch (msg.msgType) {
		case 0:
			if (msg.contentType == 0) {
				try {
					sendMsgWithSeq(context, msg.toUser, msg.content,0, callback, true, msg.seqId);
				} catch (UnsupportedEncodingException e) {
					Logger.debug(TAG, "ReDendMsgToUseId", e);
					if (null != callback)
						callback.onFail(null, ERRORCODE_CHARACTER_ENCODING,
								"Unsupported character encoding");
				}
			}
			else if (msg.contentType == 1) {
				try {
					if (msg instanceof ImageMessage) {
						ImageMessage imgMsg = (ImageMessage) msg;
						sendMediaMsg(context, msg.toUser, imgMsg.localImageUrl,
								0, callback, true, msg.seqId, 0, null,
								imgMsg.compressPercent);
					}
				} catch (Exception e) {
					if (null != callback)
						callback.onFail(null, ERRORCODE_CHARACTER_ENCODING,
								"Unsupported character encoding");
				}
			} else if (msg.contentType == 2) {
				if (msg instanceof VoiceMessage) {
					VoiceMessage voiceMsg = (VoiceMessage) msg;
					VoiceResult result = new VoiceResult();
					result.fileAbsolutePath = voiceMsg.localVoicePath;
					result.timeLen = voiceMsg.voiceTime;
					try {
						sendMediaMsg(context, msg.toUser, "",
								0, callback, true, msg.seqId, 2, result, -1);
					} catch (Exception e) {
						if (null != callback)
							callback.onFail(null, ERRORCODE_CHARACTER_ENCODING,
									"Unsupported character encoding");
					}
				}
			}

			else
				Logger.warn(TAG, "unknow contenttype " + msg.contentType);
			break;
		case 1:
			if (msg.contentType == 0) {
				try {
					sendMsgWithSeq(context, msg.toUser, msg.content,
							1, callback, true,
							msg.seqId);
				} catch (UnsupportedEncodingException e) {
					Logger.debug(TAG, "ReDendMsgToUseId", e);
					if (null != callback)
						callback.onFail(null, ERRORCODE_CHARACTER_ENCODING,
								"Unsupported character encoding");
				}
			}
			else if (msg.contentType == 1) {
				if (msg instanceof ImageMessage) {
					ImageMessage imgMsg = (ImageMessage) msg;
					try {
						sendMediaMsg(context, msg.toUser, imgMsg.localImageUrl,
								1, callback, true, msg.seqId, 0, null,
								imgMsg.compressPercent);
					} catch (Exception e) {
						if (null != callback)
							callback.onFail(null, ERRORCODE_CHARACTER_ENCODING,
									"Unsupported character encoding");
					}
				}
			} else if (msg.contentType == 2) {
				if (msg instanceof VoiceMessage) {
					VoiceMessage voiceMsg = (VoiceMessage) msg;
					VoiceResult result = new VoiceResult();
					result.fileAbsolutePath = voiceMsg.localVoicePath;
					result.timeLen = voiceMsg.voiceTime;
					try {
						sendMediaMsg(context, msg.toUser, "", 1, callback,
										true, msg.seqId, 2, result, -1);
					} catch (Exception e) {
						if (null != callback)
							callback.onFail(null, ERRORCODE_CHARACTER_ENCODING,
									"Unsupported character encoding");
					}
				}
			} else
				Logger.warn(TAG, "unknow contenttype " + msg.contentType);
			break;
		default:
			break;
		}

	}

	private static Map timeoutTasks = new ConcurrentHashMap();

	/**
	 * 登陆
	 **/
	public static void login(Context context, String userid, String authType,IMCloudCallback callback) {
		init(context);
		if (StringUtil.isEmpty(userid)) {
			if (null != callback)
				callback.onFail(null, ERRORCODE_NULL_USERID, "null userId");
			Logger.warn(TAG, "the useid is null");
			return;
		}

		if (StringUtil.isEmpty(authType)) {
			if (null != callback)
				callback.onFail(null, ERRORCODE_NULL_TICKET, "null ticket");
			Logger.warn(TAG, "the ticket is null");
			return;
		}
		init(context);
		Logger.debug(TAG, "Action -> login");
		Long messageId = MqttWireMessage.getNextMessageId();
		MqttSetUserId setUserIdMsg = new MqttSetUserId(AppConfig
				.getAppId(context), authType + ";" + userid, 1);
		if (null != callback) {
			addCallBacks(context, messageId, callback);
		}
		setUserIdMsg.setMessageId(messageId);
		localSendMsgs.put(messageId, setUserIdMsg);
		enqueueAndSend(context, setUserIdMsg);
	}

	/**删除指定msgid的消息*/
	public static synchronized void removeSendMsgQue(long msgId) {
		if (null != sendMsgQueue && !sendMsgQueue.isEmpty()) {
			try {
				Iterator iterator = sendMsgQueue.iterator();
				MqttWireMessage msg;
				do {
					if (!iterator.hasNext())
						return;
					msg = ((MqttWireMessage) iterator.next());

				} while (msg.getMessageId() != msgId);
				sendMsgQueue.remove(msg);
			} catch (Throwable e) {
				Logger.error(TAG, "removeSendMsgQue", e);
			}
		}
	}

	/**
	 * 登出
	 **/
	public static void unLogin(Context context, String authType, IMCloudCallback callback) {
		unLogin(context, getLocalUseId(context), authType, callback);
	}
	/**
	 * 登出
	 **/
	public static void unLogin(Context context,String userId, String authType, IMCloudCallback callback) {
		init(context);
		if (StringUtil.isEmpty(userId)) {
			if (null != callback)
				callback.onFail(null, ERRORCODE_NOT_LOGINED, "not logined");
			Logger.warn(TAG, "the useid is null");
			return;
		}

		if (StringUtil.isEmpty(authType)) {
			if (null != callback)
				callback.onFail(null, ERRORCODE_NULL_TICKET, "null ticket");
			Logger.warn(TAG, "the ticket is null");
			return;
		}
		init(context);
		Logger.debug(TAG, "Action -> unLogin userId = " + userId);
		System.err.println("Action -> unLogin userId = " + userId);
		Long messageId = MqttWireMessage.getNextMessageId();
		MqttUnSetUseId unsetUserIdMsg = new MqttUnSetUseId(authType + ";"
				+ userId, AppConfig.getAppId(context));
		if (null != callback) {
			addCallBacks(context, messageId, callback);
		}
		unsetUserIdMsg.setMessageId(messageId);
		localSendMsgs.put(messageId, unsetUserIdMsg);
		enqueueAndSend(context, unsetUserIdMsg);
	}

	/**
	 * @param context
	 * @param groupId
	 *            群id,具体聊天界面
	 * @param callback
	 */
	public static void addGroup(Context context, String groupId,
			IMCloudCallback callback) {
		init(context);
		Long messageId = MqttWireMessage.getNextMessageId();
		MqttAddGroup addGroupMsg = new MqttAddGroup(AppConfig.getAppId(context), groupId, 1);
		if (null != callback) {
			addCallBacks(context, messageId, callback);
		}
		addGroupMsg.setMessageId(messageId);
		enqueueAndSend(context, addGroupMsg);
	}

	public static void sendMsgToUserId(final Context context, String userId,
			String message, IMCloudCallback callback) {
		try {
			sendMsgInternal(context, userId, message,
					0, callback, false);
		} catch (Exception e) {
			Logger.debug(TAG, "sendMsgToUseId", e);
			if (null != callback)
				callback.onFail(null, ERRORCODE_CHARACTER_ENCODING,
						"Unsupported character encoding");
		}
	}
	/**
	 * 发送消息到群
	 */
	public static void sendMsgToGroupId(Context context, String groupId,
			String msg, IMCloudCallback callback) {
		try {
			sendMsgInternal(context, groupId, msg,
					1, callback, false);
		} catch (Exception e) {
			Logger.debug(TAG, "sendMsgToGroupId", e);
			if (null != callback)
				callback.onFail(null, ERRORCODE_CHARACTER_ENCODING,
						"Unsupported character encoding");
		}
	}

	// 发送消息的统一方法
	private static void sendMsgInternal(Context context, String userId,
			String message, int msgType, IMCloudCallback callback,
			boolean isResend) throws UnsupportedEncodingException {
		sendMsgWithSeq(context, userId, message, msgType, callback, isResend,
				0);
	}

	// 以带具体序列号的方式发送消息,统一用此方法
	private static void sendMsgWithSeq(Context context, String userId,
			String message, int msgType, IMCloudCallback callback,
			boolean isResend, long msgSeq) throws UnsupportedEncodingException {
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
	 * 发送 消息到群内所有成员，先将msg包装成mqttpublish, 然后添加到发送队列中，并且从本地保持一份，持续跟踪消息发送结果
	 */
	public static void sendMsgToGroup(Context context, final String topicName,final String msg, IMCloudCallback callback) {
		try {
			init(context);
			Long messageId = MqttWireMessage.getNextMessageId();
			MqttPublish mPublish = new MqttPublish(topicName,1, getLocalUseId(context),	AppConfig.getAppId(context),	new MqttMessage(msg.getBytes("UTF-8")));
			if (null != callback) {
				addCallBacks(context, messageId, callback);// 加入hashMap
			}
			mPublish.setMessageId(messageId);
			localSendMsgs.put(messageId, mPublish);// 加入hashMap
			enqueueAndSend(context, mPublish);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * 将mqttMessage入队，并检查队列是否为空
	 * 
	 * @param mqttMessage
	 * @return void
	 */
	private static synchronized void addToSendQueue(Context context,
			MqttWireMessage mqttMessage) {

		if (isRegisterMqttWireMessage(mqttMessage)) {// 如果是注册消息
			if (null != sendMsgQueue && !sendMsgQueue.isEmpty()) {
				if (isRegisterMqttWireMessage((MqttWireMessage) sendMsgQueue
						.peek())) return;
				Logger.debug(TAG,"Already have other msgs, insert the register pkg in the head");
				ConcurrentLinkedQueue mSendMsgQueue = new ConcurrentLinkedQueue();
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
		if (LocalStore.isServiceRunning(context)) {
			startSerivce(context);// 尝试启动服务
		} else if (!serviceStarted) {
			sendQueMsgs(context);
		} else {
			Logger.debug(TAG, "Service is still starting, but not still not register the broadcast");
			ReceiverRegistry.getInstance().postDelayed(new ServiceStartRetryTask(context), 1000);
		}
	}

	private static ServiceStartReceiver serviceStartReceiver; 
	static volatile boolean serviceStarted = false;

	public static synchronized void startSerivce(Context context) {
		try {
			if (!serviceStarted) {
				Logger.debug(TAG, "try start serive");
				if (null == serviceStartReceiver) {
					serviceStartReceiver = new ServiceStartReceiver(context);
				}
				serviceStarted = true;
				context.registerReceiver(serviceStartReceiver, new IntentFilter("com.tencent.android.talk.action.SERVICE_START"));
				if (null == serviceTimeoutTask) {
					serviceTimeoutTask = new ServiceTimeoutTask();
				}
				ReceiverRegistry.getInstance().remove(serviceTimeoutTask);
				ReceiverRegistry.getInstance().postDelayed(
						serviceTimeoutTask,
						1000 * 8);
				ConfigHelper.refresh(context);
			}
		} catch (Exception e) {
			Logger.info(TAG, "startSerivce", e);
		}
	}

	/**
	 * 判断一条消息是不是是注册消息
	 * 
	 * @param message
	 * @return boolean
	 */
	public static boolean isRegisterMqttWireMessage(MqttWireMessage message) {
		if (message.getType() == 15
				&& message instanceof MqttExpand) {
			MqttExpand expand = (MqttExpand) message;
			if (expand.command == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 快速将队列消息发送出去
	 * 
	 * @param context
	 * @return void
	 */
	public static synchronized void sendQueMsgs(Context context) {
		Logger.verbose(TAG, "Sdk sendQueMsgs with size = "
				+ sendMsgQueue.size());
		try {
			if (null != sendMsgQueue) {
				while (!sendMsgQueue.isEmpty()) {
					if (registeredAppId == -1) {
						if (isRegisterMqttWireMessage((MqttWireMessage) sendMsgQueue
								.peek())) {
							sendMQTTMsg(context,
									(MqttWireMessage) sendMsgQueue.poll());
							ServiceManager.getInstance(context).onRegisterSent();
						} else {
							Logger.debug(TAG,
									"The head of the queue msg is not the register pkg");
						}
						return;
					}
					MqttWireMessage msg = (MqttWireMessage) sendMsgQueue.poll();
					if (!isRegisterMqttWireMessage(msg))
						sendMQTTMsg(context, msg);
				}
			}
		} catch (Throwable e) {
			Logger.debug(TAG, "sendQueMsgs", e);
		}
	}

	/** 获取本地userid */
	public static String getLocalUseId(Context context) {
		if (StringUtil.isEmpty(localUserId))
			localUserId = PrefsHelper.getString(context, "com.tencent.im.userid","");
		return localUserId;
	}

	/**
	 * 保存 userid
	 * 
	 * @param context
	 * @param str
	 * @return void
	 */
	public static void setLocalUseId(Context context, String str) {
		if (null == str)
			str = "";
		String arrayOfString[] = str.split(";");
		if (arrayOfString.length < 2)
			return;
		if (null != arrayOfString[1] && arrayOfString[1].equals(localUserId))
			return;
		localUserId = arrayOfString[1];
		PrefsHelper.putString(context, "com.tencent.im.userid", arrayOfString[1]);
	}

	/**
	 * 传入本地图片url,发送图片到userid
	 */
	public static void sendImageToUserId(Context context, String toUser, String localImage, IMCloudCallback callback) {
		sendImageToUserId(context, toUser, localImage, 30, callback);
	}
	/**
	 * 传入本地图片url,发送图片到userid
	 */
	public static void sendImageToUserId(Context context, String toUser, String localImage, int compressPercent, IMCloudCallback callback) {
		try {
			sendMediaMsg(context, toUser, localImage, 0,callback, false,0,0,null, compressPercent);
		} catch (Exception e) {
			Logger.debug(TAG, "sendImageToUserId", e);
			if (null != callback)
				callback.onFail(null, ERRORCODE_CHARACTER_ENCODING,"Unsupported character encoding");
		}
	}

	/***
	 * 发送图片，到群id
	 */
	public static void sendImageToGroupId(Context context, String groupId,
			String localImage, IMCloudCallback callback) {
		sendImageToGroupId(context, groupId, localImage, 30, callback);
	}

	/***
	 * 发送图片，到群id,可设置压缩比例
	 */
	public static void sendImageToGroupId(Context context, String groupId,
			String localImage, int compressPercent, IMCloudCallback callback) {
		try {
			sendMediaMsg(context, groupId, localImage,
					1, callback, false, 0,
					0, null, compressPercent);
		} catch (Exception e) {
			Logger.debug(TAG, "sendImageToGroupId", e);
			if (null != callback)
				callback.onFail(null, ERRORCODE_CHARACTER_ENCODING,
						"Unsupported character encoding");
		}
	}

	/**
	 * 传入voiceResult，发送语音到userid
	 */
	public static void sendVoiceToUserId(Context context, String toUser,
			VoiceResult voiceResult, IMCloudCallback callback) {
		try {
			sendMediaMsg(context, toUser, null, 0,
					callback, false, 0, 2, voiceResult, -1);
		} catch (Exception e) {
			Logger.debug(TAG, "sendVoiceToUserId", e);
			if (null != callback)
				callback.onFail(null, ERRORCODE_CHARACTER_ENCODING,
						"Unsupported character encoding");
		}
	}

	/**
	 * 传入voiceResult，发送语音到组id
	 */
	public static void sendVoiceToGroupId(Context context, String groupId,
			VoiceResult voiceResult, IMCloudCallback callback) {
		try {
			sendMediaMsg(context, groupId, null,
					1, callback, false, 0,
					2, voiceResult, -1);
		} catch (Exception e) {
			Logger.debug(TAG, "sendVoiceToGroupId", e);
			if (null != callback)
				callback.onFail(null, ERRORCODE_CHARACTER_ENCODING,
						"Unsupported character encoding");
		}
	}

	/**
	 * 更新数据库消息
	 * 
	 * @return void
	 */
	public static void updateIMMessage(Context context, IMMessage message) {
		MessageStore.save(context, message);
	}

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
		ArrayList fileList = new ArrayList();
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
				new SendResultCallback(publish, context, contentType, localUrl,
						toUser, msgType, compressPercent, voiceResult, callback,
						isResend), contentType, compressPercent, timeLen);
	}

	/**
	 * 获取指定userid消息
	 * 
	 * @param context
	 * @param fromUser
	 * @param start
	 * @param number
	 * @return List
	 */
	public static List getHistoryMessagesOfUserId(Context context,String fromUser, int start, int number) {
		return MessageStore.getMessages(context, fromUser,0, start, number);
	}

	/**
	 * 获取指定userid的历史消息数
	 */
	public static int getHistoryMessagesCountOfUserId(Context context,
			String userId) {
		return MessageStore.getMessageCount(context, userId,
				0);
	}

	/***
	 * 获取指定群id的历史消息数
	 */
	public static int getHistoryMessagesCountOfGroupId(Context context,
			String groupId) {
		return MessageStore.getMessageCount(context, groupId,
				1);
	}

	/**
	 * 获取指定群id的历史消息
	 * 
	 * @param context
	 * @param groupId
	 * @param start
	 * @param number
	 * @return List
	 */
	public static List getHistoryMessagesOfGroupId(Context context,
			String groupId, int start, int number) {
		return MessageStore.getMessages(context, groupId,
				1, start, number);
	}

	/**
	 * 查询userid状态，当前为空实现
	 */
	public static void getUseIdStatus(Context context, String userid,
			String ticket, IMCloudCallback callback) {
	}

	/**
	 * 注册广播与handler
	 */
	public static void registerReceiver(Context context) {
		try {
			if (null == callBackReceiver) {
				callBackReceiver = new IMCloudCallBackReceiver();
				IntentFilter callbackIntentFilter = new IntentFilter(
						"com.tencent.android.talk.action.INTERNAL_MQTT_CALLBACKMESSAGE");
				callbackIntentFilter.addCategory(context.getPackageName());
				IntentFilter pushIntentFilter = new IntentFilter(
						context.getPackageName() + ".IM_PUSH_MESSAGE");
				context.registerReceiver(callBackReceiver, callbackIntentFilter);
				context.registerReceiver(callBackReceiver, pushIntentFilter);
			}

		} catch (Exception e) {
			Logger.error("", "registerReceiver error", e);
		}

	}

	/**
	 * mqtt 消息发送到service端
	 */
	public static void sendMQTTMsg(Context context, MqttWireMessage msg) {
		Logger.debug(TAG, "sendMQTTMsg " + msg);
		Intent actionIntent = new Intent("com.tencent.android.talk.action.INTERNAL_MQTT_ACTION_MESSAGE");
		actionIntent.putExtra("msg", msg);
		context.sendBroadcast(actionIntent);

	}

	/**
	 * 从mqtt消息得到消息的状态，进行回调处理
	 * 
	 * @return void
	 */
	public static void handleCallBackMsg(final Context context, MqttWireMessage msg) {
		Logger.debug(TAG, "handleCallBackMsg" + msg);
		int retMsg = 0;
		if (msg.getType() == 15) {// 扩展类型的消息
			if (msg instanceof MqttExpandAck) {
				MqttExpandAck expandAck = (MqttExpandAck) msg;
				if (expandAck.command == 2) {// 注册返回
					handleRegisterCallback(context, expandAck);
					return;
				}
			}
		} else if (msg.getType() == 9) {
			retMsg = handleLoginAck(context, msg);
		} else if (msg.getType() == 11) {
			retMsg = handleUnLoginAck(context, msg);
		} else if (msg.getType() == 4) {
			retMsg = handleSendAck(context, msg);
			return;
		}
		dispatchCallback(msg, retMsg, null);// 回调
	}

	private static void dispatchCallback(MqttWireMessage msg, int retMsg,
			Object extro) {
		Long msgId = msg.getMessageId();
		IMCloudCallback callBack = getCallBacks(msgId);
		if (null == callBack) {
			Logger.warn(TAG, "handleCallBackMsg null callback with id = "
					+ msgId);
			return;
		}
		MessageTimeoutTask task = (MessageTimeoutTask) timeoutTasks.get(msgId);
		if (null != task)
			ReceiverRegistry.getInstance().remove(task);

		if (retMsg == 0)
			ReceiverRegistry.getInstance().post(
					new CallbackSuccessTask(callBack, extro));
		else
			ReceiverRegistry.getInstance().post(
					new CallbackFailTask(callBack, extro, retMsg));
	}

	private static int handleSendAck(Context context, MqttWireMessage msg) {
		long msgTime = 0;
		IMMessage extro = null;
		int retMsg = getReturnCode(msg);
		MqttWireMessage pubMsg = (MqttWireMessage) localSendMsgs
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
				extro = imMsg;
				MessageStore.save(context, imMsg);
			} catch (Exception e) {
				Logger.debug(TAG, "handlerPubAckAction", e);
			}
		}

		dispatchCallback(msg, retMsg, extro);
		return retMsg;
	}

	private static int handleUnLoginAck(Context context, MqttWireMessage msg) {
		int retMsg;
		Logger.debug(TAG, "Action -> handlerUnLoginAction");
		retMsg = getReturnCode(msg);
		MqttWireMessage setUseMsg = (MqttWireMessage) localSendMsgs
				.remove(msg.getMessageId());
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

	/***
	 * ack消息返回码
	 */
	public static int getReturnCode(MqttWireMessage msg) {
		int retMsg = 0;
		if (msg instanceof MqttAck) {
			retMsg = ((MqttAck) msg).returnCode;
			if (retMsg != 0)
				return retMsg;
		}
		return retMsg;
	}
	private static int handleLoginAck(Context context, MqttWireMessage msg) {
		int retMsg;
		retMsg = getReturnCode(msg);
		MqttWireMessage setUseMsg = (MqttWireMessage) localSendMsgs.remove(msg.getMessageId());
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

	public static void handleRegisterCallback(Context context,
			MqttExpandAck expandAck) {
		Logger.debug(TAG, "handleRegisterCallback");
		String str = expandAck.resultJson;
		if (!StringUtil.isEmpty(str)) {
			try {
				JSONObject mJSONObject = new JSONObject(str);
				String name = mJSONObject.optString("pkg_name", null);
				int versionId = mJSONObject.optInt("app_id", 0);
				String key = mJSONObject.optString("ver", null);
				if (versionId != 0 && !StringUtil.isEmpty(name)
						&& !StringUtil.isEmpty(key)) {
					registeredAppId = versionId;
					registeredPkgName = name;
					RegisterInfo info = new RegisterInfo(versionId, name, key,
							"", 0);
					AndroidUtil.getPreferenceManager(context).putPrivate(
							"com.tencent.im.registerinfo", info.toJson());
					PrefsHelper.putString(
							context,
							StringUtil
									.toKey("com.tencent.im.registerinfo"),
							ConfigHelper.encrypt(context, info.toJson()));

				}
				sendQueMsgs(context);
			} catch (Exception e) {
				Logger.debug(TAG, "handleRegisterCallBack error", e);
			}
		}
	}

	public static void startVoiceRecorder(Context context, Handler handler,
			String path, int maxTime) {
		VoiceRecorder recorder = VoiceRecorder.getInstance(handler, context);
		recorder.startRecording(path, maxTime);
	}

	public static void discardVoiceRecorder(Context context) {
		VoiceRecorder recorder = VoiceRecorder.getInstance(null, context);
		recorder.stopRecording();
	}

	public static VoiceResult stopVoiceRecorder(Context context) {
		VoiceRecorder recorder = VoiceRecorder.getInstance(null, context);
		return recorder.stopAndGetResult();
	}

	private static Boolean speakerSetting = null;

	public static void setSettingSpeaker(Context context, boolean b) {
		speakerSetting = b;
		PrefsHelper.putBoolean(context, "imcloud_auto_speeker_flag", b);
	}

	public static boolean getSettingSpeakerOn(Context context) {
		if (null == context)
			return true;
		if (null == speakerSetting)
			speakerSetting = PrefsHelper.getBoolean(context,
					"imcloud_auto_speeker_flag", true);
		return speakerSetting;
	}

	private static Boolean autoSwitchSetting = null;

	public static void setEnableAutoSwitch(Context context, boolean b) {
		autoSwitchSetting = b;
		PrefsHelper.putBoolean(context, "imcloud_auto_switch_flag", b);
	}

	public static boolean getEnableAutoSwitch(Context context) {
		if (null == context)
			return false;
		if (null == autoSwitchSetting)
			autoSwitchSetting = PrefsHelper.getBoolean(context,
					"imcloud_auto_switch_flag", false);
		return autoSwitchSetting;
	}

	public static void switch2TestEnv(Context context) {
		PrefsHelper.putBoolean(context, "imcloud_is_test_env", true);
	}

	public static void switch2ProductEnv(Context context) {
		PrefsHelper.putBoolean(context, "imcloud_is_test_env", false);
	}

	// 不声明受检异常地重新抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
