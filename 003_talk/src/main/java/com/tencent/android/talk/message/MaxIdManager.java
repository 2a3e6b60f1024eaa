/*
 * Tracks, per conversation, the highest message id already delivered, with separate maps for
 * one-to-one and group messages. Both maps are static ConcurrentHashMaps shared by all instances.
 * They are filled from LocalStore on the first read and rewritten in full, as encrypted JSON, on
 * every set. getMaxId and setMaxId dispatch on the message type, and handlePushIntent passes a
 * push to a PushMessageHandler, which uses this manager to drop ids it has already seen. Only
 * instances from getInstance carry the context that handlePushIntent passes on; the public
 * constructor leaves it null.
 */
package com.tencent.android.talk.message;

import android.content.Context;
import android.content.Intent;

import com.tencent.android.talk.IMMessage;
import com.tencent.android.talk.common.ConfigHelper;
import com.tencent.android.talk.common.ReceiverRegistry;
import com.tencent.android.talk.log.Logger;
import com.tencent.android.talk.service.ServiceHelper;
import com.tencent.android.talk.service.util.LocalStore;
import com.tencent.android.talk.service.util.StringUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MaxIdManager
  {
    /**
     * Declared volatile so that threads skipping the lock still see the manager fully set up
     * inside it.
     */
    private static volatile MaxIdManager instance=null;
    private Context context = null;
    
    public static MaxIdManager getInstance(Context context)
    {
    	if (instance == null)
    		synchronized (MaxIdManager.class)
    		{
    			if (instance == null) 
    			{
    				// Published only once its context is set.
    				MaxIdManager manager = new MaxIdManager();
    				// Keeps the application context rather than the caller's, so the singleton
    				// holds a context that lives as long as the process.
    				manager.context = context.getApplicationContext();
    				// ServiceHelper is initialised before the instance is published, so any caller
    				// that sees the instance also sees that call completed.
    				ServiceHelper.initialize(manager.context);
    				instance = manager;
    			}
    		}
    	return instance;
    
    }
  
    
    public MaxIdManager()
    {
    }
    
  

    /**
     * Keys are conversation ids (toUser); values are the largest delivered message id.
     */
    public static ConcurrentHashMap<String, Long> maxMsgIds = new ConcurrentHashMap<String, Long>();
    public static ConcurrentHashMap<String, Long> maxGroupMsgIds = new ConcurrentHashMap<String, Long>();

    /**
     * Returns -1 for an empty id or an unknown conversation, so for a conversation never seen
     * before, any message id of 0 or more counts as new.
     */
    public long getMaxMsgId(Context context, String toUser)
    {
      if (StringUtil.isEmpty(toUser))
        return -1L;
      long maxId = -1L;
      // Stored data is read only while the map is empty, so after the first successful load this
      // step is just a cheap check.
      loadMaxIds(context);
      Long storedId = maxMsgIds.get(toUser);
      if (null != storedId)
        maxId = storedId.longValue();
      return maxId;
    }

    public long getMaxGroupMsgId(Context context, String toUser)
    {
      if (StringUtil.isEmpty(toUser))
        return -1L;
      long maxId = -1L;
      loadGroupMaxIds(context);
      Long storedId = maxGroupMsgIds.get(toUser);
      if (null != storedId)
        maxId = storedId.longValue();
      return maxId;
    }

    public static void loadGroupMaxIds(Context context)
    {
      try
      {
        // A non-empty map is treated as already loaded, so a later load never overwrites ids that
        // were set in memory.
        if (null == maxGroupMsgIds || !maxGroupMsgIds.isEmpty())
          return;
        String encrypted = LocalStore.getString(context, context.getPackageName() + "IM_GROUP_MAX_ID");
        if (StringUtil.isEmpty(encrypted))
        {
          Logger.debug("IMMessageHandler", "no history IM_GROUP_MAX_ID id");
          return;
        }
        String receivedMaxGroupMsgIdJson = ConfigHelper.decrypt(context, encrypted);
        if (StringUtil.isEmpty(receivedMaxGroupMsgIdJson))
          return;
        Logger.debug("IMMessageHandler", "receivedMaxGroupMsgIdJson = " + receivedMaxGroupMsgIdJson);
        JSONObject json = new JSONObject(receivedMaxGroupMsgIdJson);
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
          String key = keys.next();
          // A value that isn't a number becomes -1 through optLong's default.
          maxGroupMsgIds.put(key, Long.valueOf(json.optLong(key, -1L)));
        }
      }
      catch (Exception e)
      {
        Logger.debug("IMMessageHandler", "initGroupMaxIdMap", e);
      }
    }

    public static void loadMaxIds(Context context)
    {
      try
      {
        // Same lazy-load rule as the group map: stored JSON is read only while the map is empty.
        if (null == maxMsgIds || !maxMsgIds.isEmpty())
          return;
        String encrypted = LocalStore.getString(context, context.getPackageName() + "IM_MAX_ID");
        if (StringUtil.isEmpty(encrypted))
        {
          Logger.debug("IMMessageHandler", "no history max msg id");
          return;
        }
        String receivedMaxMsgIdJson = ConfigHelper.decrypt(context, encrypted);
        if (StringUtil.isEmpty(receivedMaxMsgIdJson))
          return;
        Logger.debug("IMMessageHandler", "receivedMaxMsgIdJson = " + receivedMaxMsgIdJson);
        JSONObject json = new JSONObject(receivedMaxMsgIdJson);
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
          String key = keys.next();
          maxMsgIds.put(key, Long.valueOf(json.optLong(key, -1L)));
        }
      }
      catch (Exception e)
      {
        Logger.debug("IMMessageHandler", "initMaxIdMap", e);
      }
    }

    public static void saveMaxIds(Context context)
    {
      try
      {
        // An empty map is not written, so the stored JSON stays as it is until at least one id has
        // been set.
        if (null != maxMsgIds && maxMsgIds.isEmpty())
          return;
        JSONObject json = new JSONObject();
        // The whole map is serialised as one JSON object mapping user to id and encrypted with
        // ConfigHelper, which is the form loadMaxIds reads back.
        Iterator<Map.Entry<String, Long>> entries = maxMsgIds.entrySet().iterator();
        while (entries.hasNext())
        {
          Map.Entry<String, Long> entry = entries.next();
          json.put(entry.getKey(), entry.getValue());
        }
        LocalStore.putString(context, context.getPackageName() + "IM_MAX_ID", ConfigHelper.encrypt(context, json.toString()));
      }
      catch (Exception e)
      {
        Logger.debug("IMMessageHandler", "initMaxIdMap", e);
      }
    }

    public static void saveGroupMaxIds(Context context)
    {
      try
      {
        if (null != maxGroupMsgIds && maxGroupMsgIds.isEmpty())
          return;
        JSONObject json = new JSONObject();
        Iterator<Map.Entry<String, Long>> entries = maxGroupMsgIds.entrySet().iterator();
        while (entries.hasNext())
        {
          Map.Entry<String, Long> entry = entries.next();
          json.put(entry.getKey(), entry.getValue());
        }
        // Group ids go under a separate key from the one-to-one ids, so the two maps are never
        // mixed.
        LocalStore.putString(context, context.getPackageName() + "IM_GROUP_MAX_ID", ConfigHelper.encrypt(context, json.toString()));
      }
      catch (Exception e)
      {
        Logger.debug("IMMessageHandler", "initGroupMaxIdMap", e);
      }
    }

    /**
     * Overwrites without comparing, then persists the whole map; PushMessageHandler calls this
     * only after checking that the new id is higher than the stored one.
     */
    public void setMaxMsgId(Context context, String toUser, long msgId)
    {
      maxMsgIds.put(toUser, Long.valueOf(msgId));
      saveMaxIds(context);
    }

    public void setMaxGroupMsgId(Context context, String toUser, long msgId)
    {
      maxGroupMsgIds.put(toUser, Long.valueOf(msgId));
      saveGroupMaxIds(context);
    }

    /**
     * Any type other than the two known values is logged and returns -1, so every message of that
     * type looks new to the caller.
     */
    public long getMaxId(Context context, String toUser, int msgType)
    {
      if (msgType == IMMessage.MESSAGE_TYPE_NORMAL)
        return getMaxMsgId(context, toUser);
      if (msgType == IMMessage.MESSAGE_TYPE_GROUP)
        return getMaxGroupMsgId(context, toUser);
      Logger.info("IMMessageHandler", "getMaxId UNKNOWN msgtype = " + msgType);
      return -1L;
    }

    public void setMaxId(Context context, String toUser, long maxId, int msgType)
    {
      if (msgType == IMMessage.MESSAGE_TYPE_NORMAL)
        setMaxMsgId(context, toUser, maxId);
      else if (msgType == IMMessage.MESSAGE_TYPE_GROUP)
        setMaxGroupMsgId(context, toUser, maxId);
      else
        Logger.info("IMMessageHandler", "setMaxId UNKNOWN msgtype = " + msgType);
    }

    public void handlePushIntent(Intent intent)
    {
      // Passes a null callback; the handler locks on this manager, so pushes handled through it
      // are processed one at a time.
      ReceiverRegistry.getInstance().execute(new PushMessageHandler( this, context, intent, null));
    }
  }
