package com.tencent.android.talk;

/**
 * 压缩之后的结果保存类
 */
public class VoiceResult {

	/** 语音存放地址**/
	public String fileAbsolutePath;

	/**语音长度**/
	public int timeLen;

}
