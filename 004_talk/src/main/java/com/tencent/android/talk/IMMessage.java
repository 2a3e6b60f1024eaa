/*
 * Serializable message entity used for both received and sent messages. Its fields are public and
 * set directly by callers. The int constants define the allowed values for sentFlag, type, msgType
 * and contentType. The shorter constructors chain to the full one and default msgType and
 * contentType to 0, which means normal and text. toString returns the JSON form from toJSONString.
 */
package com.tencent.android.talk;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * IM cloud的消息实体类.
 * 
 */

public class IMMessage implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as it is unchanged.
	 */
	private static final long serialVersionUID = 8161317687030684208L;

	/**
	 * 消息的ID
	 * 不唯一
	 */
	public long seqId;

	/* 消息的ID.
	 * 唯一.
	 *
	 */
	public long msgId;

	/** 发送人. */
	public String fromUser;

	/** 接收人. */
	public String toUser;

	/**
	 * No constructor sets this, so it stays 0 until a caller assigns it.
	 */
	public long localTime;

	/** 消息内容. */
	public String content;

	/** 消息发送时间. */
	public long utime;

	/*消息是否已發送成功*/
	/**
	 * 消息发送成功
	 */
	public static final int SENT_STATUS_SUCCEED = 0;

	/**
	 * 消息发送失败
	 */
	public static final int SENT_STATUS_FAILED = 1;

	/**
	 * 消息未知状态
	 */
	public static final int SENT_STATUS_UNKOWN = 2;

	/**
	 * 消息发送中
	 */
	public static final int SENT_STATUS_INPROGRESS = 3;

	/**
	 * 重发的消息
	 */
	public static final int SENT_STATUS_RESEND = 4;

	/**
	 * Holds one of the SENT_STATUS values; the receiver passes TYPE_RECEIVED here, whose value 0
	 * equals SENT_STATUS_SUCCEED.
	 */
	public int sentFlag;

	/**
	 * 接收的消息来源
	 */
	public static final int TYPE_RECEIVED = 0;

	/**
	 * 发送出去的消息
	 */
	public static final int TYPE_SENT = 1;

	//消息的来源。自己的消息（发送出来的）或接收的消息
	public int type;

	/**
	 * 普通点到点消息
	 */
	public static final int MESSAGE_TYPE_NORMAL = 0;

	/**
	 * 群组消息
	 */
	public static final int MESSAGE_TYPE_GROUP = 1;

	//消息类型
	public int msgType;

	/**
	 * 文本类型消息
	 */
	public static final int MESSAGE_CONTENT_TEXT = 0;

	/**
	 * 图片类型消息
	 */
	public static final int MESSAGE_CONTENT_IMAGE = 1;

	/**
	 * 语音消息
	 */
	public static final int MESSAGE_CONTENT_VOICE = 2;

	//消息内容类型
	public int contentType;

	/**
	 * Leaves every field at its default, 0 or null.
	 */
	public IMMessage() {
	}

	public IMMessage(int sentFlag, long seqId, long msgId, String from_user, String to_user, String content, long utime, int type) {
		this(sentFlag, seqId, msgId, from_user, to_user, content, utime, type, 0, 0);
	}

	public IMMessage(int sentFlag, long seqId, long msgId, String from_user, String to_user, String content, long utime, int type, int msgType) {
		this(sentFlag, seqId, msgId, from_user, to_user, content, utime, type, msgType, 0);
	}

	/**
	 * Full constructor; every other constructor ends here, and localTime is left for callers to
	 * set.
	 */
	public IMMessage(int sentFlag, long seqId, long msgId, String from_user, String to_user, String content, long utime,
			int type, int msgType, int contentType) {
		this.seqId = seqId;
		this.msgId = msgId;
		this.fromUser = from_user;
		this.toUser = to_user;
		this.content = content;
		this.utime = utime;
		this.type = type;
		this.sentFlag = sentFlag;
		this.msgType = msgType;
		this.contentType = contentType;
	}

	@Override
	public String toString() {
		return toJSONString();
	}

	/**
	 * To json string.
	 *
	 * @return the string
	 */
	public String toJSONString() {
		// The org.json put method drops a key whose value is null, so null users or content are
		// simply absent; any exception makes this return null, and so does toString.
		try {
			JSONObject js = new JSONObject();
			js.put("seqId", this.seqId);
			js.put("msgId", this.msgId);
			js.put("fromUser", this.fromUser);
			js.put("toUser", this.toUser);
			js.put("content", this.content);
			js.put("utime", this.utime);
			js.put("localTime", this.localTime);
			js.put("sentFlag", this.sentFlag);
			js.put("type", this.type);
			js.put("msgType", this.msgType);
			js.put("contentType", this.contentType);
			return js.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
