/*
 * Configures an Apache HttpClient for mobile networks. It reads the active connection's access
 * point name, and when that is a wap one it routes requests through the system's default proxy.
 * getNetworkType is static, and UploadRequest also uses it to set its proxy flag. Connection
 * setup, socket reads and waiting for a pooled connection each time out after 10 seconds.
 */
package com.tencent.android.talk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ProxyAwareHttpClient extends DefaultHttpClient
{

	public ProxyAwareHttpClient(Context ctx)
	{
		HttpParams params = this.getParams();
		// Stops the client from sending Expect: 100-continue and waiting for the interim reply
		// before sending the body.
		params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		applyProxy(ctx, params);
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		ConnManagerParams.setTimeout(params, 10000L);
	}

	/**
	 * The base client calls this the first time it needs a connection manager; it caps the pool at
	 * 10 connections, sets HTTP/1.1, and maps http to port 80 and https to port 443.
	 */
	protected ClientConnectionManager createClientConnectionManager()
	{
		HttpParams params = getParams();
		ConnManagerParams.setMaxTotalConnections(params, 10);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return new ThreadSafeClientConnManager(params, schemeRegistry);
	}

	/**
	 * Leaves the route unchanged unless the network type is a wap one and the system reports both
	 * a proxy host and a port other than -1.
	 */
	private void applyProxy(Context ctx, HttpParams params)
	{
		String netType = getNetworkType(ctx);
		if (netType.equals("cmwap") || netType.equals("ctwap") || netType.equals("uniwap") || netType.equals("3gwap"))
		{
			String proxyHost = Proxy.getDefaultHost();
			int proxyPort = Proxy.getDefaultPort();
			if (!TextUtils.isEmpty(proxyHost) && proxyPort != -1)
			{
				HttpHost proxy = new HttpHost(proxyHost, proxyPort, "http");
				params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}
	}
	
	/**
	 * Returns the lowercased access point name of a connected mobile network when it is one of the
	 * eight listed names. Wi-Fi, no connection, no extra info or any other name gives an empty
	 * string. For example, extra info CMWAP becomes cmwap.
	 */
	public static String getNetworkType(Context ctx)
	{
        String netType = "";
        String extraInfo = "";
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected())
		{
			String typeName = info.getTypeName().toUpperCase();
			if (typeName != null && typeName.equals("MOBILE"))
			{
				extraInfo = info.getExtraInfo();
				if (!TextUtils.isEmpty(extraInfo))
				{
					extraInfo = extraInfo.toLowerCase();
					if (extraInfo.equalsIgnoreCase("cmnet"))
				    {
                        netType = "cmnet";
                    }
                    else if (extraInfo.equalsIgnoreCase("cmwap"))
                    {
                        netType = "cmwap";
                    }
                    else if (extraInfo.equalsIgnoreCase("ctnet"))
                    {
                        netType = "ctnet";
                    }
                    else if (extraInfo.equalsIgnoreCase("ctwap"))
                    {
                        netType = "ctwap";
                    }
                    else if (extraInfo.equalsIgnoreCase("3gnet"))
                    {
                        netType = "3gnet";
                    }
                    else if (extraInfo.equalsIgnoreCase("3gwap"))
                    {
                        netType = "3gwap";
                    }
                    else if (extraInfo.equalsIgnoreCase("uninet"))
                    {
                        netType = "uninet";
                    }
                    else if (extraInfo.equalsIgnoreCase("uniwap"))
                    {
                        netType = "uniwap";
                    }
                }
            }
        }
        return netType;
    }
}
