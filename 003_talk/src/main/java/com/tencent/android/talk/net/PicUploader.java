/*
 * Uploads images in slices whose size depends on the current network type, tracking which slices
 * the server already holds. uploadImages must run first: it sets uploadType and fileLength, which
 * buildMetaJson reads. It can JPEG-compress each file, hashes it with MD5, drops duplicates, and
 * cuts it into in-memory slices that each carry their own MD5. It then calls sendMetaRequests.
 * Replies go to ResponseHandler through an UploadResponseListener, and ResponseHandler calls back
 * into sendRequest, buildMetaJson and handleResponse. handleResponse marks the slices the server
 * reports and hands off to sendSlices for the rest. The package-private counters and flags are
 * shared with ResponseHandler and the retry tasks, which read and change them.
 */
package com.tencent.android.talk.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tencent.android.talk.log.Logger;
import com.tencent.android.talk.net.ImageInfo.SliceInfo;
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
import java.util.Iterator;
import java.util.Set;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicUploader {
	private Context context;
	Handler handler = null;
	/**
	 * Progress counters. sendSlices resets both, and ResponseHandler adds one to sentSliceCount
	 * for each acknowledged slice, giving progress as sent * 100 / total.
	 */
	int totalSliceCount = 0;
	int sentSliceCount = 0;
	/**
	 * Once finished is set, every later reply and retry returns at once. retrying marks a delayed
	 * retry as pending, so only one is queued at a time.
	 */
	boolean finished = false;
	boolean retrying = false;
	private String appId = "";
	private String appKey = "";
	private String appSecret = "";
	/**
	 * A single counter for every picture and every kind of retry; the handlers give up once it
	 * exceeds 5.
	 */
	int tryCount = 0;
	private String extra = "";
	/**
	 * Used in place of a requested quality outside 0 to 100.
	 */
	private int defaultQuality = 30;
	/**
	 * Set once by configureSliceSize. Each slice is sliceSizeKb * 1024 bytes, except a shorter
	 * last one.
	 */
	private int sliceSizeKb = 32;
	private int uploadType;
	/**
	 * Sent as "len" in the meta JSON only when uploadType is 2; a negative value is sent as 0.
	 */
	private int fileLength = 0;

	public PicUploader(Context context, String appId, String appKey,
			String appSecret, String extra) {
		this.context = context;
		this.appId = appId;
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.extra = extra;
		handler = new Handler();
		// The slice size is chosen only here, so a network change after construction does not
		// alter it.
		configureSliceSize();
	}

	private void configureSliceSize() {
		int net = getNetworkType(context);
		Logger.log("XGUploadLog", "net = " + net);
		// Cases follow getNetworkType's codes. A positive configured size wins; otherwise wifi
		// gets 128 KB, fast mobile 32 KB, slow mobile 16 KB, and no connection 32 KB.
		switch (net) {
		case 0:
			sliceSizeKb = 32; // 32K default
			break;
		case 1:
			int wifi_fragment = ConstantUtil.INSTANTCE.getUploadWifiFragment();
			if (wifi_fragment > 0)
				sliceSizeKb = wifi_fragment;
			else
				sliceSizeKb = 128;
			break;

		case 3:
			int net_type_3g_fragment = ConstantUtil.INSTANTCE
					.getUpload3gFragment();
			if (net_type_3g_fragment > 0)
				sliceSizeKb = net_type_3g_fragment;
			else
				sliceSizeKb = 32;
			break;

		case 2:
			int net_type_2g_fragment = ConstantUtil.INSTANTCE
					.getUpload2gFragment();
			if (net_type_2g_fragment > 0)
				sliceSizeKb = net_type_2g_fragment;
			else
				sliceSizeKb = 16;
			break;
		default:
			sliceSizeKb = 32;
			break;
		}
	}

	// 0 = not connected, 1 = wifi, 2 = slow mobile, 3 = fast mobile
	private static int getNetworkType(Context context) {
		int netType = 0;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			netType = 0;
		} else {
			// The type name is compared ignoring case; any name other than WIFI or MOBILE is
			// treated as not connected.
			String net = info.getTypeName();
			if (net.equalsIgnoreCase("WIFI")) {
				netType = 1;
			} else if (net.equalsIgnoreCase("MOBILE")) {
				boolean is3G = isMobileFast(context);
				if (is3G) {
					netType = 3;
				} else {
					netType = 2;
				}
			} else {
				netType = 0;
			}
		}
		return netType;

	}

	private static boolean isMobileFast(Context context) {
		boolean isFastMobileNetwork = false;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// EVDO 0/A, HSDPA, HSPA, HSUPA and UMTS count as fast; 1xRTT, CDMA, EDGE, GPRS, iDEN,
		// unknown and any other type count as slow.
		switch (telephonyManager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			isFastMobileNetwork = false;
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			isFastMobileNetwork = false;
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			isFastMobileNetwork = false;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			isFastMobileNetwork = true;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			isFastMobileNetwork = true;
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			isFastMobileNetwork = false;
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			isFastMobileNetwork = true;
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			isFastMobileNetwork = true;
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			isFastMobileNetwork = true;
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			isFastMobileNetwork = true;
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			isFastMobileNetwork = false;
			break;
			// Unknown
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		default:
			isFastMobileNetwork = false;
			break;
		}
		return isFastMobileNetwork;
	}

	/**
	 * Null or empty paths are skipped. An empty list returns after storing uploadType and
	 * fileLength but before any request is sent.
	 */
	public void uploadImages(ArrayList<String> names,
			UploadProgressListener listener, int uploadType, int quality,
			int length) {
		this.uploadType = uploadType;
		fileLength = length;
		HashMap<String, ImageInfo> picMap = new HashMap<String, ImageInfo>();
		int size = names.size();
		if (size <= 0)
			return;
		for (String localPath : names) {
			if (localPath == null || TextUtils.isEmpty(localPath)) {
				continue;
			}
			boolean exist = false;
			String picMD5 = "";
			String newPath = "";
			// Only type 0 compresses. If compression returns an empty path or throws, the original
			// file is used.
			if (uploadType == 0) {
				try {
					if (quality < 0 || quality > 100)
						quality = defaultQuality;
					newPath = compressImage(localPath, quality);
					if (!TextUtils.isEmpty(newPath))
						localPath = newPath;
				} catch (Exception e) {
				}

			}
			File f = new File(localPath);
			InputStream fis = null;
			try {
				fis = new FileInputStream(f);
				byte[] buffer = new byte[1024];
				int len = 0;
				// Hashes the whole file in 1 KB reads. If opening or reading fails, the error is
				// logged and picMD5 keeps its initial value.
				MessageDigest md = MessageDigest.getInstance("MD5");
				while ((len = fis.read(buffer)) > 0) {
					md.update(buffer, 0, len);
				}
				picMD5 = MD5.byteArrayToHexString(md.digest());
			} catch (FileNotFoundException e) {
				Logger.log("XGUploadLog", "", e);
			} catch (NoSuchAlgorithmException e) {
				Logger.log("XGUploadLog", "", e);
			} catch (IOException e) {
				Logger.log("XGUploadLog", "", e);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					Logger.log("XGUploadLog", "", e);
				}
			}
			// A picture whose hash is already in the map is skipped, so the same image chosen
			// twice is uploaded once.
			for (String key : picMap.keySet()) {
				if (key.equals(picMD5)) {
					exist = true;
				}
			}
			if (exist) {
				continue;
			}
			ImageInfo info = new ImageInfo();
			info.setFilePath(localPath);
			// State 1 becomes the picture's "picIndex" in buildMetaJson.
			info.setState(1);
			info.setMd5(picMD5);
			picMap.put(picMD5, info);

			// 生成所有的分片VALUE
			ImageInfo imageInfo = picMap.get(picMD5);
			if (imageInfo == null) {
				continue;
			}
			ArrayList<SliceInfo> sliceInfoList = imageInfo.getSlices();
			String imagepath = imageInfo.getFilePath();
			if (!StringUtil.isEmpty(imagepath)) {
				try {
					FileAccessI fa = new FileAccessI(imagepath, 0);
					long readStart = 0L;
					long fileLen = fa.getFileLength();
					imageInfo.setFileLength((int) fileLen);
					String temp;
					byte[] buffer = new byte[1024 * sliceSizeKb];
					int fragmentLen = 1024 * sliceSizeKb;
					long trueReadLen = 0;
					int index = 0;
					while (readStart < fileLen) {
						// The last slice takes only the remaining bytes. For example, 70000 bytes
						// with 32 KB slices gives slices of 32768, 32768 and 4464 bytes.
						if ((fileLen - readStart) < (1024 * sliceSizeKb)) {
							fragmentLen = (int) (fileLen - readStart);
						}
						SliceInfo slice = new SliceInfo();
						FileFragment fragment = fa.readFragment(readStart,
								fragmentLen);
						trueReadLen = fragment.readLength;
						// The slice's hash, entity and stored buffer all use the buffer returned
						// by readFragment, not the one allocated above.
						buffer = fragment.buffer;
						// Advances by the bytes actually read; the start position below is
						// recovered by subtracting them again.
						readStart = readStart + trueReadLen;
						ByteArrayEntity bae = new ByteArrayEntity(buffer);
						MessageDigest md = MessageDigest.getInstance("MD5");
						md.update(buffer);
						temp = MD5.byteArrayToHexString(md.digest());
						slice.setSliceMD5(temp);
						slice.setEntity(bae);
						slice.setBuffer(buffer);
						slice.setStartPos((int) (readStart - trueReadLen));
						slice.setFragmentLength((int) trueReadLen); // -- 分片长度 --
						slice.setIndex(index++);
						sliceInfoList.add(slice);
					}
				} catch (Exception e) {
				}
			}
			// When compression produced a file, f points at that copy, so this deletes the
			// compressed copy once its slices are in memory.
			if (!TextUtils.isEmpty(newPath)) {
				File file = new File(newPath);
				if (file.exists()) {
					f.delete();
				}
			}
		}

		// If every path was skipped, no meta request is sent.
		if (picMap.size() > 0) {
			sendMetaRequests(listener, picMap);
		}

	}

	/**
	 * Writes a JPEG copy beside the file, named by inserting "_compress" before the extension:
	 * "a.png" becomes "a_compress.png", still JPEG inside. Returns that path, or "" when the
	 * bitmap cannot be decoded or writing throws. A path without a dot makes substring throw here;
	 * uploadImages catches that and keeps the original file.
	 */
	public static String compressImage(String filepath, int quality) {
		if (filepath.length() > 0) {
			String firstPath = filepath.substring(0,
					filepath.lastIndexOf("."));
			String fileType = filepath.substring(filepath.lastIndexOf(".") + 1,
					filepath.length());
			String newPath = firstPath + "_compress." + fileType;
			FileOutputStream b = null;
			Bitmap bitmap = decodeBitmap(filepath);
			try {
				b = new FileOutputStream(newPath);
				if (bitmap == null) {
					b.close();
					return "";
				}
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, b);
				b.close();
				// The bitmap is recycled right after writing, since only the new file is used.
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
				Logger.log("XGUploadLog", "newPath = " + newPath);
				return newPath;
			} catch (Exception e) {
				Logger.log("XGUploadLog", "", e);
			}
		}
		return "";
	}

	/**
	 * Decodes the full image at ARGB_8888 with no downsampling. It returns null when the file is
	 * missing or decoding runs out of memory, in which case it first requests garbage collection.
	 */
	public static Bitmap decodeBitmap(String filePath) {
		File file = new File(filePath);
		Options opt = new Options();

		opt.inJustDecodeBounds = true;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inDither = false;
		opt.inSampleSize = 1;
		// The bounds-only flag is cleared again before decoding, so the stream yields pixels, not
		// just dimensions.
		opt.inJustDecodeBounds = false;
		InputStream is = null;
		Bitmap result = null;
		try {
			is = new FileInputStream(file);
			result = BitmapFactory.decodeStream(is, null, opt);
		} catch (OutOfMemoryError e) {
			System.gc();
		} catch (FileNotFoundException e) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Logger.log("XGUploadLog", "", e);
			}
		}
		return result;
	}

	/**
	 * Builds one request object and one meta JSON listing every picture, then sends that same JSON
	 * once per picture key, each with its own response listener. A null or empty key reports -1
	 * through onProgress instead.
	 */
	public void sendMetaRequests(UploadProgressListener listener,
			HashMap<String, ImageInfo> picMap) {
		PictureUploadRequest request = new PictureUploadRequest(context,
				picMap, appId, appKey, appSecret);
		String json = buildMetaJson(picMap);
		String picMd5;
		Set<String> keys = picMap.keySet();
		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			picMd5 = it.next();
			Logger.log("XGUploadLog", "Pickey = " + picMd5);
			if (picMd5 == null || TextUtils.isEmpty(picMd5))
				listener.onProgress(-1);
			else
				sendRequest("meta", picMd5, -1, json, listener, request, picMap);
		}
	}

	// 发送分片升级请求
	private void sendSlices(HashMap<String, ImageInfo> picMap,
			UploadProgressListener listener, PictureUploadRequest request) {
		// Counts are rebuilt on each call. Slices already marked successful count as sent and are
		// not resent; each other slice is sent by its list position. Example: four slices with 0
		// and 2 marked gives total 4, sent 2, and requests for slices 1 and 3.
		totalSliceCount = 0;
		sentSliceCount = 0;
		Set<String> keys = picMap.keySet();
		String realMd5;
		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			realMd5 = it.next();
			Logger.log("XGUploadLog", "real picmd5 = " + realMd5);
			ImageInfo picinfo = picMap.get(realMd5);
			if (picinfo == null)
				continue;
			ArrayList<SliceInfo> slices = picinfo.getSlices();
			if (slices == null)
				continue;
			int nPicSliceSize = slices.size();
			if (nPicSliceSize < 0 || nPicSliceSize == 0)
				continue;
			totalSliceCount += nPicSliceSize;
			Logger.log("XGUploadLog", "PicSize = " + nPicSliceSize);
			for (int j = 0; j < nPicSliceSize; j++) {
				SliceInfo sliceInfo = slices.get(j);
				if (sliceInfo != null) {
					if (sliceInfo.isSuccess()) {
						sentSliceCount++;
						continue;
					}
					Logger.log("XGUploadLog", "send slice index = " + j);
					sendRequest("fragment", realMd5, j, "", listener, request, picMap);
				}
			}
		}
	}

	/**
	 * Callers pass back the same request object, so its parameters are set just before each
	 * upload. The new listener carries this uploader, the picture hash and the map so
	 * ResponseHandler can continue from the reply.
	 */
	final void sendRequest(String type, String picMd5, int sliceIndex,
			String data, UploadProgressListener listener,
			PictureUploadRequest request, HashMap<String, ImageInfo> picMap) {
		request.setParams(type, picMd5, sliceIndex, data, uploadType);
		request.upload(new UploadResponseListener(this, request, listener, picMd5, picMap),
				false);
	}

	/**
	 * The response maps picture MD5 keys to arrays of slice indexes. For each picture it lists,
	 * every slice is reset to unsent and then the listed indexes are marked sent; pictures missing
	 * from it keep their flags. A JSON error or an index outside a slice list is logged, and
	 * sendSlices is not reached.
	 */
	final void handleResponse(JSONObject response,
			HashMap<String, ImageInfo> picMap,
			UploadProgressListener listener, PictureUploadRequest request) {
		try {
			Set<String> keys = picMap.keySet();
			for (Iterator<String> it = keys.iterator(); it.hasNext();) {
				String picKey = it.next();
				JSONArray ar = response.optJSONArray(picKey);
				if (ar == null || JSONObject.NULL.equals(ar))
					continue;

				int len = ar.length();
				if (picKey == null)
					continue;
				ImageInfo info = picMap.get(picKey);
				if (info == null)
					continue;
				ArrayList<SliceInfo> slices = info.getSlices();
				if (slices == null)
					continue;
				for (int j = 0; j < slices.size(); j++) {
					SliceInfo slice = slices.get(j);
					slice.setSuccess(false);
				}
				if (len > 0) {
					for (int i = 0; i < len; i++) {
						int index = ar.getInt(i);
						ImageInfo ii = picMap.get(picKey);
						Logger.log("XGUploadLog", "success slice index = "
								+ index);
						if (ii != null)
							ii.getSlices().get(index).setSuccess(true);
					}
				}
			}
			request.execute();
			sendSlices(picMap, listener, request);

		} catch (JSONException | IndexOutOfBoundsException e) {
			Logger.log("XGUploadLog", "", e);
		}
	}

	/**
	 * Produces {"meta":[{"isRetain":1,"picID":"NULL","picMD5":...,"picIndex":...}],"extra":...},
	 * with one entry per picture key and null keys left out.
	 */
	String buildMetaJson(HashMap<String, ImageInfo> picMap) {
		try {
			JSONArray ar = new JSONArray();
			Set<String> keys = picMap.keySet();
			for (Iterator<String> it = keys.iterator(); it.hasNext();) {
				String picMd5 = it.next();
				if (picMd5 == null)
					continue;
				ImageInfo info = picMap.get(picMd5);
				JSONObject obj = new JSONObject();
				obj.put("isRetain", 1);
				obj.put("picID", "NULL");
				obj.put("picMD5", picMd5);
				if (uploadType == 2) {
					if (fileLength < 0)
						fileLength = 0;
					obj.put("len", fileLength);
				}
				// picIndex is the picture's state, which uploadImages sets to 1.
				if (info == null)
					obj.put("picIndex", 0);
				else
					obj.put("picIndex", info.getState());
				ar.put(obj);
			}
			JSONObject meta = new JSONObject();
			meta.put("meta", ar);
			meta.put("extra", this.extra);
			return meta.toString();
		} catch (Exception e) {
		}
		// null is returned when building the JSON throws.
		return null;
	}

}
