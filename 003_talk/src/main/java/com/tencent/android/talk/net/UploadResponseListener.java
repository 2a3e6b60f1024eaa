/*
 * Captures the uploader, job, progress listener, picture hash and image map of one upload request.
 * On completion it posts a ResponseHandler built from itself to the uploader's handler.
 */
package com.tencent.android.talk.net;

import java.util.HashMap;

/**
 * Keeps the context of one request. onComplete hands the result to the uploader's Handler, so
 * ResponseHandler runs on that handler's thread.
 */
class UploadResponseListener implements ResponseListener {
	final HashMap<String, ImageInfo> picMap;
	final PicUploader uploader;
	final PictureUploadRequest job;
	final UploadProgressListener listener;
	final String picMd5;

	UploadResponseListener(PicUploader uploader, PictureUploadRequest job,
			UploadProgressListener listener, String picMd5, HashMap<String, ImageInfo> picMap) {
		this.uploader = uploader;
		this.job = job;
		this.listener = listener;
		this.picMd5 = picMd5;
		this.picMap = picMap;
	}

	@Override
	public void onComplete() {
		// post returns at once, so the reply is handled after onComplete returns, in the order of
		// the handler's queue.
		uploader.handler.post(new ResponseHandler(this));
	}
}
