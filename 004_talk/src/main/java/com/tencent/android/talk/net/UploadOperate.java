/*
 * Turns the upload actions "fragment" and "meta" into request parameters and reads the server's
 * return codes back into shared state. setParams must be called before the inherited asyncRequest.
 * The request override then looks up the picture by MD5 key in the shared map, adds "info",
 * "session" and "type" fields, and keeps the slice bytes, which reach BaseOperate through the
 * requestByte override. When the reply arrives, onResponse records ret and, by code, marks a slice
 * sent, notes a failed slice, keeps the received-fragment list or stores extra, all before the
 * caller's callback runs.
 */
package com.tencent.android.talk.net;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.talk.service.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @className UploadOperate
 * @description icon tpic 上传图片
 */
public class UploadOperate extends BaseOperate {

	/**
	 * Shared with the caller by reference and keyed by whole-picture MD5; slice success flags are
	 * written into it.
	 */
	private HashMap<String, ImageInfo> mapImageInfo = new HashMap<String, ImageInfo>();

	private SliceEntry sliceEntry = new SliceEntry();

	private int ret = 0;// 10000片段上传成功 10001片段上传失败
	public String extra = "";
	private String key = "";
	/**
	 * -1 means no slice is chosen; a fragment request is then sent without info, session or type.
	 */
	private int index = -1;
	private String info = "";
	private String action = "";
	private byte[] param;
	private String mid = "";
	private String appId = "";
	private String userId = "";
	private JSONObject json;
	private int type;
	private static final String TAG = "XGUploadLog";

	public UploadOperate(Context context,
			HashMap<String, ImageInfo> mapImageInfo, String mid,
			String appId, String userId) {
		super(context);
		this.mapImageInfo = mapImageInfo;
		this.mid = mid;
		this.appId = appId;
		this.userId = userId;
	}

	public void setParams(String action, String key, int index, String info, int type) {
		this.key = key;
		this.index = index;
		this.action = action;
		this.info = info;
		this.type = type;
	}

	public JSONObject getReceivedFragments() {
		return json;
	}

	public int getRet() {
		return ret;
	}

	public SliceEntry getSliceEntry() {
		return sliceEntry;
	}

	@Override
	public void requestByte(byte[] param) {
		// The argument is replaced by the bytes chosen in request, so BaseOperate stores the
		// current slice buffer.
		param = this.param;
		super.requestByte(param);
	}

