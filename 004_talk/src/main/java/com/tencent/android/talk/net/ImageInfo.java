/*
 * Serializable record of one picture uploaded in pieces: whole-picture MD5, byte length, path and
 * a list of SliceInfo pieces. UploadOperate finds pictures by MD5 in a map of these. It reads a
 * slice's buffer, MD5, length and index to build a fragment request, and marks the slice
 * successful when the server confirms it. The second set of accessors at the end forwards to the
 * first, so both sets of names reach the same fields.
 */
package com.tencent.android.talk.net;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.http.HttpEntity;

/**
 * @className ImageInfo
 * @description ：图片信息
 */
public class ImageInfo implements Serializable {
	/**
	 * @ClassName: ImageInfo
	 * @Description: 片段信息
	 */
	public static class SliceInfo extends ImageInfo {

		private static final long serialVersionUID = 2122996296579441034L;

		private int nStartPos = 1; // 起始位置

		private byte[] mBufferSize; // 缓冲区
		/**
		 * This index is separate from the inherited one: getIndex and setIndex are overridden, so
		 * on a SliceInfo every call, including setState and getState, uses this field.
		 */
		private int index = 0;
		private String sliceMD5 = ""; // 片段md5
		private HttpEntity mEntity = null; // 请求体
		/**
		 * setIsSuccess and setSuccess both write this field, and getIsSuccess and isSuccess both
		 * read it; UploadOperate sets it on a 10000 reply.
		 */
		private boolean isSuccess = false; // 是否上传成功
		private int fragmentLength = 1; //块的大小

		public int getFragmentLength() {
			return fragmentLength;
		}

		public void setFragmentLength(int fragmentLength) {
			this.fragmentLength = fragmentLength;
		}

		public void setIsSuccess(boolean isSuccess) {
			this.isSuccess = isSuccess;
		}

		public boolean getIsSuccess() {
			return isSuccess;
		}

		public int getnStartPos() {
			return nStartPos;
		}

		public void setnStartPos(int nStartPos) {
			this.nStartPos = nStartPos;
		}

		public byte[] getmBufferSize() {
			return mBufferSize;
		}

		public void setmBufferSize(byte[] mBufferSize) {
			this.mBufferSize = mBufferSize;
		}

		public String getSliceMD5() {
			return sliceMD5;
		}

		public void setSliceMD5(String sliceMD5) {
			this.sliceMD5 = sliceMD5;
		}

		public void setEntity(HttpEntity entity) {
			this.mEntity = entity;
		}

		public HttpEntity getEntity() {
			return mEntity;
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.tencent.android.talk.net.ImageInfo#getIndex()
		 */
		@Override
		public int getIndex() {
			return index;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.tencent.android.talk.net.ImageInfo#setIndex(int)
		 */
		@Override
		public void setIndex(int index) {
			this.index = index;
		}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public boolean isSuccess() {
		return this.isSuccess;
	}

	public void setStartPos(int startPos){
		// Writes the same field as setnStartPos; getBuffer and setBuffer likewise share
		// mBufferSize with getmBufferSize and setmBufferSize.
		nStartPos = startPos;
	}
	
	public byte[] getBuffer(){
		return mBufferSize; 
	}
	
	public void setBuffer(byte[] buffer){
		mBufferSize = buffer;
	}
	}

	private static final long serialVersionUID = -7309491231591379823L;

	private String picMD5 = ""; // 图片md5
	private int length = 0; // 图片长度
	private String path = ""; // 图片路径

	/**
	 * getSliceInfoList, getSlices and getSliceList all return this list itself, so callers add and
	 * change slices in place.
	 */
	private ArrayList<SliceInfo> sliceInfoList = new ArrayList<SliceInfo>(); // 分片列表
	/**
	 * Kept separate from index; neither setter checks ranges.
	 */
	private int indexPos = 0;
	private int index = 0;

	public int getIndexPos() {
		return indexPos;
	}

	public void setIndexPos(int index) {
		this.indexPos = index;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getLength() {
		return length;
	}

	public void setPicMD5(String MD5) {
		this.picMD5 = MD5;
	}

	public String getPicMD5() {
		return picMD5;
	}

	public ArrayList<SliceInfo> getSliceInfoList() {
		return sliceInfoList;
	}

	/* 003's names for the members above */

	public void setFilePath(String path) {
		setPath(path);
	}

	public String getFilePath() {
		return getPath();
	}

	public void setState(int state) {
		// On a SliceInfo this reaches the overridden setIndex, e.g. setState(3) on a slice sets
		// the slice's own index to 3.
		setIndex(state);
	}

	public int getState() {
		return getIndex();
	}

	public void setMd5(String md5) {
		setPicMD5(md5);
	}

	public void setFileLength(int length) {
		setLength(length);
	}

	public int getPicByteLength() {
		return getLength();
	}

	public ArrayList<SliceInfo> getSlices() {
		return getSliceInfoList();
	}

	public ArrayList<SliceInfo> getSliceList() {
		return getSliceInfoList();
	}
}
