package com.tencent.android.talk;

public class ImageMessage extends IMMessage {

	private static final long serialVersionUID = 302010447523070560L;

	/** 小縮略圖地址，用於聊天面板 */
	public String smallImageUrl;

	/** 原文真實地址，保留原來的尺寸大小 */
	public String rawImageUrl;

	/** 原大圖地址，用於放大、預覽等操作，通常爲原尺寸的縮小版 */
	public String bigImageUrl;

	/** 本機發送的圖片記錄，圖片路徑 */
	public String localImageUrl; //上傳並壓縮之後，保存的本地圖片地址

	/** 壓縮比例，-1 表示未指定 */
	public int compressPercent = -1;

	public ImageMessage(int sentFlag, long seqId, long msgId, String from_user, String to_user, String content, long utime,
			int type, int msgType, int contentType, String samllImageUrl, String normalIamgeUrl, String largeImageUrl, String localImageUrl, int compress) {
		super(sentFlag, seqId, msgId, from_user, to_user, content, utime, type, msgType, contentType);
		this.smallImageUrl = samllImageUrl;
		this.rawImageUrl = normalIamgeUrl;
		this.bigImageUrl = largeImageUrl;
		this.localImageUrl = localImageUrl;
		this.compressPercent = compress;
	}

	public ImageMessage(IMMessage msg, String samllImageUrl, String normalIamgeUrl, String largeImageUrl, String localImageUrl, int compress) {
		this(msg.sentFlag, msg.seqId, msg.msgId, msg.fromUser, msg.toUser, msg.content, msg.utime,
				msg.type, msg.msgType, msg.contentType, samllImageUrl, normalIamgeUrl, largeImageUrl, localImageUrl, compress);
		this.localTime = msg.localTime;
	}

	public ImageMessage(IMMessage msg, String samllImageUrl, String normalIamgeUrl, String largeImageUrl, String localImageUrl) {
		this(msg.sentFlag, msg.seqId, msg.msgId, msg.fromUser, msg.toUser, msg.content, msg.utime,
				msg.type, msg.msgType, msg.contentType, samllImageUrl, normalIamgeUrl, largeImageUrl, localImageUrl, -1);
		this.localTime = msg.localTime;
	}

	@Override
	public String toString() {
		return super.toString() + "\n [smallImageUrl=" + smallImageUrl + ", rawImageUrl=" + rawImageUrl + ", bigImageUrl="
				+ bigImageUrl + ", localImageUrl=" + localImageUrl + "]";
	}

}
