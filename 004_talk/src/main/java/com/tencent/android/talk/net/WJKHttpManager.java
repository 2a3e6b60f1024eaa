/*
 * Runs HTTP GET and POST requests off the calling thread and reports each result through a
 * callback. onRequest posts the RequestParams to a dispatcher HandlerThread. The dispatcher hands
 * it to the first idle worker of REQUEST_LIMIT worker HandlerThreads, or re-posts it after one
 * second when every worker is busy. A worker builds the request, runs it on a shared client, reads
 * the body, unzipping it if it is gzip-encoded, and calls mCallBack.onFetch. The isWork flags and
 * the client are shared between threads, and onStop can shut the client down and null it.
 * getInstance must be called first, and onDestroy ends the threads and clears the singleton.
 */
package com.tencent.android.talk.net;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.tencent.android.talk.logging.TLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Http网络管理类
 *
 */
public class WJKHttpManager {

	/** 最大并发请求数 */
	public static final int REQUEST_LIMIT = 3;
	/** 请求what */
	public static final int REQUEST_WHAT = 1000;
	/** 忙碌what */
	public static final int REQUEST_BUSY = 2000;
	/** 开启单例模式 */
	private static WJKHttpManager manager = null;
	/** 上下文对象引用 */
	private Context context;

	/**
	 * Every request enters through this handler, and requests that find all workers busy are
	 * re-posted on it.
	 */
	private Handler dispatcherHandler = null;
	private DDHttpRequestDispatcher dispatcher = null;
	/**
	 * Slots are scanned from index 0, so the lowest idle worker always gets the next request.
	 */
	private WJKHttpRequestThread[] requestHandlers = new WJKHttpRequestThread[REQUEST_LIMIT];
	/**
	 * Built in the constructor and rebuilt lazily by a worker after onStop has shut it down.
	 */
	private CustomerHttpClient client = null;
	
	private static final String TAG = "XGUploadLog";

	public static class Request {
		boolean isGet = true;
		String userAgent = "";
		String url = "";
	}

	private class DDHttpRequestDispatcher extends HandlerThread implements Handler.Callback {

		public DDHttpRequestDispatcher(String name) {
			super(name);
		}

		/**
		 * Returns false when getLooper yields null, which happens when the thread is not alive.
		 */
		public boolean quit() {
			Looper l = getLooper();
			if (l != null) {
				l.quit();
				return true;
			}

			return false;
		}

		@Override
		public boolean handleMessage(Message msg) {

			if (msg.what == REQUEST_WHAT) {

				// 请求分发
				int index = -1;
				// The dispatcher marks a worker busy before that worker's own handler runs, so the
				// next dispatched request skips it. For example, if workers 0 and 1 are busy and 2
				// is idle, index becomes 2.
				for (int i = 0; i < REQUEST_LIMIT; i++) {
					if (requestHandlers[i].isWork()) {
						continue;
					} else {
						index = i;
						requestHandlers[i].isWork = true;
						Message m = requestHandlers[i].getHandler().obtainMessage();
						// A message being dispatched cannot be sent again, so a copy with the same
						// what and obj is forwarded instead.
						m.copyFrom(msg);

						// 请求数据，队列
						requestHandlers[i].getHandler().sendMessage(m);
						break;
					}
				}

				// 没有空闲线程
				if (index == -1) {
					// The copy keeps what and obj, so onStop and onCancelRequest can still find a
					// request that is waiting on its one-second retry.
					Message newMsg = dispatcherHandler.obtainMessage();
					newMsg.copyFrom(msg);
					dispatcherHandler.sendMessageDelayed(newMsg, 1000);
				}

			}

			return true;
		}
	}

	private class WJKHttpRequestThread extends HandlerThread implements Handler.Callback {

		/**
		 * Set by the dispatcher when it hands off a request, and cleared when the fetch returns or
		 * by onCancelRequest.
		 */
		public boolean isWork = false;
		private Handler handler = null;
		/**
		 * Holds the request this worker last took. isRequest compares it by identity, and it stays
		 * set after the fetch ends.
		 */
		private RequestParams params = null;
		private HttpUriRequest request = null;

		public WJKHttpRequestThread(String name) {
			super(name);
		}

		public boolean quit() {
			Looper l = getLooper();
			if (l != null) {
				l.quit();
				return true;
			}

			return false;
		}

