/*
 * Runs the single looper that receives every queued request from HttpRequestManager, hands it to
 * the first requester thread not marked busy, and reposts it to itself after one second when all
 * are busy.
 */
package com.tencent.android.talk.net;

import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

class DispatchThread extends HandlerThread implements Callback 
{
	final HttpRequestManager manager;
    public DispatchThread(HttpRequestManager manager, String name)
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
	@Override
	public boolean handleMessage(Message msg) 
	{
		// Scans requesters in index order and marks the chosen one busy here, before its looper
		// runs the request, so the next dispatched message skips it.
		if (msg.what == HttpRequestManager.MSG_TYPE_REQUEST) {
			int i =-1;
			for (int j=0; j<HttpRequestManager.MAX_REQ_THREAD_COUNT; j++) {				
				if (manager.requesters[j].isBusy()) continue; 
				manager.requesters[j].busy = true; 
				i=j; 
				break;
			}
			if (i == -1) { // wait for a moment
				Message msg2 = manager.handler.obtainMessage();
				msg2.copyFrom(msg); 
		        manager.handler.sendMessageDelayed(msg2, 1000);
			}
			else { 
				Message msg2 = manager.requesters[i].getHandler().obtainMessage();
				msg2.copyFrom(msg); 
				manager.requesters[i].getHandler().sendMessage(msg2);
			}
			return true;
		}		
		return true;
	} 
}
