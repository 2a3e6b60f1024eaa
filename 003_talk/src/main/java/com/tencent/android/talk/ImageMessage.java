/*
 * An IMMessage that also carries small, raw, big and local image locations plus a compression
 * percent. The constructors either take every field or copy the base fields from an existing
 * IMMessage.
 */
package com.tencent.android.talk;

public class ImageMessage extends IMMessage {

	private static final long serialVersionUID = 302010447523070560L;

	public String smallImageUrl;
	public String rawImageUrl;
	public String bigImageUrl;
	public String localImageUrl;

	/**
	 * -1 marks "no compression percent given"; the five-argument copy constructor passes this
	 * value.
	 */
	public int compressPercent = -1;

	public ImageMessage(int sentFlag, long seqId, long msgId, String fromUser,
			String toUser, String content, long utime, int type, int msgType,
			int contentType, String smallImageUrl, String rawImageUrl,
			String bigImageUrl, String localImageUrl, int compressPercent) {

		super(sentFlag, seqId, msgId, fromUser, toUser, content, utime, type,
				msgType, contentType);

		this.smallImageUrl = smallImageUrl;
		this.rawImageUrl = rawImageUrl;
		this.bigImageUrl = bigImageUrl;
		this.localImageUrl = localImageUrl;
		this.compressPercent = compressPercent;
	}

	public ImageMessage(IMMessage msg, String smallImageUrl,
			String rawImageUrl, String bigImageUrl, String localImageUrl,
			int compressPercent) {
		this(msg.sentFlag, msg.seqId, msg.msgId, msg.fromUser, msg.toUser,
				msg.content, msg.utime, msg.type, msg.msgType, msg.contentType,
				smallImageUrl, rawImageUrl, bigImageUrl, localImageUrl,
				compressPercent);

		// localTime is not a parameter of the full constructor, so each copy constructor sets it
		// after delegating to keep the source message's value.
		this.localTime = msg.localTime;
	}

	public ImageMessage(IMMessage msg, String smallImageUrl,
			String rawImageUrl, String bigImageUrl, String localImageUrl) {
		this(msg.sentFlag, msg.seqId, msg.msgId, msg.fromUser, msg.toUser,
				msg.content, msg.utime, msg.type, msg.msgType, msg.contentType,
				smallImageUrl, rawImageUrl, bigImageUrl, localImageUrl, -1);

		this.localTime = msg.localTime;
	}

	@Override
	public String toString() {
		// compressPercent is left out of this text.
		return super.toString() + "\n [smallImageUrl=" + smallImageUrl
				+ ", rawImageUrl=" + rawImageUrl + ", bigImageUrl="
				+ bigImageUrl + ", localImageUrl=" + localImageUrl + "]";
	}

}
