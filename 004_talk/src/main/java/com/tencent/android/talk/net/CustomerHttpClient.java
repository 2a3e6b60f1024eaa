/*
 * Apache HttpClient set up for mobile networks. The constructor turns off Expect: 100-continue,
 * routes through the system proxy on WAP access points, and sets 10-second timeouts for
 * connecting, reading and waiting for a pooled connection. Its connection manager is thread-safe,
 * pools at most 10 connections over HTTP/1.1, and registers plain http on port 80 and https on
 * 443. BaseOperate also calls getNetworkType on its own to set its proxy flag.
 */
package com.tencent.android.talk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class CustomerHttpClient extends DefaultHttpClient {

	public CustomerHttpClient(Context context) {
		HttpParams params = getParams();
		HttpProtocolParams.setUseExpectContinue(params, false);
		// Runs in the constructor, so the default route carries the proxy before any request is
		// made.
		initProxy(context, params);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);
		// All three use the same 10 000 ms: connecting, reading between packets, and waiting for a
		// free connection from the manager.
		ConnManagerParams.setTimeout(params, CONNECTION_TIMEOUT);
	}

	// 设置请求超时10秒钟
	public static final int CONNECTION_TIMEOUT = 10 * 1000;

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		HttpParams params = getParams();
		// 设置最大连接数
		ConnManagerParams.setMaxTotalConnections(params, 10);
		// 设置HTTP参数
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// 注册协议和端口 可以是http或者https
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		// 使用线程安全的连接管理来创建HttpClient
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				params, schemeRegistry);
		return conMgr;
	}

	/**
	 * 配置wap代理
	 * */
	private void initProxy(Context context, HttpParams params) {
		String type = getNetworkType(context);
		// Only the four WAP types use a proxy; the *net types connect directly.
		if (type.equals(GenericConstant.NETWORK_TYPE_CMWAP)
				|| type.equals(GenericConstant.NETWORK_TYPE_CTWAP)
				|| type.equals(GenericConstant.NETWORK_TYPE_UNIWAP)
				|| type.equals(GenericConstant.NETWORK_TYPE_GWAP_3)) {
			String proxyHost = android.net.Proxy.getDefaultHost();
			int port = android.net.Proxy.getDefaultPort();
			// The proxy is set only when the system reports both a host and a port; otherwise the
			// route stays direct.
			if (!TextUtils.isEmpty(proxyHost) && port != -1) {
				params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(
						proxyHost, port, "http"));
			}
		}
	}

	public static String getNetworkType(Context context) {
		// An empty result means no match: no active network, not connected, not a mobile network,
		// no extra info, or an unknown name.
		String netType = "";
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		String extraInfo = "";
		if (info == null) {
			return netType;
		}
		if (info.isConnected()) {
			String netTypeName = info.getTypeName();
			if (netTypeName != null && netTypeName.toUpperCase().equals("MOBILE")) {
				// On mobile networks the extra info holds the access point name; the match ignores
				// case, so "CMWAP" gives "cmwap".
				extraInfo = info.getExtraInfo();
				if (!TextUtils.isEmpty(extraInfo)) {
					extraInfo = extraInfo.toLowerCase();
					if (extraInfo.equalsIgnoreCase(GenericConstant.NETWORK_TYPE_CMNET)) {
						netType = GenericConstant.NETWORK_TYPE_CMNET;
					} else if (extraInfo.equalsIgnoreCase(GenericConstant.NETWORK_TYPE_CMWAP)) {
						netType = GenericConstant.NETWORK_TYPE_CMWAP;
					} else if (extraInfo.equalsIgnoreCase(GenericConstant.NETWORK_TYPE_CTNET)) {
						netType = GenericConstant.NETWORK_TYPE_CTNET;
					} else if (extraInfo.equalsIgnoreCase(GenericConstant.NETWORK_TYPE_CTWAP)) {
						netType = GenericConstant.NETWORK_TYPE_CTWAP;
					} else if (extraInfo.equalsIgnoreCase(GenericConstant.NETWORK_TYPE_GNET_3)) {
						netType = GenericConstant.NETWORK_TYPE_GNET_3;
					} else if (extraInfo.equalsIgnoreCase(GenericConstant.NETWORK_TYPE_GWAP_3)) {
						netType = GenericConstant.NETWORK_TYPE_GWAP_3;
					} else if (extraInfo.equalsIgnoreCase(GenericConstant.NETWORK_TYPE_UNINET)) {
						netType = GenericConstant.NETWORK_TYPE_UNINET;
					} else if (extraInfo.equalsIgnoreCase(GenericConstant.NETWORK_TYPE_UNIWAP)) {
						netType = GenericConstant.NETWORK_TYPE_UNIWAP;
					}
				}
			}
		}
		return netType;
	}

}
