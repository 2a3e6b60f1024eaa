/*
 * Holds the settings for one HTTP call, which UploadRequest.buildAndSend fills in before passing
 * it to HttpRequestManager.sendRequest: the target URL, the body as a multipart entity or a
 * name-value list, the proxy flag and the callback.
 */
package com.tencent.android.talk.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;

public class UploadConfig
{
	public URL url;
	public String extraInfo;
	public String extraKey;
	public ResponseCallback listener;
	public boolean proxyEnabled;
	public int retryCount;
	public HttpEntity entity;
	public ArrayList paramList;
	public boolean sendEnabled;

	public UploadConfig()
	{
		url = null;
		extraInfo = "";
		extraKey = "";
		proxyEnabled = false;
		retryCount = 0;
		entity = null;
		paramList = null;
		sendEnabled = true;
	}

	public void setListener(ResponseCallback l) {
		listener = l;
	}

	public void setSendEnabled(boolean isEnabled) {
		sendEnabled = isEnabled;
	}

	public void setParamList(ArrayList params) {
		paramList = params;
	}

	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

	public void setProxyEnabled(boolean b) {
		proxyEnabled = b;
	}

	/**
	 * A malformed uri is only logged, which leaves url at its earlier value (null for a new
	 * config), and the two extras are still stored.
	 */
	public void setRequest(String uri, String extra, String extraKey) {
		try {
			url = new URL(uri);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		extraInfo = extra;
		this.extraKey = extraKey;
	}
}
