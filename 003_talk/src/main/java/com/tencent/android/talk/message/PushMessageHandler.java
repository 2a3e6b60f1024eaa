/*
 * Processes one push intent. It checks that the app id matches and that a user is logged in, then
 * parses the batch of messages from the JSON content and acknowledges it through
 * IMCloudManager.msgAck. Each message newer than the stored maximum is broadcast as a
 * package-local intent, and the batch's last id is recorded as the new maximum. run synchronizes
 * on the shared MaxIdManager, so concurrent pushes can't read the same maximum and broadcast a
 * message twice. The ack's last argument is either a negative error code or the highest id
 * acknowledged.
 */
package com.tencent.android.talk.message;

import android.content.Context;
import android.content.Intent;

import com.tencent.android.talk.AppConfig;
import com.tencent.android.talk.IMCloudCallback;
import com.tencent.android.talk.IMCloudManager;
import com.tencent.android.talk.IMMessage;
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
  /**
   * Stored but not read by run.
   */
  private IMCloudCallback callback;
  final MaxIdManager manager ;
  
  public PushMessageHandler(MaxIdManager manager,Context context, Intent intent, IMCloudCallback callback)
  {
	  this.manager = manager;
      this.context = context;
      this.intent = intent;
      this.callback = callback;
      
  }

  /**
   * maxReceivedId is the stored maximum from before this batch, and only entries with a larger
   * msgid are broadcast. For example, with a maximum of 10 and ids 9, 10, 11, 12, only 11 and 12
   * go out, and 9 and 10 are logged as duplicates. A bad entry is logged and skipped without
   * stopping the loop.
   */
  private void broadcastMessages(Context ctx, int msgType, JSONArray jsonArray, String fromUin, String toUin, long maxReceivedId)
  {
    for (int i = 0; i < jsonArray.length(); i++)
    {
      try
      {
        JSONObject jsonObj = jsonArray.getJSONObject(i);
        long msgId = jsonObj.getLong("msgid");
        if (msgId >= maxReceivedId + 1L) {
          Intent pushIntent = new Intent("com.tencent.android.talk.action.IM_PUSH_MESSAGE");
          // setPackage limits delivery to receivers inside this app.
          pushIntent.setPackage(ctx.getPackageName());
          pushIntent.putExtra("content", jsonObj.optString("content", ""));
          pushIntent.putExtra("msg_id", msgId);
          pushIntent.putExtra("from_user", jsonObj.optString("userid", ""));
          if (msgType == IMMessage.MESSAGE_TYPE_NORMAL) {
            pushIntent.putExtra("to_user", toUin);
          } else if (msgType == IMMessage.MESSAGE_TYPE_GROUP) {
            // Group messages take their address from the entry's groupid, while one-to-one
            // messages use the push's to_user.
            pushIntent.putExtra("to_user", jsonObj.optString("groupid", ""));
          }
          pushIntent.putExtra("msg_type", msgType);
          pushIntent.putExtra("content_type", jsonObj.optInt("type", 0));
          pushIntent.putExtra("utime", jsonObj.optLong("utime", -1L));
          Logger.debug("IMMessageHandler", "send broadcast = " + pushIntent);
          ctx.sendBroadcast(pushIntent);
        }else{
        	 Logger.info("IMMessageHandler", "duplicate msg id = " + msgId);         
        }
      }catch(Exception e)
      {
        Logger.debug("IMMessageHandler", "", e);
      }
     
    }
  }
  public void run()
  {
    // Locking the manager makes reading the maximum, broadcasting and updating one step with
    // respect to other handlers that share it.
    synchronized (this.manager )
    {
      Logger.debug("IMMessageHandler", "Action -> handlerPushMessage = " + intent.getStringExtra("content"));
      try
      {
        String usrName = IMCloudManager.getLocalUseId(context);
        
        String content = intent.getStringExtra("content");
        // Push-level id used only in the acknowledgements; it is 0 when absent.
        long msgId = intent.getLongExtra("msgId", 0L);
        String fromUser = intent.getStringExtra("from_user");
        String toUser = intent.getStringExtra("to_user");
        int msgType = intent.getIntExtra("type", -1);
        int appId = intent.getIntExtra("app_id", 0);
        int appIdLocal = AppConfig.getAppId(this.context);
        // A push for another app is acknowledged with -4 and dropped; with no logged-in user the
        // ack carries -2. Both happen before the content is parsed.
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
        // Empty content returns without any acknowledgement.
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
            // Only the last entry's msgid is compared with the stored maximum, which works as the
            // batch maximum when entries come in ascending order. The first entry's msgid is read
            // only so that a missing one throws before anything is acknowledged.
            JSONObject endObj = msgJson.getJSONObject(msgJson.length() - 1);
            // throws when the first entry carries no msgid
            startObj.getLong("msgid");
            long endMsgId = endObj.getLong("msgid");
            long minReceivedMsgId = manager.getMaxId(this.context, toUser, msgType);
            // Example: with a stored maximum of 12 and a batch ending at 12, nothing is new, so
            // the ack repeats 12 and nothing is broadcast.
            if (minReceivedMsgId >= endMsgId)
            {
              Logger.debug("IMMessageHandler", "Already reveived msg id = " + minReceivedMsgId);
              IMCloudManager.msgAck(this.context, toUser, msgId, appId, msgType, manager.getMaxId(this.context, toUser, msgType));
            }
            else
            {
              // The ack is sent before the broadcasts, and the maximum moves to endMsgId only
              // after them.
              IMCloudManager.msgAck(this.context, toUser, msgId, appId, msgType, endMsgId);
              broadcastMessages(this.context, msgType, msgJson, fromUser, toUser, minReceivedMsgId);
              manager.setMaxId(this.context, toUser, endMsgId, msgType);
            }
          }
          else
          {
            // An empty or missing "message" array is still acknowledged, with the current stored
            // maximum.
            IMCloudManager.msgAck(this.context, toUser, msgId, appId, msgType, manager.getMaxId(this.context, toUser, msgType));
          }
          return;
        }catch(Exception e)
        {
        	// A parse error here, such as a missing msgid, ends the run with no acknowledgement
        	// and no change to the maximum.
        	Logger.debug("IMMessageHandler", "", e);
        }
        
      }catch(Exception exception)
      {
        // Errors outside the JSON step, such as reading the user id or the app id, are logged at
        // error level.
        Logger.error("IMMessageHandler", "", exception);
        return;
      } 
    }
  }
}
