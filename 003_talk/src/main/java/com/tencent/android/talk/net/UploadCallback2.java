package com.tencent.android.talk.net;

import java.util.HashMap;

/**
 * Keeps the context of one request. onComplete hands the result to the uploader's Handler, so
 * ResponseHandler runs on that handler's thread.
 */
class UploadCallback2 implements ResponseListener {
	final HashMap picMap;
	final PicUploader uploader;
	final PictureUploadRequest job;
	final UploadProgressListener listener;
	final String picMd5;

	UploadCallback2(PicUploader uploader, PictureUploadRequest job,
			UploadProgressListener listener, String picMd5, HashMap picMap) {
		this.uploader = uploader;
		this.job = job;
		this.listener = listener;
		this.picMd5 = picMd5;
		this.picMap = picMap;
	}

	@Override
	public void onComplete() {
		uploader.handler.post(new ResponseHandler(this));
	}
}
