/*
 * Callbacks for upload progress, errors and each finished fragment index.
 */
package com.tencent.android.talk.net;

public interface UploadProgressListener
{
	public void onProgress(int progress);
	public void onError(String message);
	public void onFragmentDone(int index);
}
