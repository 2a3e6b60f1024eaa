/*
 * Builds and sends one HTTP request per call for an upload protocol, then keeps the parsed JSON
 * reply for later checks. asyncRequest creates a fresh RequestParams and an empty map.
 * request(Map, AsyncRequestCallBack) lets a subclass fill the map through the one-argument request
 * hook and supply bytes through requestByte, then picks multipart, form POST or GET, sets the URL
 * and proxy flag, and hands the request to the shared WJKHttpManager. onFetch stores the reply in
 * response, runs the onResponse hook and then calls the caller's callBack, so
 * checkResponseAndShowMsg and getErrorCode read the latest result.
 */
package com.tencent.android.talk.net;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.android.talk.logging.TLogger;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @className BaseOperate
 * @description : 基本操作类
 */
public class BaseOperate {

	/**
	 * 异步http 回调函数
	 */
	public interface IMRequestCallBack {

		/**
		 * http请求成功时回调
		 * 
		 * @param response
		 */
		public void onSuccess(String response);

		/**
		 * http请求过程回调
		 * 
		 * @param size
		 *            各百分比
		 */
		public void onProcess(int size);

		/**
		 * http请求失败时回调
		 * 
		 * @param statusCode
		 *            XG自定义错误吗
		 */
		public void onFailed(int statusCode);
	}

	/**
	 * Invoked from onFetch after response is stored, or when the request body cannot be built.
	 */
	public interface AsyncRequestCallBack {
		/**
		 * Takes no arguments; the outcome is read afterwards from this object's response, for
		 * example through getErrorCode.
		 */
		public void callBack();
	}

	/**
	 * Created anew by asyncRequest; request, getCompleteUrl, onFinish and onCleanQueue all work on
	 * this one object, so asyncRequest must run first.
	 */
	private RequestParams request = null;
	public WJKHttpManager mController = null;
	/**
	 * When true, non-fragment requests go as form POST even if isPostRequest does not match.
	 */
	private boolean isPost = false;
	/**
	 * Holds the last reply, or the error object from getExceptionResponse; replaced on each fetch.
	 */
	private JSONObject response;

	public static final int SUCCESS_CODE = 0;
	private Context context;

	public BaseOperate(Context context) {
		// 初始控制器对象
		mController = WJKHttpManager.getInstance(context);
		this.context = context;
	}

	/**
	 * 异步请求服务
	 * 
	 * @param callBack
	 *            回调对象
	 */
	public void asyncRequest(final AsyncRequestCallBack callBack,
			boolean isSyn) {

		// 创建请求对象
		request = new RequestParams();
		// With isSyn true nothing is sent and callBack never runs.
		Map<String, String> params = new HashMap<String, String>();
		if (false == isSyn) {
			request(params, callBack);
		}

	}

	/**
	 * Hook called first by the two-argument request; subclasses fill params here, including the
	 * "/action" key.
	 */
	public void request(Map<String, String> params) {
	}

	/**
	 * Body bytes for a fragment upload; set through requestByte and cleared once added to a
	 * multipart body.
	 */
	private byte[] param;

	public void requestByte(byte[] param) {
		this.param = param;
	}

	private boolean isPostRequest(Map<String, String> params) {
		// Tests values, not keys: a map holding "type" -> "meta" or "/action" -> "meta" makes the
		// request a POST.
		return params.containsValue("meta");
	}

	private ArrayList<BasicNameValuePair> packagePostParams(
			Map<String, String> params) {
		ArrayList<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();

		// Skips the "/action" key and empty values, then empties the map and puts "/action" back,
		// so getDomain can still choose the host. E.g. {"/action":"meta","mid":"","info":"x"}
		// yields the single pair info=x and leaves {"/action":"meta"}.
		Iterator<String> it = params.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (key.equals("/action")) {
				continue;
			}
			if (TextUtils.isEmpty(params.get(key))) {
				continue;
			}

			TLogger.d_im("XGUploadLog", "login paramsList = " + "key = " + key
					+ " value = " + params.get(key));

			paramsList.add(new BasicNameValuePair(key, params.get(key)));
		}

