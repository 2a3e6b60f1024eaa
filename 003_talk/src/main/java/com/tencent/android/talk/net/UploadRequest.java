/*
 * Sends one upload call to the picture server. upload creates a fresh UploadConfig and calls
 * buildAndSend. That lets a subclass fill the parameter map through beforeSend, packs the
 * parameters as a multipart body for fragment calls or a name-value list for meta calls, picks the
 * URL and proxy flag, and hands the config to HttpRequestManager with an UploadCallback. The
 * callback stores the reply in response and calls onResponse, where subclasses read it.
 */
package com.tencent.android.talk.net;

import android.content.Context;
import android.net.Proxy;
import android.text.TextUtils;

import com.tencent.android.talk.log.Logger;
import com.tencent.teg.util.ConstantUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadRequest
{
	/**
	 * Read once when the class loads; getUploadUrl falls back to a fixed address when it is null
	 * or empty.
	 */
	private static final String uploadUrl = ConstantUtil.INSTANTCE.getUpPicUrl();

	private UploadConfig config = null;
	private Context context;
	public HttpRequestManager sender = null;
	JSONObject response;
	boolean cancelled = false;
	private boolean forceMeta = false;
	private byte[] picData;

	public UploadRequest(Context ctx)
	{
		sender = HttpRequestManager.create(ctx);
		context = ctx;
	}

	/**
	 * Must run before buildAndSend or prepareUrl, which both use the config it creates; when
	 * update is true nothing is sent.
	 */
	public void upload(ResponseListener listener, boolean update)
	{
		config = new UploadConfig();
		HashMap<String, String> map = new HashMap<String, String>();
		if (!update)
			buildAndSend(map, listener);
	}
	
	public void beforeSend(Map<String, String> params)
	{

	}

	public void setPicData(final byte[] picData)
	{
		this.picData = picData;
	}
	
	private boolean containsMeta(Map<String, String> params)
	{
		// True when any value, not key, equals meta; PictureUploadRequest puts meta under both
		// /action and type for meta calls.
		return params.containsValue("meta"); 
	}

	/**
	 * Skips /action and empty values, then clears the map but puts /action back, so that
	 * getUploadUrl can still pick the URL afterwards.
	 */
	private ArrayList<BasicNameValuePair> buildParamList(Map<String, String> params)
	{
		ArrayList<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();
		Iterator<String> iter = params.keySet().iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			String v = params.get(key);
			if (key.equals("/action") || TextUtils.isEmpty(v))
				continue;
			Logger.debug("XGUploadLog", "login paramsList = " + "key = " + key + " value = " + v);
			paramsList.add(new BasicNameValuePair(key, params.get(key)));
		}
		String action = params.get("/action");
		params.clear();
		if (!TextUtils.isEmpty(action))
			params.put("/action", action);
		return paramsList;
	}

	private String getUploadUrl(Map<String, String> params)
	{
		String uri = "";
		String action = params.get("/action");
		if (!TextUtils.isEmpty(action) && (action.equals("fragment") || action.equals("meta")))
		{
			if (uploadUrl != null && !TextUtils.isEmpty(uploadUrl))
			{
				uri = uploadUrl;
			}
			else
			{
				uri = "http://img-upload.example/upload";
			}
		}
		
		return uri;
	}

	/**
	 * The proxy flag is true only for a wap network type that has a system proxy host and port.
	 * config must already exist here, which upload ensures.
	 */
	public String prepareUrl(Map<String, String> params)
	{
		String url = getUploadUrl(params);
		String networkType = ProxyAwareHttpClient.getNetworkType(context);
		if (networkType.equals("cmwap") || networkType.equals("ctwap") || networkType.equals("uniwap")
				|| networkType.equals("3gwap"))
		{
			String proxyHost = Proxy.getDefaultHost();
			int proxyPort = Proxy.getDefaultPort();
			if (!TextUtils.isEmpty(proxyHost) && proxyPort != -1)
			{
				config.setProxyEnabled(true);
			}
			else
			{
				config.setProxyEnabled(false);
			}
		}
		else
		{
			if (config != null)
				config.setProxyEnabled(false);
		}
		return url;
	}

	public void execute()
	{
		sender.cancelRequest(config);
	}

	JSONObject makeErrorJson(String msg, String code)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("errorCode", code);
			json.put("errorMsg", msg);
		}
		catch (JSONException e)
		{

		}
		return json;
	}

	protected void buildAndSend(Map<String, String> params, ResponseListener listener)
	{
		beforeSend(params);
		
		// For fragment calls, setPicData goes through any subclass override, which can substitute
		// the slice bytes captured by beforeSend. Those bytes become a part named content, and
		// every other parameter except /action becomes a UTF-8 text part and is removed from the
		// map.
		if(params.containsKey("/action") && params.get("/action").equals("fragment"))
		{
			this.config.setSendEnabled(false);
			setPicData(picData);
			try
			{
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				if (null != picData)
				{
					if (picData.length != 0)
					{
						InputStreamBody inputSBody = new InputStreamBody(new ByteArrayInputStream(picData), "abc.png");
						entity.addPart("content", inputSBody);
						picData = null;
					}
				}

				Iterator<String> it = params.keySet().iterator();
				List<String> listOfKeys = new ArrayList<String>();
				while (it.hasNext())
				{
					String key = it.next();
					if (key.contains("/action"))
						continue;
					StringBody sBody = new StringBody(params.get(key), Charset.forName(HTTP.UTF_8));
					entity.addPart(key, sBody);
					listOfKeys.add(key);
				}

				for (String key : listOfKeys)
					params.remove(key);

				// With no text parts, whatever remains in the map is sent as a name-value list
				// instead.
				if (listOfKeys.size() > 0)
					this.config.setEntity(entity);
				else
					this.config.setParamList(buildParamList(params));
			} catch (Exception e)
			{
			}
		}
		
		
		if (this.containsMeta(params))
		{
			this.config.setSendEnabled(false);
			this.config.setParamList(buildParamList(params));
		}
		
		if(forceMeta)
		{
			this.config.setSendEnabled(false);
			this.config.setParamList(buildParamList(params));
		}

		String extraInfo = "";
		String url = prepareUrl(params);
		
		config.setRequest(url, extraInfo, getUploadUrl(params));
		config.setListener(new UploadCallback(this, listener));
		sender.sendRequest(config);
	}

	protected void onResponse(JSONObject json)
	{

	}

	/**
	 * Returns -1 when there is no response or its errorCode is missing (getString throws) or
	 * empty; otherwise it returns the stored code, such as 0 for a parsed reply that had none.
	 */
	public String getErrorCode()
	{
		try
		{
			if(JSONObject.NULL.equals(this.response) || 
					TextUtils.isEmpty(this.response.getString("errorCode")) || 
					this.response.getString("errorCode") == null)
			{
				return "-1";
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return "-1";
		}
		return this.response.optString("errorCode");
	}
}