		/**
		 * Must run after start(); getLooper waits for the looper, so messages to this handler run
		 * on the worker thread.
		 */
		public void init() {
			handler = new Handler(getLooper(), this);
		}

		public boolean isWork() {
			return isWork;
		}

		public Handler getHandler() {
			return handler;
		}

		public boolean isRequest(RequestParams r) {
			if (params == r) {
				return true;
			}
			return false;
		}

		/**
		 * Acts only when r is this worker's current params. The client it shuts down is the one
		 * shared by all workers.
		 */
		public void onStop(RequestParams r) {
			if (params == r) {
				if (request != null) {
					request.abort();
				}

				if (client != null) {
					client.getConnectionManager().shutdown();
					// The next fetch on any worker builds a new client.
					client = null;
				}
			}
		}

		@Override
		public boolean handleMessage(Message msg) {

			int what = msg.what;
			switch (what) {
			case REQUEST_WHAT:// 处理业务逻辑
				// 请求网络
				isWork = true;
				params = (RequestParams) msg.obj;
				if (client == null) {
					client = new CustomerHttpClient(context);
				}
				request(request, client, params);
				isWork = false;
				break;
			default:
				break;
			}

			return true;
		}

	}

	/**
	 * 销毁
	 */
	public void onDestroy() {
		// Quitting the loopers drops any pending messages. Clearing manager lets getInstance build
		// a fresh instance afterwards.
		if (dispatcher != null) {
			dispatcher.getLooper().quit();
			dispatcher = null;
		}

		if (requestHandlers != null) {
			for (WJKHttpRequestThread r : requestHandlers) {
				if (r != null) {
					r.getLooper().quit();
					r = null;
				}
			}

		}
		context = null;
		manager = null;
	}

	/**
	 * 单例构造
	 * 
	 * @param context
	 */
	private WJKHttpManager(Context context) {
		this.context = context;
		client = new CustomerHttpClient(context);
		// Both the dispatcher and the workers start before getInstance returns, so the dispatcher
		// never finds an empty worker slot.
		initDispatcher();
		initRequest();
	}

	/**
	 * 拿到管理类
	 * 
	 * @return
	 */
	public static synchronized WJKHttpManager getInstance(Context context) {
		// The manager and its four threads are built once, and again only after onDestroy.
		if (manager == null) {
			manager = new WJKHttpManager(context);
		}
		return manager;
	}

	/**
	 * 初始化请求分发器
	 */
	private void initDispatcher() {

		dispatcher = new DDHttpRequestDispatcher("DD_Dispatcher");
		// Daemon threads do not keep the process alive.
		dispatcher.setDaemon(true);
		dispatcher.start();

		// getLooper blocks until the dispatcher thread has prepared its looper, so this handler is
		// usable at once.
		dispatcherHandler = new Handler(dispatcher.getLooper(), dispatcher);
	}

	/**
	 * 初始化网络请求线程
	 */
	private void initRequest() {

		for (int i = 0; i < REQUEST_LIMIT; i++) {

			requestHandlers[i] = new WJKHttpRequestThread("DD_Requester-" + i);
			requestHandlers[i].setDaemon(true);
			requestHandlers[i].start();
			requestHandlers[i].init();
		}
	}

	/**
	 * 请求HTTP
	 * 
	 * @param request
	 */
	public void onRequest(RequestParams request) {

		// Returns at once; the result arrives later on a worker thread through the callback.
		Message msg = dispatcherHandler.obtainMessage();
		msg.what = REQUEST_WHAT;
		msg.obj = request;
		dispatcherHandler.sendMessage(msg);
	}

	/**
	 * 停止请求
	 * 
	 * @param request
	 */
	public void onStop(RequestParams request) {

		// Matching is by identity of obj and finds queued and delayed retries at the dispatcher.
		// Otherwise the worker whose params is that same object is stopped; queues held by workers
		// are not searched.
		if (dispatcherHandler.hasMessages(REQUEST_WHAT, request)) {
			// 请求仍在分发队列中
			dispatcherHandler.removeMessages(REQUEST_WHAT, request);
		} else {
			// 请求已分发到请求线程
			for (WJKHttpRequestThread t : requestHandlers) {
				if (t.isRequest(request)) {
					t.onStop(request);
					return;
				}
			}
		}
	}

