/*
 * Builds the form fields for one step of a sliced picture upload and interprets the server's
 * reply. setParams selects the step (meta or fragment) and the slice. The base class calls
 * beforeSend while sending, which writes the fields into the parameter map and, for a fragment,
 * captures that slice's bytes. The setPicData override then hands those bytes on for the multipart
 * body. onResponse records the outcome in returnCode, in the slice list shared through pictureMap,
 * or in sliceEntry, receivedFragments or extra.
 */
package com.tencent.android.talk.net;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.android.talk.log.Logger;
import com.tencent.android.talk.service.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureUploadRequest extends UploadRequest
{
	/**
	 * Keyed by picture MD5 and holding the caller's own ImageInfo objects, so a slice marked
	 * successful here is seen by the caller.
	 */
	private HashMap<String, ImageInfo> pictureMap = new HashMap<String, ImageInfo>();
	private SliceEntry sliceEntry = new SliceEntry();
	private int returnCode = 0;
	public String extra = "";
	private String picMD5 = "";
	private byte[] sliceBytes;
	private String mid = "";
	private String appId = "";
	private String uid = "";
	private int sliceIndex = -1;
	private JSONObject receivedFragments;
	private String info = "";
	private String action = "";
	private int businessId;

	public PictureUploadRequest(Context ctx, HashMap<String, ImageInfo> pictureMap, String mid, String appId,String uid)
	{
		super(ctx);
		this.pictureMap = pictureMap;
		this.mid = mid;
		this.appId = appId;
		this.uid = uid;
	}

	public void setParams(String action, String picMD5, int sliceIndex, String info, int businessId)
	{
		this.picMD5 = picMD5;
		this.sliceIndex = sliceIndex;
		this.action = action;
		this.info = info;
		this.businessId = businessId;
	}

	public JSONObject getReceivedFragments()
	{
		return receivedFragments;
	}

	public int getReturnCode()
	{
		return returnCode;
	}

	public SliceEntry getSliceEntry()
	{
		return sliceEntry;
	}

	/**
	 * Ignores the argument and forwards sliceBytes, which beforeSend set for the current fragment;
	 * buildAndSend calls this after beforeSend, so the multipart content is that slice.
	 */
	@Override
	public void setPicData(byte[] data)
	{
		super.setPicData(sliceBytes);
	}

	@Override
	public void beforeSend(Map<String, String> params)
	{
		params.put("/action", action);

		// A missing MD5, slice index, picture or slice list returns with only /action in the map;
		// sliceIndex must lie within the slice list, since list.get throws otherwise.
		if (action.equals("fragment"))
		{
			if (TextUtils.isEmpty(picMD5) || sliceIndex == -1)
				return;

			JSONObject json = new JSONObject();
			try
			{
				ImageInfo imageInfo = pictureMap.get(picMD5);
				if (imageInfo == null)
					return;

				ArrayList<ImageInfo.SliceInfo> list = imageInfo.getSliceList();
				if (list == null)
					return;

				ImageInfo.SliceInfo sliceInfo = list.get(sliceIndex);
				if (sliceInfo == null)
					return;

				json.put("picMD5", picMD5);
				if (!StringUtil.isEmpty(sliceInfo.getSliceMD5()))
					json.put("fragmentMD5", sliceInfo.getSliceMD5());

				json.put("picByteLength", imageInfo.getPicByteLength());
				json.put("fragmentLength", sliceInfo.getFragmentLength());
				json.put("fragmentIndex", sliceInfo.getIndex());
				params.put("info", json.toString());

				json = new JSONObject();
				json.put("uid", uid);
				json.put("appid", appId);
				json.put("picMD5", picMD5);
				json.put("ts", System.currentTimeMillis() / 1000);
				// businessId 0 sends imp and any other value sends imaa; ts is Unix time in
				// seconds.
				json.put("businessID", businessId == 0 ? "imp" : "imaa");
				params.put("session", json.toString());
				params.put("type", "fragment");

				sliceBytes = sliceInfo.getBuffer();
			}
			catch (JSONException e)
			{
				Logger.debug("XGUploadLog", "", e);
			}
		}

		else if (action.equals("meta"))
		{
			try
			{
				if (TextUtils.isEmpty(picMD5))
					return;

				JSONObject json = new JSONObject();
				json.put("uid", uid);
				json.put("appid", appId);
				json.put("picMD5", picMD5);
				json.put("businessID", businessId == 0 ? "imp" : "imaa");
				json.put("ts", System.currentTimeMillis() / 1000);
				params.put("session", json.toString());
				params.put("type", "meta");
				params.put("info", info);
				params.put("mid", mid);
			}
			catch (JSONException e)
			{
				Logger.debug("XGUploadLog", "", e);
			}
		}
		super.beforeSend(params);
	}

	@Override
	protected void onResponse(JSONObject json)
	{
		super.onResponse(json);
		// JSONObject.NULL.equals is also true for a null reference, so this covers both cases.
		if (JSONObject.NULL.equals(json))
			return;

		returnCode = json.optInt("ret");
		int index = -1;
		switch (returnCode)
		{
			case 10000:
				// optInt yields 0 when index is absent, so the isNull check below stops a missing
				// index from marking slice 0.
				index = json.optInt("index");
				String successPicMD5 = json.optString("picMD5");
				Logger.debug("XGUploadLog", "successPicMD5 = " + successPicMD5 + " , index = " + index);
				if (StringUtil.isEmpty(successPicMD5) || json.isNull("index"))
					return;
				ImageInfo imageInfo = pictureMap.get(successPicMD5);
				if (imageInfo == null)
					return;

				ArrayList<ImageInfo.SliceInfo> uploadList = imageInfo.getSliceList();
				if (uploadList == null || uploadList.size() <= 0)
					return;
				// For example, ret 10000 with a known picMD5 and index 2 marks the third slice as
				// uploaded; index must fall inside the list.
				uploadList.get(index).setSuccess(true);

				break;

			case 10001:
				index = json.optInt("index");
				String failPicMD5 = json.optString("picMD5");
				Logger.debug("XGUploadLog", "failPicMD5 = " + failPicMD5 + " , index = " + index);
				// Records the failed slice only when its picMD5 is one of the pictures in this
				// request.
				Iterator<String> it = pictureMap.keySet().iterator();

				while (it.hasNext())
				{
					String key = it.next();
					if (key.equals(failPicMD5))
					{
						sliceEntry.setIndex(index);
						sliceEntry.setPicMD5(failPicMD5);

					}
				}

				break;

			case 10006:
				// A reply with no object under receivedFragments keeps the previous value.
				JSONObject info = json.optJSONObject("receivedFragments");
				if ((info == null) || JSONObject.NULL.equals(info))
					return;
				receivedFragments = info;

				break;

			case 10012:
				extra = json.optString("extra", "");
				break;

			default:
				break;
		}
	}
}
