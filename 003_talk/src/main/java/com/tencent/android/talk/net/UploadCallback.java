/*
 * Turns the sender's raw reply into the request's response JSON, then notifies the listener in
 * every case. A successful reply is parsed, given errorCode 0 if it lacks one, and passed to
 * request.onResponse. A null or unparsable reply, or a failed send, becomes an error JSON with a
 * fixed message instead, whose code is -1 for a bad reply and the failure text for a failed send.
 */
package com.tencent.android.talk.net;

import org.json.JSONException;
import org.json.JSONObject;

class UploadCallback implements ResponseCallback
{
	final UploadRequest request;
    final ResponseListener listener;

    UploadCallback(UploadRequest request, ResponseListener uiCallback)
    {
        this.request = request;
        this.listener = uiCallback;
    }

	@Override
	public void onResult(boolean success, String result)
	{
		if(success)
		{
			try
			{
				// Handled as a bad reply below, so listener.onComplete still runs.
				if(result == null){
					throw new JSONException("no data");
				}
			
				request.response = new JSONObject(result);
				if(!request.response.has("errorCode")){
					request.response.put("errorCode", String.valueOf(0));
				}
				
				request.onResponse(request.response);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				request.response = request.makeErrorJson("\u62b1\u6b49\uff0c\u60a8\u7684\u7f51\u7edc\u4e0d\u7ed9\u529b\u54e6\uff0c\u518d\u8bd5\u8bd5\u5427", "-1");
			}
		}
		else
		{
			request.response = request.makeErrorJson("\u62b1\u6b49\uff0c\u60a8\u7684\u7f51\u7edc\u4e0d\u7ed9\u529b\u54e6\uff0c\u518d\u8bd5\u8bd5\u5427", result);
		}
		
		if(listener != null)
			listener.onComplete();
	}
}