	@Override
	public void request(Map<String, String> params) {
		// Put first, so BaseOperate and getDomain see the action even when a branch below returns
		// early.
		params.put("/action", action);
		if (action.equals("fragment")) {
			if (!TextUtils.isEmpty(key) && index != -1) {
				JSONObject infoObj = new JSONObject();
				try {
					ImageInfo imageInfo = mapImageInfo.get(key);

					if (imageInfo == null) {
						return;
					}
					ArrayList<ImageInfo.SliceInfo> sliceInfoList = imageInfo
							.getSliceInfoList();

					if (sliceInfoList == null) {
						return;
					}
					// index must be a valid position in the slice list; the slice's own index, not
					// this one, is sent as fragmentIndex.
					ImageInfo.SliceInfo sliceInfo = sliceInfoList.get(index);

					if (sliceInfo == null) {
						return;
					}

					// 图片整张MD5
					infoObj.put("picMD5", key);
					// 片段MD5
					if(!StringUtil.isEmpty(sliceInfo.getSliceMD5())){
						infoObj.put("fragmentMD5", sliceInfo.getSliceMD5());
					}
					// 图片总长
					infoObj.put("picByteLength", imageInfo.getLength());
					// 片段长度
					infoObj.put("fragmentLength",
							sliceInfo.getFragmentLength());
					// 指定第few片
					infoObj.put("fragmentIndex", sliceInfo.getIndex());

					params.put("info", infoObj.toString());

					JSONObject sessionObj = new JSONObject();
					// nUID	
					sessionObj.put("uid", userId);
					// nAppID	
					sessionObj.put("appid", appId);
					sessionObj.put("picMD5", key);
					// Seconds since the epoch.
					sessionObj.put("ts", System.currentTimeMillis() / 1000);
					// type 0 gives "imp"; any other value gives "imaa".
					sessionObj.put("businessID", (type == 0) ? "imp"
							: "imaa");
					params.put("session", sessionObj.toString());

					params.put("type", "fragment");
					// Kept for requestByte; BaseOperate sends it as the "content" part.
					param = sliceInfo.getmBufferSize();
				} catch (JSONException e) {
					TLogger.e_im(TAG, "", e);
				}
			}
		} else if (action.equals("meta")) {
			try {
				if (TextUtils.isEmpty(key)) {
					return;
				}
				JSONObject sessionObj = new JSONObject();
				sessionObj.put("uid", userId);
				// nAppID	
				sessionObj.put("appid", appId);
				sessionObj.put("picMD5", key);
				sessionObj.put("businessID", (type == 0) ? "imp"
						: "imaa");
				sessionObj.put("ts", System.currentTimeMillis() / 1000);

				params.put("session", sessionObj.toString());

				// The value "meta" makes BaseOperate.isPostRequest send this request as a form
				// POST.
				params.put("type", "meta");
				// Unlike the fragment case, where info is built here, this sends the info string
				// from setParams as given.
				params.put("info", info);
				params.put("mid", mid);
			} catch (JSONException e) {
				TLogger.e_im(TAG, "", e);
			}
		}

		super.request(params);
	}

	@Override
	protected void onResponse(JSONObject response) {
		super.onResponse(response);

		if (JSONObject.NULL.equals(response)) {
			return;
		}
		/*
		 * 返回码 10000 - 片段上传成功（图片md5，index） 10001 - 片段上传失败（失败图片md5，index）
		 * 10006 - 返回已成功接收的片段“receivedFragments” 10012 - 返回extra
		 */
		ret = response.optInt("ret");
		switch (ret) {
		case 10000:
			int index = response.optInt("index");
			String picMD5 = response.optString("picMD5");
			TLogger.d_im(TAG, "sucess_picMD5 = " + picMD5 + " , index = "
					+ index);

			// A reply without "index" changes nothing; with one, the index must lie within the
			// picture's slice list.
			if (!StringUtil.isEmpty(picMD5) && !response.isNull("index")) {
				ImageInfo imageInfo = mapImageInfo.get(picMD5);
				if (imageInfo != null) {
					ArrayList<ImageInfo.SliceInfo> sliceInfoList = imageInfo
							.getSliceInfoList();
					if (sliceInfoList != null && sliceInfoList.size() > 0) {
						ImageInfo.SliceInfo sliceInfo = sliceInfoList.get(index);
						sliceInfo.setIsSuccess(true);
					}
				}
			}
			break;
		case 10001:
			int failIndex = response.optInt("index");
			String failPicMD5 = response.optString("picMD5");
			TLogger.d_im(TAG, "fail_picMD5 = " + failPicMD5 + " , index = "
					+ failIndex);
			Iterator<String> setIterator = mapImageInfo.keySet().iterator();
			while (setIterator.hasNext()) {
				String picKey = setIterator.next();
				// sliceEntry changes only for a picture present in the map; after several failures
				// only the last is kept.
				if (picKey.equals(failPicMD5)) {
					sliceEntry.setIndex(failIndex);
					sliceEntry.setPicMD5(failPicMD5);
				}
			}
			break;
		case 10006:
			JSONObject jsonObject = response.optJSONObject("receivedFragments");
			// If the list is absent, json keeps the one from an earlier reply.
			if (jsonObject == null||JSONObject.NULL.equals(jsonObject)) {
				return;
			}
			json = jsonObject;
			break;
		case 10012:
			extra = response.optString("extra", "");
			break;
		default:
			break;
		}
	}
}
