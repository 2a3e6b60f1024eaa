package com.tencent.android.talk.message;

import android.content.Context;
import android.content.Intent;

import com.tencent.android.talk.AppConfig;
import com.tencent.android.talk.IMCloudCallback;
import com.tencent.android.talk.IMCloudManager;
import com.tencent.android.talk.log.Logger;
import com.tencent.android.talk.service.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

//push消息处理
class PushMessageHandler
  implements Runnable
{
  private Intent intent;
  private Context context;
  private IMCloudCallback callback;
  final MaxIdManager manager ;
  
  public PushMessageHandler(MaxIdManager manager,Context paramContext, Intent paramIntent, IMCloudCallback paramIMCloudCallback)
  {
	  this.manager = manager;
      this.context = paramContext;
      this.intent = paramIntent;
      this.callback = paramIMCloudCallback;
      
  }

  private void broadcastMessages(Context ctx, int msgType, JSONArray jsonArray, String formUin, String toUin, long paramLong)
  {
    for (int i = 0; i < jsonArray.length(); i++)
    {
      try
      {
        JSONObject jsonObj = jsonArray.getJSONObject(i);
        long msgId = jsonObj.getLong("msgid");
        if (msgId >= paramLong + 1L) {
          Intent localIntent = new Intent("com.tencent.android.talk.action.IM_PUSH_MESSAGE");
          localIntent.setPackage(ctx.getPackageName());
          localIntent.putExtra("content", jsonObj.optString("content", ""));
          localIntent.putExtra("msg_id", msgId);
          localIntent.putExtra("from_user", jsonObj.optString("userid", ""));
          if (msgType == 0) {
            localIntent.putExtra("to_user", toUin);
          } else if (msgType == 1) {
            localIntent.putExtra("to_user", jsonObj.optString("groupid", ""));
          }
          localIntent.putExtra("msg_type", msgType);
          localIntent.putExtra("content_type", jsonObj.optInt("type", 0));
          localIntent.putExtra("utime", jsonObj.optLong("utime", -1L));
          Logger.debug("IMMessageHandler", "send broadcast = " + localIntent);
          ctx.sendBroadcast(localIntent);
        }else{
        	 Logger.info("IMMessageHandler", "duplicate msg id = " + msgId);         
        }
      }catch(Exception localException)
      {
        Logger.debug("IMMessageHandler", "", localException);
      }
     
    }
  }
  public void run()
  {
    synchronized (this.manager )
    {
      Logger.debug("IMMessageHandler", "Action -> handlerPushMessage = " + intent.getStringExtra("content"));
      try
      {
        String usrName = IMCloudManager.getLocalUseId(context);
        
        String content = intent.getStringExtra("content");
        long msgId = intent.getLongExtra("msgId", 0L);
        String fromUser = intent.getStringExtra("from_user");
        String toUser = intent.getStringExtra("to_user");
        int msgType = intent.getIntExtra("type", -1);
        int appId = intent.getIntExtra("app_id", 0);
        int appIdLocal = AppConfig.getAppId(this.context);
        if (appId != appIdLocal)
        {
          Logger.info("IMMessageHandler", "IMMessageHandler IM_app_id is not match");
          IMCloudManager.msgAck(context, toUser, msgId, appIdLocal, msgType, -4L);
          return;
        }
        if (StringUtil.isEmpty(usrName))
        {
          Logger.info("IMMessageHandler", "IMMessageHandler error no logined users");
          IMCloudManager.msgAck(context, toUser, msgId, appId, msgType, -2L);
          return;
        }
        if (StringUtil.isEmpty(content))
        {
          Logger.warn("IMMessageHandler", "null msg content");
          return;
        }
        try
        {
          JSONObject jsonObject = new JSONObject(content);
          JSONArray msgJson = jsonObject.optJSONArray("message");
          if ((null != msgJson) && (msgJson.length() > 0))
          {
            JSONObject startObj = msgJson.getJSONObject(0);
            JSONObject endobObj = msgJson.getJSONObject(msgJson.length() - 1);
            // throws when the first entry carries no msgid
            startObj.getLong("msgid");
            long endMsgId = endobObj.getLong("msgid");
            long minReceivedMsgId = manager.getMaxId(this.context, toUser, msgType);
            if (minReceivedMsgId >= endMsgId)
            {
              Logger.debug("IMMessageHandler", "Already reveived msg id = " + minReceivedMsgId);
              IMCloudManager.msgAck(this.context, toUser, msgId, appId, msgType, manager.getMaxId(this.context, toUser, msgType));
            }
            else
            {
              IMCloudManager.msgAck(this.context, toUser, msgId, appId, msgType, endMsgId);
              broadcastMessages(this.context, msgType, msgJson, fromUser, toUser, minReceivedMsgId);
              manager.setMaxId(this.context, toUser, endMsgId, msgType);
            }
          }
          else
          {
            IMCloudManager.msgAck(this.context, toUser, msgId, appId, msgType, manager.getMaxId(this.context, toUser, msgType));
          }
          return;
        }catch(Exception localException)
        {
        	Logger.debug("IMMessageHandler", "", localException);
        }
        
      }catch(Exception exception)
      {
        Logger.error("IMMessageHandler", "", exception);
        return;
      } 
    }
  }
}
