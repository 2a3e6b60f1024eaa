/*
 * Mutable description of one HTTP request that BaseOperate fills and hands to the controller. It
 * holds the target URL, user agent, domain, proxy flag, timeout and method, plus a body given
 * either as a multipart entity or as form pairs. It also holds the callback that receives the
 * result as a success flag and text.
 */
package com.tencent.android.talk.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {
	// 请求目的地
	public URL mUrl = null;
	// 完成任务后的回调函数
	public FetchDataCallBack mCallBack;
	// 请求头UserAgent
	public String mUserAgent = "";

	// 请求域
	public String mDomain = "";

	// 是否使用代理
	public boolean isProxy = false;

	// 超时时间
	public int timeout = 0;

	public HttpEntity mEntity = null;

	public ArrayList<BasicNameValuePair> mParams = null;

	// 是否是Get请求
	public boolean isGet = true;

	public interface FetchDataCallBack {
		void onFetch(boolean success, String jsondata);
	}

	public void setCallBack(FetchDataCallBack callBack) {
		mCallBack = callBack;
	}

	/**
	 * false means POST; BaseOperate only ever passes false.
	 */
	public void setRequestMethod(boolean isGet) {
		this.isGet = isGet;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setPostContent(ArrayList<BasicNameValuePair> params) {
		mParams = params;
	}

	public void setPostFile(HttpEntity entity) {
		mEntity = entity;
	}

	public void isProxy(boolean isProxy) {
		this.isProxy = isProxy;
	}

	public void setBaseRequestInfo(String url, String UserAgent,
			String mDomain) {
		try {
			// If url cannot be parsed, mUrl keeps its earlier value, null on a new object, while
			// the agent and domain are still stored.
			mUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.mUserAgent = UserAgent;
		this.mDomain = mDomain;
	}
}
