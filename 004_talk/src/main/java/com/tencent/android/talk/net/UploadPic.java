/*
 * Uploads image files in slices over a network request API, sized to the current connection. The
 * constructor picks the slice size from the network type. addSlices optionally recompresses each
 * file to JPEG, keys it by the MD5 of its bytes so identical files go once, cuts it into slices
 * and calls upLoadImg to send a "meta" request per file. Server replies arrive on the Handler of
 * the constructing thread and drive the rest: fragment resends, progress, delayed retries or a
 * final success. The progress, retry and stop fields are shared across all those callbacks.
 */
package com.tencent.android.talk.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.talk.service.util.StringUtil;
import com.tencent.teg.util.ConstantUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPic {

	private Context context;
	private Handler handler = null;
	private int length = 0; // 所有分片的个数
	private int isUpload = 0; // 成功分片上传的总数
	/**
	 * Set once the upload has succeeded or finally failed; it is never cleared, so every later
	 * callback and delayed retry on this instance returns early.
	 */
	private boolean uploadFlag = false;
	/**
	 * Guards against scheduling a second delayed meta retry while one is still pending; it is
	 * cleared when the delayed retry runs.
	 */
	private boolean rejectRequest = false;
	private String mid = "";
	private String appId = "";
	private String userId = "";
	/**
	 * Retry counter shared by every retry path; a path that needs another retry while it exceeds 5
	 * fails instead, so at most six retries happen in total.
	 */
	private int count = 0;
	private String extra = "";
	private int option = 30; // 默认压缩质量
	/**
	 * Slice size in KB; addSlices multiplies it by 1024.
	 */
	private int sliceSize = 32; // 分片大小
	private int type; // type : 0 文件  2 自拍
	private int fileLength = 0; //  自拍长度
	private final static String TAG = "XGUploadLog";

	public UploadPic(Context context, String mid,
			String appId, String userId, String extra) {
		this.context = context;
		this.mid = mid;
		this.appId = appId;
		this.userId = userId;
		this.extra = extra;
		// Bound to the looper of the constructing thread, so all reply handling, and the
		// unsynchronized field updates in it, run on that thread.
		handler = new Handler();
		setSize();  // 设置分片大小
	}

	private void setSize() {

		// Codes 1, 2 and 3 each take a positive value from ConstantUtil when one is configured and
		// otherwise their own default. For example, WiFi with no configured size gives 128, that
		// is 131072-byte slices.
		int net = getNetWorkType(context);
		TLogger.d_im(TAG, "net = " + net);
		switch (net) {
		case 0: // 无网络或其他
		{
			sliceSize = 32;
		}

			break;
		case 1: // WiFi
		{
			int size = ConstantUtil.INSTANTCE.getUploadWifiFragment();
			if(size > 0){
				sliceSize = size;
			}
			else{
				sliceSize = 128;
			}
			
		}
			break;
		case 2: // 2G
		{
			int size = ConstantUtil.INSTANTCE.getUpload2gFragment();
			if(size > 0){
				sliceSize = size;
			}
			else{
				sliceSize = 16;
			}
		}
			break;
		case 3: // 3G
		{
			int size = ConstantUtil.INSTANTCE.getUpload3gFragment();
			if(size > 0){
				sliceSize = size;
			}
			else{
				sliceSize = 32;
			}
		}
			break;
		default:
			sliceSize = 32;
			break;
		}

	}

	/**
	 * Returns 0 for no connection, 1 for WiFi, 3 for a fast mobile network and 2 for a slow one. A
	 * connected network whose type name is neither WIFI nor MOBILE also stays 0.
	 */
	private static int getNetWorkType(Context context) {
		int mNetWorkType = 0;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			String type = networkInfo.getTypeName();

			if (type.equalsIgnoreCase("WIFI")) {
				mNetWorkType = 1;
			} else if (type.equalsIgnoreCase("MOBILE")) {
				mNetWorkType = isFastMobileNetwork(context) ? 3 : 2;
			}
		} else {
			mNetWorkType = 0;
		}

		return mNetWorkType;
	}

	private static boolean isFastMobileNetwork(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only EVDO_0, EVDO_A, HSDPA, HSPA, HSUPA and UMTS count as fast; every other type,
		// including ones not listed, counts as slow.
		switch (manager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return false; // ~ 50-100 kbps
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return false; // ~ 14-64 kbps
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return false; // ~ 50-100 kbps
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return true; // ~ 400-1000 kbps
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return true; // ~ 600-1400 kbps
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return false; // ~ 100 kbps
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return true; // ~ 2-14 Mbps
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return true; // ~ 700-1700 kbps
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return true; // ~ 1-23 Mbps
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return true; // ~ 400-7000 kbps
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false; // ~ 25 kbps
		// Unknown
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			return false;
		default:
			return false;
		}
	}

	/**
	 * 计算文件MD5并按分片大小切分，然后开始上传
	 * 
	 * @param listPath
	 *            文件路径列表
	 */
	public void addSlices(ArrayList<String> listPath,
			BaseOperate.IMRequestCallBack callBack, int type, int opt, int fileLength) {
		// Kept in fields because createJson and upLoadSlice read them later, for every meta
		// request.
		this.type = type; // type : 自拍或者是文件上传
		this.fileLength = fileLength; // 自拍时长
		HashMap<String, ImageInfo> mapImageInfo = new HashMap<String, ImageInfo>();
		if (listPath.size() > 0) {
			for (String path : listPath) {
				if (path == null || TextUtils.isEmpty(path)) {
					continue;
				}
				boolean isHave = false;
				String picMd5 = "";
				String compressedPath = "";

				if (type == 0) { // 文件
					try {
						if(opt < 0 || opt > 100){ // 压缩质量无效时使用默认值
							opt = option;
						}
						// Only type 0 is recompressed. Any failure, such as a path without a dot,
						// leaves path pointing at the original file.
						compressedPath = UploadPic.onCompressForUpload(path, opt);
						if (!TextUtils.isEmpty(compressedPath)) {
							path = compressedPath;
						}
					} catch (Exception e) {

					}
				}

				FileInputStream in = null;
				File file = new File(path);
				try {
					in = new FileInputStream(file);
					byte[] buffer = new byte[1024];
					// Hashes the whole file in 1 KB reads. If opening or reading fails, picMd5
					// stays empty and upLoadImg later reports onFailed(-1) for that key.
					MessageDigest md = MessageDigest.getInstance("MD5");
					int len = -1;
					while ((len = in.read(buffer)) > 0) {
						md.update(buffer, 0, len);
					}

					picMd5 = MD5.byteArrayToHexString(md.digest());

				} catch (FileNotFoundException e) {
					TLogger.e_im(TAG, "", e);
				} catch (NoSuchAlgorithmException e) {
					TLogger.e_im(TAG, "", e);
				} catch (IOException e) {
					TLogger.e_im(TAG, "", e);
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException e) {
						TLogger.e_im(TAG, "", e);
					}
				}

				// Acts as a containsKey check, so a second file with the same content is skipped
				// rather than uploaded twice.
				for (String key : mapImageInfo.keySet()) {
					if (key.equals(picMd5)) {
						isHave = true;
						break;
					}
				}

				if (!isHave) {
					ImageInfo imageInfo = new ImageInfo();
					imageInfo.setPath(path);
					imageInfo.setIndex(1);
					imageInfo.setPicMD5(picMd5);
					mapImageInfo.put(picMd5, imageInfo);

					ImageInfo ii = mapImageInfo.get(picMd5);
					if (ii == null) {
						continue;
					}
					ArrayList<ImageInfo.SliceInfo> sliceInfoList = ii.getSliceInfoList();
					String slicedPath = ii.getPath();
					if (!StringUtil.isEmpty(slicedPath)) {
						try {
							FileAccessI fileAccess = new FileAccessI(slicedPath, 0);
							long nStartPos = 0;
							long length = fileAccess.getFileLength();
							ii.setLength((int) length);
							long nRead = 0;
							int i = 0;
							String sliMd5 = "";
							int mBufferSize = 1024 * sliceSize; // 分片大小
							byte[] b = new byte[mBufferSize];
							int size = 1024 * sliceSize;
							// Cuts the file into full slices with one short tail. For a
							// 300000-byte file and 131072-byte slices the sizes are 131072, 131072
							// and 37856.
							while (nStartPos < length) {
								if (length - nStartPos < 1024 * sliceSize) {
									size = (int) (length - nStartPos);
								}
								ImageInfo.SliceInfo slice = new ImageInfo.SliceInfo();
								FileAccessI.Detail detail = fileAccess.getContent(nStartPos, size);
								nRead = detail.length;
								b = detail.b;
								nStartPos += nRead;
								HttpEntity requestHttpEntity = new ByteArrayEntity(b);
								MessageDigest md = MessageDigest.getInstance("MD5");
								md.update(b);
								sliMd5 = MD5.byteArrayToHexString(md.digest());
								slice.setSliceMD5(sliMd5);
								slice.setEntity(requestHttpEntity);
								slice.setmBufferSize(b);
								// Stored after the advance, so it holds the end offset of the
								// slice: 131072 for the first slice in the example above.
								slice.setnStartPos((int) nStartPos);
								slice.setFragmentLength((int) nRead);
								// Index is the position in sliceInfoList, which is how server
								// replies and updateFragments address slices.
								slice.setIndex(i++);
								sliceInfoList.add(slice);
							}
						} catch (Exception e) {

						}
					}

					// When compressedPath is non-empty, file points at the compressed copy. Its bytes
					// are already held in the slices, so the copy is removed.
					if (!TextUtils.isEmpty(compressedPath)) {
						File compressedFile = new File(compressedPath);
						if (compressedFile.exists()) {
							file.delete();
						}
					}
				}

			}

			// Starts the upload only when at least one file produced an entry.
			if (mapImageInfo.size() > 0) {
				upLoadImg(callBack, mapImageInfo);
			}
		}
	}
	
	/**
	 * 将图片按指定质量压缩为JPEG，返回压缩后文件路径，失败时返回空串
	 * @param path
	 * @param option 压缩质量
	 * @return
	 */
	public static String onCompressForUpload(String path, int option) {
		String tempPath = "";

		// An empty path returns an empty string without touching any file.
		if (path.length() > 0) {
			// A path without a dot makes substring throw. addSlices catches it and keeps the
			// original file.
			String firstStr = path.substring(0, path.lastIndexOf("."));
			String format = path.substring(path.lastIndexOf(".") + 1,path.length());

			// Keeps the original extension although the content is always JPEG. For example,
			// "/a/b.png" becomes "/a/b_compress.png".
			tempPath = firstStr + "_compress." + format;

			Bitmap bitmap = UploadPic.createNewBitmapAndCompressByFile(path);

			try {
				FileOutputStream os = new FileOutputStream(tempPath);
				if (bitmap == null) { // 如果是错误文件
					if (os != null) {
						os.close();
					}
					return "";
				}

				// option is the JPEG quality from 0 to 100; addSlices replaces values outside that
				// range with the field default of 30.
				bitmap.compress(Bitmap.CompressFormat.JPEG, option, os);

				if (os != null) {
					os.close();
				}

				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
				TLogger.d_im(TAG, "newPath = " + tempPath);
			} catch (Exception e) {
				TLogger.e_im(TAG, "", e);
				return "";
			}
		}
		return tempPath;
	}
	
	public static Bitmap createNewBitmapAndCompressByFile(String filePath) {
		File file = null;
		InputStream in = null;

		file = new File(filePath);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Because this flag is reset to false below before decoding, the full image is decoded at
		// sample size 1.
		options.inJustDecodeBounds = true;

		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		options.inDither = false;
		options.inSampleSize = 1;
		options.inJustDecodeBounds = false;

		Bitmap newbitmap = null;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}

		try {
			newbitmap = BitmapFactory.decodeStream(in, null, options);
		} catch (OutOfMemoryError e) {
			// Out of memory is turned into a null result, which onCompressForUpload reads as a bad
			// file and answers with an empty string.
			System.gc();
			newbitmap = null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				TLogger.e_im(TAG, "", e);
			}
		}

		return newbitmap;
	}
	
	public void upLoadImg(BaseOperate.IMRequestCallBack callBack,
			HashMap<String, ImageInfo> mapImageInfo) {

		// One UploadOperate carries every request for the whole batch; each upLoadSlice call
		// overwrites its parameters before sending.
		final UploadOperate addReportOperate = new UploadOperate(context,
				mapImageInfo, mid, appId, userId);
		final BaseOperate.IMRequestCallBack imCallBack = callBack;
		final HashMap<String, ImageInfo> m = mapImageInfo;
		// Built once, so every file key sends the same meta JSON describing all files in the
		// batch.
		String info = createJson(mapImageInfo);
		for (String key : m.keySet()) {
			TLogger.d_im(TAG, "Pickey = " + key);
			if (key == null || TextUtils.isEmpty(key)) {
				imCallBack.onFailed(-1);
				continue;
			}
			upLoadSlice("meta", key, -1, info, imCallBack, addReportOperate, m);
		}

	}
	
	/**
	 * Resets the progress totals, recounts slices already marked successful and resends every
	 * other slice. Progress then resumes from the recounted total rather than from zero.
	 */
	private void updateMap(final HashMap<String, ImageInfo> mapImageInfo,
			final BaseOperate.IMRequestCallBack imCallBack,final UploadOperate addReportOperate) {
		length = 0;
		isUpload = 0;
		for (String key : mapImageInfo.keySet()) {

			TLogger.d_im(TAG, "real picmd5 = " + key);
			ImageInfo is = mapImageInfo.get(key);
			if (is == null) {
				continue;
			}
			ArrayList<ImageInfo.SliceInfo> slist = is.getSliceInfoList();
			if (slist == null) {
				continue;
			}

			int size = slist.size();
			// Files with no slices add nothing to length, which keeps the progress division from
			// counting them.
			if (size < 0 || size == 0 ) {
				continue;
			}
			length += size;
			TLogger.d_im(TAG, "PicSize = " + size);
			for (int i = 0; i < size; i++) {

				ImageInfo.SliceInfo sliceInfo = slist.get(i);

				if (sliceInfo == null) {
					continue;
				}

				boolean isSuccess = sliceInfo.getIsSuccess();
				if (isSuccess) {
					isUpload++;
				} else {
					TLogger.d_im(TAG, "send slice index = " + i);
					upLoadSlice("fragment", key, i, "", imCallBack,
							addReportOperate, mapImageInfo);
				}
			}
		}
	}

	private void upLoadSlice(String action, final String picMd5, int index,
			String info, final BaseOperate.IMRequestCallBack imCallBack,
			final UploadOperate addReportOperate, final HashMap<String, ImageInfo> mapImageInfo) {
		
		// type is sent with every request, so all files in one batch are treated as the same kind.
		addReportOperate.setParams(action, picMd5, index, info , type);
		addReportOperate.asyncRequest(new BaseOperate.AsyncRequestCallBack() {

			@Override
			public void callBack() {

				handler.post(new Runnable() {
					public void run() {
						
						int errcode;
						try{
							// An error code that is not numeric throws, and the catch below drops
							// that reply without retrying or failing.
							errcode = Integer.valueOf(addReportOperate.getErrorCode());
							TLogger.d_im(TAG, "errcode = " + errcode);
							if (uploadFlag) {
								return;
							}
							
							if(errcode == -1){
								addReportOperate.onCleanQueue();
								uploadFlag = true;
								imCallBack.onFailed(errcode);
								return;
							}
							else if(errcode == 9527 || errcode == 9528 || errcode == 9526 || errcode == 9529){
								if (count > 5) { // 重试超过5次就返回
									uploadFlag = true;
									addReportOperate.onCleanQueue();
									imCallBack.onFailed(errcode);
									return;
								} else {
									if (!rejectRequest) {
										rejectRequest = true;
										// 延迟发送
										Handler h = new Handler();
										h.postDelayed(new Runnable() {
											public void run() {
												if (uploadFlag) {
													return;
												}
												count++;
												rejectRequest = false;
												TLogger.d_im(
														TAG, "try count = "
																+ count);
												addReportOperate
														.onCleanQueue();
												// Resends meta rather than the failed slice, so the
												// server can answer with which fragments it still
												// needs.
												upLoadSlice(
														"meta",
														picMd5,
														-1,
														createJson(mapImageInfo),
														imCallBack,
														addReportOperate,
														mapImageInfo);
											}

										}, 3000);
									}
								}
								return;
							}
						}catch(Exception e){
							return;
						}
						
						
						int ret = addReportOperate.getRet();

						switch (ret) {

						case 10000: { // 分片上传成功，更新进度
							if (uploadFlag) {
								return;
							}
							isUpload = isUpload + 1;
							if (isUpload == 0 || length == 0) {
								break;
							}
							// Integer percentage of slices confirmed across all files. For
							// example, 2 of 3 slices gives 66.
							int process = isUpload * 100 / length;
							if (process >= 100 && process != 100) {
								break;
							}
							imCallBack.onProcess(process);
						}
							break;
						// Resends the slice the server names, which can differ from the one just
						// sent; it uses the same shared retry count.
						case 10001: { // 重传服务端指定的分片
							SliceEntry sliceEntry = addReportOperate
									.getSliceEntry();
							String picMD5 = sliceEntry.getPicMD5();
							int index = sliceEntry.getIndex();
							if (count > 5) { // 重试超过5次就返回
								uploadFlag = true;
								addReportOperate.onCleanQueue();
								imCallBack.onFailed(ret);
								return;
							} else {
								count++;
								upLoadSlice("fragment", picMD5, index, "",
										imCallBack, addReportOperate,
										mapImageInfo);
							}
						}
							break;
						case 10002:
							break;
						case 10012: // 上传完成
							uploadFlag = true;
							rejectRequest = true;
							addReportOperate.onCleanQueue();
							// Passes the extra value read back from the operation, not this
							// class's extra field.
							imCallBack.onSuccess(addReportOperate.extra);
							return;
						case 10006: // 根据已收到的分片补传
						{
							JSONObject json = addReportOperate.getReceivedFragments();

							if (json != null) {
								// A missing fragments object ends the handling with no resend and
								// no callback.
								updateFragments(json, mapImageInfo, imCallBack, addReportOperate);
							}
						}
							return;
						case 10007: // 重新发送meta
						{
							String info = createJson(mapImageInfo);
							// Unlike the other meta requests, this one passes an empty key.
							upLoadSlice("meta", "", -1, info, imCallBack, addReportOperate, mapImageInfo);
							return;
						}
						default:
						{
							if (count > 5) { // 重试超过5次就返回
								uploadFlag = true;
								addReportOperate.onCleanQueue();
								imCallBack.onFailed(ret);
								return;
							}
							else{
								// Another delayed retry is already pending, so this reply adds
								// none.
								if(rejectRequest){
									return;
								}
								rejectRequest = true;
								// 延迟发送
								Handler h = new Handler();
								h.postDelayed(new Runnable() {
									
									public void run() {
										if (uploadFlag) {
											return;
										}
										count++;
										rejectRequest = false;
										TLogger.d_im(TAG, "default try count = " + count);
										addReportOperate.onCleanQueue();
										upLoadSlice("meta", picMd5, -1, createJson(mapImageInfo), 
												imCallBack, addReportOperate, mapImageInfo);
									}
									
								}, 3000);
							}
						}
							break;
						}

					}
				});
			}

		}, false);
			
	}
	
	
	/**
	 * Marks every slice of each listed file as failed, then marks as sent only the indices the
	 * server lists, and resends the rest through updateMap. For example, [0,2] for a four-slice
	 * file resends slices 1 and 3. Files with no entry in the JSON keep their current flags.
	 */
	private void updateFragments(JSONObject json, HashMap<String, ImageInfo> mapImageInfo, 
			BaseOperate.IMRequestCallBack imCallBack, UploadOperate addReportOperate) {

		try {
			for (String key : mapImageInfo.keySet()) {
				JSONArray fragmentsList = json.optJSONArray(key);
				if (fragmentsList == null || JSONObject.NULL.equals(fragmentsList)) {
					continue;
				}

				int length = fragmentsList.length();
				if (key == null) {
					continue;
				}
				ImageInfo info = mapImageInfo.get(key);

				if (info == null) {
					continue;
				}
				ArrayList<ImageInfo.SliceInfo> list = info.getSliceInfoList();
				if (list == null) {
					continue;
				}
				for(int k = 0; k < list.size(); k++){
					ImageInfo.SliceInfo sliceInfo = list.get(k);
					sliceInfo.setIsSuccess(false);
				}
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						int j = fragmentsList
								.getInt(i);
						ImageInfo image = mapImageInfo.get(key);
						TLogger.d_im(TAG, "success slice index = " + j);
						if (image != null) {
							// Server indices address slices by their position in the list built in
							// addSlices.
							ImageInfo.SliceInfo sliceInfo = image
									.getSliceInfoList().get(j);
							sliceInfo.setIsSuccess(true);
						}
					}
				}
			}
			// The last request, if still queued, is dropped before the missing slices of all files are
			// resent once.
			addReportOperate.onCleanQueue();
			updateMap(mapImageInfo, imCallBack, addReportOperate);
		} catch (JSONException | IndexOutOfBoundsException e) {
			TLogger.e_im(TAG, "", e);
		}
	}
	
	/**
	 * Describes each file by its MD5 and index; picID is always the literal "NULL". It returns
	 * null if building the JSON fails.
	 */
	private String createJson(HashMap<String, ImageInfo> mapImageInfo) {

		try {
			JSONArray m = new JSONArray();
			for (String key : mapImageInfo.keySet()) {
				if (key == null) {
					continue;
				}
				ImageInfo i = mapImageInfo.get(key);

				JSONObject meta = new JSONObject();

				meta.put("isRetain", 1);
				meta.put("picID", "NULL");
				meta.put("picMD5", key);
				// Only type 2 sends a length, and a negative length is clamped to 0 in the field
				// itself.
				if(type == 2){ // 自拍
					if(fileLength < 0){
						fileLength = 0;
					}
					meta.put("len", fileLength);
				}

				if (i == null) {
					meta.put("picIndex", 0);
				} else {
					meta.put("picIndex", i.getIndex());
				}
				m.put(meta);
			}

			JSONObject json = new JSONObject();
			json.put("meta", m);
			// The batch-level extra string from the constructor is sent with every meta request.
			json.put("extra", extra);
			return json.toString();
		} catch (Exception e) {
			return null;
		}

	}

}
