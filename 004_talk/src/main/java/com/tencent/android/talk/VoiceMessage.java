/*
 * Voice message that adds the remote url, the local file path and the duration. Both constructors
 * force contentType to MESSAGE_CONTENT_VOICE. The second builds from an existing message and also
 * carries over its localTime, which the base constructors never set.
 */
package com.tencent.android.talk;

public class VoiceMessage extends IMMessage {

	private static final long serialVersionUID = 7410285382332024079L;

	public String remoteVoicePath;

	public int voiceTime;

	public String localVoicePath; //上傳並壓縮之後，保存的本地語音地址

	public VoiceMessage(int sentFlag, long seqId, long msgId, String from_user, String to_user, String content, long utime,
			int type, int msgType, String voicePath, String voiceLocalPath, int voiceTime) {
		super(sentFlag, seqId, msgId, from_user, to_user, content, utime, type, msgType, IMMessage.MESSAGE_CONTENT_VOICE);
		this.remoteVoicePath = voicePath;
		this.voiceTime = voiceTime;
		this.localVoicePath = voiceLocalPath;
	}

	/**
	 * Copies only the base fields of msg; the voice fields always come from the arguments, even if
	 * msg is already a VoiceMessage.
	 */
	public VoiceMessage(IMMessage msg, String voicePath, String voiceLocalPath, int voiceTime) {
		super(msg.sentFlag, msg.seqId, msg.msgId, msg.fromUser, msg.toUser, msg.content, msg.utime,
				msg.type, msg.msgType, IMMessage.MESSAGE_CONTENT_VOICE);
		this.remoteVoicePath = voicePath;
		this.voiceTime = voiceTime;
		this.localVoicePath = voiceLocalPath;
		this.localTime = msg.localTime;
	}

	@Override
	public String toString() {
		// Appends the remote path and duration to the base JSON, but not the local path.
		return super.toString() + "\n [voicePath=" + remoteVoicePath + ", voiceTime=" + voiceTime + "]";
	}

}