		String action = params.get("/action");
		params.clear();
		if (!TextUtils.isEmpty(action)) {
			params.put("/action", action);
		}

		return paramsList;
	}

	/**
	 * 图片上传接口
	 */
	private static final String DOMAIN = ConstantUtil.INSTANTCE.getUpPicUrl();

	private String getDomain(Map<String, String> params) {
		String path = "";
		String action = params.get("/action");
		if (TextUtils.isEmpty(action)) {
			return path;
		}

		// Only the "fragment" and "meta" actions get an address; any other action, or none, gives
		// an empty path.
		if (action.equals("fragment") || action.equals("meta")) {
			if (DOMAIN == null || TextUtils.isEmpty(DOMAIN)) {
				// Used when the configured upload URL is null or empty.
				path = URL_HTTP + "203.0.113.10" + "/upload";

			} else {
				path = DOMAIN;
			}
		}
		return path;
	}
	private static final String URL_HTTP = "http://";
	public String getCompleteUrl(Map<String, String> params) {
		String host = "";

		// The host from getDomain is returned unchanged; the network type only sets the request's
		// proxy flag, using the same test as CustomerHttpClient.initProxy.
		host = getDomain(params);
		String netType = CustomerHttpClient.getNetworkType(context);
		if (netType.equals(GenericConstant.NETWORK_TYPE_CMWAP)
				|| netType.equals(GenericConstant.NETWORK_TYPE_CTWAP)
				|| netType.equals(GenericConstant.NETWORK_TYPE_UNIWAP)
				|| netType.equals(GenericConstant.NETWORK_TYPE_GWAP_3)) {
			String proxyHost = android.net.Proxy.getDefaultHost();
			int port = android.net.Proxy.getDefaultPort();
			if (!TextUtils.isEmpty(proxyHost) && port != -1) {
				request.isProxy(true);
			} else {
				request.isProxy(false);
			}
		} else {
			if (request != null) {
				request.isProxy(false);
			}
		}
		return host;
	}

	/**
	 * 设置请求的措施类型
	 * 
	 * @param isPost
	 *            是否是post请求
	 */
	public void setRequestPost(boolean isPost) {
		this.isPost = isPost;
	}

	/**
	 * 检查服务器返回的错误码是否为成功
	 */
	public boolean checkResponseAndShowMsg(Context context) {
		// JSONObject.NULL.equals is also true for a null reference, so this covers a request that
		// has not been answered yet.
		if (JSONObject.NULL.equals(response)) {
			return false;
		}

		// optInt also parses the string "0" that onFetch stores, so a reply without errorCode
		// counts as success; a missing or non-numeric code gives -1 and false.
		if (response.optInt("errorCode", -1) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 数据处理 包括成功情况和错误情况下的数据处理
	 * 
	 * @param response
	 */
	protected void onResponse(JSONObject response) {

	}

	/**
	 * 在整应用中最后 把request销毁掉
	 */
	public void onFinish() {
		hasFinish = true;
		// Hands the current request to the controller to stop it; onCleanQueue cancels it instead.
		mController.onStop(request);
	}

	private boolean hasFinish = false;

	/**
	 * 当前页面取消请求
	 */
	public void onCleanQueue() {
		mController.onCancelRequest(request);
	}

	
	private JSONObject getExceptionResponse(String msg, String code) {
		JSONObject json = new JSONObject();
		try {
			// The code is stored as a string, as onFetch stores it for success, so getErrorCode
			// reads both cases the same way.
			json.put("errorCode", code);
			json.put("errorMsg", msg);
		} catch (JSONException e) {
		}
		return json;
	}

	/**
	 * 请求服务
	 * 
	 * @param params
	 *            请求的参数
	 * @param callBack
	 *            回调函数
	 */
	
	protected void request(Map<String, String> params,
			final AsyncRequestCallBack callBack) {
		request(params);
		if(params.containsKey("/action")){
			String action = params.get("/action");
			// Fragment uploads go as multipart POST: the byte body as part "content" and every
			// other field except "/action" as a UTF-8 text part; those keys are then removed from
			// the map.
			if(action.equals("fragment")){
				request.setRequestMethod(false);
				// A subclass override may replace this argument before it is stored in param.
				requestByte(param);
				MultipartEntity fileEntity = null;
				try{
					fileEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					if(null != param){
						if(0!= param.length){
							InputStreamBody content_file =  new InputStreamBody(new ByteArrayInputStream(param), "abc.png");
							fileEntity.addPart("content",  content_file);
							// Clearing it keeps a later call from sending the same bytes again.
							param = null;
						}
					}

					Iterator<String> entries = params.keySet().iterator();
					List<String> removeKey = new ArrayList<String>();
					while (entries.hasNext()) {  
						String key = entries.next();  
						if(key.contains("/action")){
							continue;
						}
						StringBody session_string = new StringBody(params.get(key), Charset.forName("UTF-8"));
						fileEntity.addPart(key,  session_string);
						removeKey.add(key);
					}
						
					for(String str : removeKey){
					params.remove(str);
					}
					
					// With no text fields, the multipart body is not attached and the form list
					// from packagePostParams is set instead.
					if(0 < removeKey.size()){
						request.setPostFile(fileEntity);
					}else{
						request.setPostContent(packagePostParams(params));
					}
				}catch(Exception exp){
					// The parts could not be built, so nothing is sent and the caller gets the error.
					response = getExceptionResponse("抱歉，您的网络不给力哦，再试试吧", "-1");
					if (callBack != null) {
						callBack.callBack();
					}
					return;
				}
			}
		}
		
		// After the fragment branch the map keeps only "/action", so a fragment request does not
		// match here; a "meta" request does.
		if (isPostRequest(params)) {
			request.setRequestMethod(false);	
			request.setPostContent(packagePostParams(params));
		} else if (isPost) {
			request.setRequestMethod(false);	
			request.setPostContent(packagePostParams(params));
		}

		// Must follow packagePostParams, which leaves "/action" in place for getDomain.
		String requestUrl = getCompleteUrl(params);// 得到完整的请求地址
		String userAgent = "";// 获取特定的请求头

		// 设置请求的基本信息
		request.setBaseRequestInfo(requestUrl, userAgent, getDomain(params));

		// 设置请求回调函数
		request.setCallBack(new RequestParams.FetchDataCallBack() {
			@Override
			public void onFetch(boolean success, String jsondata) {
				// On failure, the controller's string becomes the errorCode as given, and
				// getErrorCode then returns it.
				if (success) {
					try {
						// A successful fetch with null data is handled as a bad reply below, so
						// callBack still runs.
						if (jsondata == null) {
							// 异常了
							throw new JSONException("no data");
						}
						response = new JSONObject(jsondata);
						// A reply without errorCode is treated as success by storing "0".
						if (!response.has("errorCode")) {
							response.put("errorCode",
									String.valueOf(SUCCESS_CODE));
						}
						// Runs before callBack, so subclass state such as parsed return codes is
						// ready when the caller is notified.
						onResponse(response);
					} catch (JSONException e) {
						e.printStackTrace();
						// 异常了
						response = getExceptionResponse(
								"抱歉，您的网络不给力哦，再试试吧", "-1");
					}

				} else {
					// 异常了
					response = getExceptionResponse("抱歉，您的网络不给力哦，再试试吧",
							jsondata);
				}

				if (callBack != null) {
					// 灵活使用接口类 使用不同功能
					callBack.callBack();
				}
			}
		});
		// 请求数据并在onFetch()中回调
		mController.onRequest(request);
	}

	/**
	 * 得到返回码
	 * 
	 * @return 空 或者返回码
	 */
	public String getErrorCode() {
		try {
			// Returns "-1" for a null response, an empty errorCode, or none at all, since
			// getString throws JSONException for a missing key.
			if (JSONObject.NULL.equals(response)
					|| TextUtils.isEmpty(response.getString("errorCode"))
					|| response.getString("errorCode") == null) {
				return "-1";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return "-1";
		}
		return response.optString("errorCode");
	}
}
