/*
 * Runs HTTP requests described by UploadConfig on background threads and reports each outcome to
 * the config's listener. sendRequest posts to one dispatcher thread, which forwards the request to
 * one of three requester threads; that requester calls execute, which builds the request, sends it
 * through the shared client and reads the body. The dispatcher and requesters share the busy
 * flags, the requesters array and httpClient held here.
 */
package com.tencent.android.talk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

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

import com.tencent.android.talk.log.Logger;

public class HttpRequestManager {
	static final int MAX_REQ_THREAD_COUNT = 3;
	static final int MSG_TYPE_REQUEST = 1000;

	private static HttpRequestManager instance = null;
	Context context ; 
	Handler handler = null; 
	private DispatchThread dispatcher = null; 
	RequesterThread [] requesters = new RequesterThread [MAX_REQ_THREAD_COUNT]; 
	ProxyAwareHttpClient httpClient = null;
	
	private HttpRequestManager(Context context) {
		this.context = context; 
		httpClient = new ProxyAwareHttpClient(context);
		startDispatcher();
		startRequesters();
	}

	/**
	 * Each call builds a new manager with its own threads and replaces the stored instance; no
	 * earlier instance is reused.
	 */
	static public HttpRequestManager create(Context c) {
		instance = new HttpRequestManager(c);
		return instance;
	}
	
	private void startDispatcher()
	{
		dispatcher = new DispatchThread(this, "DD_Dispatcher");
		dispatcher.setDaemon(true); 
    	dispatcher.start();        	
    	// getLooper blocks until the started thread has prepared its looper, so the handler binds
    	// to that thread, with the dispatcher itself as callback.
    	handler = new Handler(dispatcher.getLooper(), dispatcher);    
	}
	
	private void startRequesters() 
	{
		for (int i=0; i<MAX_REQ_THREAD_COUNT; i++) {
	    	requesters[i] = new RequesterThread(this, "DD_Requester-"+i);
	    	requesters[i].setDaemon(true); 
	    	requesters[i].start();
	    	// initHandler must follow start because it needs the requester's looper; requesters
	    	// are indexed 0 to 2 and named after their index.
	    	requesters[i].initHandler();        	
		} 
	}

	public void sendRequest(UploadConfig config) 
	{
    	Message msg = handler.obtainMessage();
    	msg.what = MSG_TYPE_REQUEST;
    	msg.obj = config; 
    	handler.sendMessage(msg);
	}

	public void cancelRequest(UploadConfig config) 
	{
		// Removal matches on message type and the same config object, so only copies of this exact
		// request are dropped; a request already running is not stopped.
		if (handler.hasMessages(MSG_TYPE_REQUEST, config)){
			handler.removeMessages(MSG_TYPE_REQUEST, config);
		}
		
		for (int i=0; i<MAX_REQ_THREAD_COUNT;i++ ) {
			// Only this request's queued copy is removed, and its requester is free again.
			if (requesters [i].getHandler().hasMessages(MSG_TYPE_REQUEST, config)) {
				requesters[i].getHandler().removeMessages(MSG_TYPE_REQUEST, config);
				requesters[i].busy = false;
			}
		
		}
	}
	
	final void execute(HttpUriRequest origin, HttpClient httpClient, UploadConfig config) {
		int statusCode;
		//得到应该发送的url
		InputStream inStream = null;
		ByteArrayOutputStream out = null;
		
		HttpUriRequest request = origin;
		try {
			// sendEnabled true gives a GET with no body; otherwise a POST whose body is the
			// form-encoded paramList when it has entries, else the raw entity, else nothing.
			if (config.sendEnabled ) {
				request = new HttpGet(config.url.toURI());
			} else {
				request = new HttpPost(config.url.toURI());
				if(config.paramList != null && !config.paramList.isEmpty()) {
					((HttpPost)request).setEntity(new UrlEncodedFormEntity(config.paramList, "UTF-8"));
				} else if (config.entity != null){
					((HttpPost)request).setEntity(config.entity);
				}
			}
			Logger.debug("XGUploadLog", "config.entity = " + config.entity);
			
			request.addHeader("Accept-Encoding", "gzip");
			request.addHeader("User-Agent", config.extraInfo);
			request.addHeader("X-Online-Host", config.extraKey);
			request.addHeader("Cache-Control", "no-cache");
			
			HttpResponse response = httpClient.execute(request);

			statusCode = response.getStatusLine().getStatusCode();
			//返回的数据
			String responseData ;
			Logger.debug("XGUploadLog", "respone code = " + statusCode);
			// Only status 200 reads a body; any other code, including other 2xx codes, reports
			// false with "-1", as does a null stream or an empty body.
			if (statusCode == 200) {
				String contentEncode = "";
				Header contentEncodingHeader;
				if((contentEncodingHeader = response.getFirstHeader("Content-Encoding")) != null) {
					contentEncode = contentEncodingHeader.getValue();
				}
				if (contentEncode.equals("gzip")) {
		    		inStream = new GZIPInputStream(response.getEntity().getContent());
				} else {
					inStream = response.getEntity().getContent();
				}
				//获取返回的数据
				if(inStream == null) {
					config.listener.onResult(false, "-1");
					return;
				}
				out = new ByteArrayOutputStream();   
	    	    byte[] responseByte = readStream(inStream, out); 
	    	    if(responseByte == null || responseByte.length < 1 ) {
	    	    	config.listener.onResult(false, "-1");
	    	    	return;
	    	    }
	    	    responseData = new String(responseByte);
	    	    Logger.debug("XGUploadLog", "respone content = " + responseData);
				config.listener.onResult(true, responseData);
			} else {
				config.listener.onResult(false, "-1");
			}
		} catch(ClientProtocolException e) {
			config.listener.onResult(false, "9526");
		} catch(ConnectTimeoutException e) {
			config.listener.onResult(false, "9527");
		} catch(SocketTimeoutException e) {
			config.listener.onResult(false, "9528");
		} catch(Exception e) {
			config.listener.onResult(false, "9529");
		} finally{
			// abort releases the connection even after success; errors while closing are swallowed
			// so they cannot replace the result already sent.
			try {
				if (inStream != null) {
					inStream.close();
				}
            	
            	if (out != null) {
            		out.close();
            	}
            	
				if (request != null) {
					request.abort();
				}
			} catch(Exception e) {
				
			}
		}
	}
	
    /**
     * Copies the stream in 4096-byte chunks into out until read returns -1 and returns everything
     * written; null input returns null, which execute treats like an empty body.
     */
    private byte[] readStream(InputStream in, ByteArrayOutputStream out) throws IOException {   
    	if(in == null) {
    		return null;
    	}
        byte[] buffer = new byte[4096];   
        int len = 0;   
        
        while (-1 != (len = in.read(buffer))) {   
            out.write(buffer, 0, len);   
        }   
        return out.toByteArray();   
    }
}
