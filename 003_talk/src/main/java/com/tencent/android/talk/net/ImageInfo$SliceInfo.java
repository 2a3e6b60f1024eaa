package com.tencent.android.talk.net;

import org.apache.http.HttpEntity;

/**
 * One slice of an image upload: its bytes, MD5, index in the slice list, and whether the server
 * confirmed it.
 */
public class ImageInfo$SliceInfo extends ImageInfo {
	private static final long serialVersionUID = 2122996296579441034L;
	private int nStartPos = 1;
	private byte[] mBufferSize;
	private String sliceMD5 = "";
	private HttpEntity mEntity = null;
	private int index = 0;
	private boolean isSuccess = false;
	private int fragmentLength = 1;
	
	public ImageInfo$SliceInfo(){
		
	}
	
	public int getFragmentLength() {
		return fragmentLength;
	}

	public void setFragmentLength(int fragmentLength) {
		this.fragmentLength = fragmentLength;
	}

	/**
	 * PictureUploadRequest sets this when the server acknowledges the slice at this index.
	 */
	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public boolean isSuccess() {
		return this.isSuccess;
	}

	public void setStartPos(int startPos){
		nStartPos = startPos;
	}
	
	/**
	 * Returns the stored array itself. These bytes become the fragment's "content" part.
	 */
	public byte[] getBuffer(){
		return mBufferSize; 
	}
	
	public void setBuffer(byte[] buffer){
		mBufferSize = buffer;
	}

	public String getSliceMD5() {
		return sliceMD5;
	}

	public void setSliceMD5(String sliceMD5) {
		this.sliceMD5 = sliceMD5;
	}

	public void setEntity(HttpEntity entity) {
		mEntity = entity;
	}
	
	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public void setIndex(int index) {
		this.index = index;
	}
}
