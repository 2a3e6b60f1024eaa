/*
 * Runs one request at a time on its own looper: the dispatcher picks it by its busy flag and posts
 * to the handler made in initHandler, and handleMessage runs the HTTP call through the manager
 * synchronously.
 */
package com.tencent.android.talk.net;

import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import org.apache.http.client.methods.HttpUriRequest;

class RequesterThread extends HandlerThread implements Callback 
{
	final HttpRequestManager manager;
	public boolean busy = false; 
	private Handler handler = null ; 	
	private UploadConfig currentTask = null; 
	private HttpUriRequest currentRequest = null; 
    public RequesterThread(HttpRequestManager manager, String name)
    {
        super(name);
        this.manager = manager; 	       
    }  
    
    public boolean quit ()
    {
    	final Looper currentLooper = getLooper();
        if (currentLooper != null)
        {
        	currentLooper.quit();
            return true;
        }
        return false;
    }
	
	public void initHandler() {
		this.handler = new Handler(this.getLooper(), this);
	}
	
	public boolean isBusy () {
		return busy;
	}
	
	public Handler getHandler () {
		return this.handler;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == HttpRequestManager.MSG_TYPE_REQUEST) {
			// busy stays true for the whole blocking execute call and is cleared afterwards
			// whatever the listener received, since execute catches every Exception itself.
			busy = true;
			this.currentTask = (UploadConfig)msg.obj;

			if (manager.httpClient == null) {
				manager.httpClient = new ProxyAwareHttpClient (manager.context);
			}
			manager.execute(this.currentRequest, manager.httpClient, this.currentTask);
			busy = false;
		}
		return true;
	}
}
