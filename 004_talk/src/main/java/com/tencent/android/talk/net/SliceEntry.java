/*
 * Serializable record of one slice: picture MD5, index and success flag. UploadOperate keeps one
 * instance and overwrites its MD5 and index when the server reports a failed fragment for a known
 * picture; callers read it through getSliceEntry.
 */
package com.tencent.android.talk.net;

import java.io.Serializable;

/**
 * @className SliceEntry
 * @description 待上传的片段
 */
public class SliceEntry implements Serializable {

	private static final long serialVersionUID = 2916279598501610292L;

	private String picMD5 = "";
	private boolean isSuccess = false;
	private int index = 0;

	public void setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public boolean getIsSuccess() {
		return isSuccess;
	}

	public void setPicMD5(String picMD5) {
		this.picMD5 = picMD5;
	}

	public String getPicMD5() {
		return picMD5;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

}
