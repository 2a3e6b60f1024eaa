package com.tencent.android.talk;

import java.io.Serializable;

import org.json.JSONObject;

public class IMMessage implements Serializable {

	private static final long serialVersionUID = 8161317687030684208L;

	public long seqId;// 消息序列号
	public long msgId; // 服务器返回的消息ID
	public String fromUser;
	public String toUser;
	public String content;
	public long utime;// 服务器返回的消息时间戳

	public long localTime;// 发送消息时本地的时间

	public final static int TYPE_RECEIVED = 0;
	public final static int TYPE_SENT = 1;
	public int sentFlag;

	public final static int SENT_STATUS_SUCCEED = 0; // 发送消息成功
	public final static int SENT_STATUS_FAILED = 1; // 发送消息失败
	public final static int SENT_STATUS_UNKOWN = 2; // 发送结果未知
	public final static int SENT_STATUS_INPROGRESS = 3; // 发送中
	public final static int SENT_STATUS_RESEND = 4; // 重发
	public int type; // 消息类型，发出/接收

	public final static int MESSAGE_TYPE_NORMAL = 0; // 一般消息
	public final static int MESSAGE_TYPE_GROUP = 1; // 群组消息
	public int msgType; // 消息类型

	public final static int MESSAGE_CONTENT_TEXT = 0; // 文本消息
	public final static int MESSAGE_CONTENT_IMAGE = 1; // 图片消息
	public final static int MESSAGE_CONTENT_VOICE = 2; // 语音消息
	public int contentType; // 消息类型

	public IMMessage() {

	}

	public IMMessage(int sentStatus, long seqId, long msgId, String fromUser,
			String toUser, String content, long utime, int type) {
		this(sentStatus, seqId, msgId, fromUser, toUser, content, utime, type,
				0);
	}

	public IMMessage(int sentStatus, long seqId, long msgId, String fromUser,
			String toUser, String content, long utime, int type, int msgType) {
		this(sentStatus, seqId, msgId, fromUser, toUser, content, utime, type,
				msgType, 0);
	}

	public IMMessage(int sentStatus, long seqId, long msgId, String fromUser,
			String toUser, String content, long utime, int type, int msgType,
			int contentType) {
		this.seqId = seqId;
		this.msgId = msgId;
		this.fromUser = fromUser;
		this.toUser = toUser;
		this.content = content;
		this.utime = utime;
		this.type = type;
		this.sentFlag = sentStatus;
		this.msgType = msgType;
		this.contentType = contentType;
	}

	@Override
	public String toString() {
		return toJSONString();
	}

	public String toJSONString() {
		JSONObject json = null;

		try {
			json = new JSONObject();
			json.put("seqId", seqId);
			json.put("msgId", msgId);
			json.put("fromUser", fromUser);
			json.put("toUser", toUser);
			json.put("content", content);
			json.put("utime", utime);
			json.put("localTime", localTime);
			json.put("sentFlag", sentFlag);
			json.put("type", type);
			json.put("msgType", msgType);
			json.put("contentType", contentType);

			return json.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