	/**
	 * 取消请求
	 * 
	 * @param request
	 */
	public void onCancelRequest(RequestParams request) {
		if (dispatcherHandler.hasMessages(REQUEST_WHAT, request)) {
			dispatcherHandler.removeMessages(REQUEST_WHAT, request);
		}

		for (int i = 0; i < REQUEST_LIMIT; i++) {

			// The manager is shared, so only this request's copy is removed; the worker is then free
			// again. A fetch already running is not affected.
			if (requestHandlers[i].getHandler().hasMessages(REQUEST_WHAT, request)) {
				requestHandlers[i].getHandler().removeMessages(REQUEST_WHAT, request);
				requestHandlers[i].isWork = false;
			}
		}

	}

	/**
	 * Reports through onFetch: true with the body for a 200 response with a non-empty body.
	 * Otherwise it reports false with a code string: "-1" for a non-200 status or an empty body,
	 * and a separate code for each caught exception type.
	 */
	private void request(HttpUriRequest request, HttpClient client, RequestParams params) {

		HttpResponse httpResponse = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		try {

			if (params.isGet) {
				request = new HttpGet(params.mUrl.toURI());
			} else {
				request = new HttpPost(params.mUrl.toURI());
				// A non-empty form list is URL-encoded as UTF-8 and takes precedence over mEntity.
				if (null != params.mParams && !params.mParams.isEmpty()) {
					((HttpPost) request).setEntity(new UrlEncodedFormEntity(params.mParams, "UTF-8"));
				} else if (null != params.mEntity) {
					((HttpPost) request).setEntity(params.mEntity);
				}
			}
			TLogger.d_im(TAG, "runnable.mEntity = " + params.mEntity);

			// Asks the server for gzip; the Content-Encoding check below decides whether to unwrap
			// the body.
			request.addHeader("Accept-Encoding", "gzip");// 支持gzip解压数据
			request.addHeader("User-Agent", params.mUserAgent);
			request.addHeader("X-Online-Host", params.mDomain);
			request.addHeader("Cache-Control", "no-cache");

			httpResponse = client.execute(request);
			int code = httpResponse.getStatusLine().getStatusCode();
			TLogger.d_im(TAG, "respone code = " + code);

			// Only 200 counts as success; for example, a 204 or 301 response yields "-1".
			if (code == 200) {

				String encode = "";
				Header encodeHeader = null;
				// A missing header leaves encode empty, so the raw stream is read. The match
				// against "gzip" is exact and case-sensitive.
				if ((encodeHeader = httpResponse.getFirstHeader("Content-Encoding")) != null) {
					encode = encodeHeader.getValue();
				}

				// 解压数据
				if (encode.equals("gzip")) {
					is = new GZIPInputStream(httpResponse.getEntity().getContent());
				} else {
					is = httpResponse.getEntity().getContent();
				}

				if (is == null) {
					params.mCallBack.onFetch(false, "-1");
					return;
				} else {
					baos = new ByteArrayOutputStream();
				}

				byte[] data = toByteArray(is, baos);
				if (data == null || data.length < 1) {
					params.mCallBack.onFetch(false, "-1");
					return;
				}

				// The bytes are decoded with the platform default charset.
				String d = new String(data);
				TLogger.d_im(TAG, "respone content = " + d);
				params.mCallBack.onFetch(true, d);
			} else {
				params.mCallBack.onFetch(false, "-1");
			}

		} catch (ClientProtocolException e) {
			// Both timeout exceptions and ClientProtocolException are IOExceptions, so they are
			// caught before the generic handler to keep their own codes.
			params.mCallBack.onFetch(false, "9526");
		} catch (ConnectTimeoutException cToEx) {
			params.mCallBack.onFetch(false, "9527");
		} catch (SocketTimeoutException sToEx) {
			params.mCallBack.onFetch(false, "9528");
		} catch (Exception e) {
			params.mCallBack.onFetch(false, "9529");
		} finally {
			// Runs on every path and aborts the request so its connection is released.
			try {
				if (is != null) is.close();
				if (baos != null) baos.close();
				if (request != null) request.abort();
			} catch (Exception e) {
			}
		}
	}

	private byte[] toByteArray(InputStream is, ByteArrayOutputStream baos)
			throws IOException {
		if (is == null)
			return null;
		// Reads in 4096-byte chunks; for example, 10000 bytes arrive as 4096, 4096 and 1808.
		byte[] buffer = new byte[4096];
		int n = 0;
		while (-1 != (n = is.read(buffer))) {
			baos.write(buffer, 0, n);
		}
		// An empty stream yields an empty array, which the caller reports as failure.
		return baos.toByteArray();
	}

}
