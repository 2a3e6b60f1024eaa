package com.tencent.android.talk.message;

import android.content.Context;
import android.content.Intent;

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
    private static volatile MaxIdManager instance=null;
    private Context context = null;
    
    public static MaxIdManager getInstance(Context paramContext)
    {
    	if (instance == null)
    		synchronized (MaxIdManager.class)
    		{
    			if (instance == null) 
    			{
    				// Published only once its context is set.
    				MaxIdManager manager = new MaxIdManager();
    				manager.context = paramContext.getApplicationContext();
    				ServiceHelper.initialize(manager.context);
    				instance = manager;
    			}
    		}
    	return instance;
    
    }
  
    
    public MaxIdManager()
    {
    }
    
  

    public static ConcurrentHashMap maxMsgIds = new ConcurrentHashMap();
    public static ConcurrentHashMap maxGroupMsgIds = new ConcurrentHashMap();

    public long getMaxMsgId(Context paramContext, String paramString)
    {
      if (StringUtil.isEmpty(paramString))
        return -1L;
      long l = -1L;
      loadMaxIds(paramContext);
      Long localLong = (Long)maxMsgIds.get(paramString);
      if (null != localLong)
        l = localLong.longValue();
      return l;
    }

    public long getMaxGroupMsgId(Context paramContext, String paramString)
    {
      if (StringUtil.isEmpty(paramString))
        return -1L;
      long l = -1L;
      loadGroupMaxIds(paramContext);
      Long localLong = (Long)maxGroupMsgIds.get(paramString);
      if (null != localLong)
        l = localLong.longValue();
      return l;
    }

    public static void loadGroupMaxIds(Context paramContext)
    {
      try
      {
        if (null == maxGroupMsgIds || !maxGroupMsgIds.isEmpty())
          return;
        String str1 = LocalStore.getString(paramContext, paramContext.getPackageName() + "IM_GROUP_MAX_ID");
        if (StringUtil.isEmpty(str1))
        {
          Logger.debug("IMMessageHandler", "no history IM_GROUP_MAX_ID id");
          return;
        }
        String str2 = ConfigHelper.decrypt(paramContext, str1);
        if (StringUtil.isEmpty(str2))
          return;
        Logger.debug("IMMessageHandler", "receivedMaxGroupMsgIdJson = " + str2);
        JSONObject localJSONObject = new JSONObject(str2);
        Iterator localIterator = localJSONObject.keys();
        while (localIterator.hasNext())
        {
          String str3 = (String)localIterator.next();
          maxGroupMsgIds.put(str3, Long.valueOf(localJSONObject.optLong(str3, -1L)));
        }
      }
      catch (Exception localException)
      {
        Logger.debug("IMMessageHandler", "initGroupMaxIdMap", localException);
      }
    }

    public static void loadMaxIds(Context paramContext)
    {
      try
      {
        if (null == maxMsgIds || !maxMsgIds.isEmpty())
          return;
        String str1 = LocalStore.getString(paramContext, paramContext.getPackageName() + "IM_MAX_ID");
        if (StringUtil.isEmpty(str1))
        {
          Logger.debug("IMMessageHandler", "no history max msg id");
          return;
        }
        String str2 = ConfigHelper.decrypt(paramContext, str1);
        if (StringUtil.isEmpty(str2))
          return;
        Logger.debug("IMMessageHandler", "receivedMaxMsgIdJson = " + str2);
        JSONObject localJSONObject = new JSONObject(str2);
        Iterator localIterator = localJSONObject.keys();
        while (localIterator.hasNext())
        {
          String str3 = (String)localIterator.next();
          maxMsgIds.put(str3, Long.valueOf(localJSONObject.optLong(str3, -1L)));
        }
      }
      catch (Exception localException)
      {
        Logger.debug("IMMessageHandler", "initMaxIdMap", localException);
      }
    }

    public static void saveMaxIds(Context paramContext)
    {
      try
      {
        if (null != maxMsgIds && maxMsgIds.isEmpty())
          return;
        JSONObject localJSONObject = new JSONObject();
        Iterator localIterator = maxMsgIds.entrySet().iterator();
        while (localIterator.hasNext())
        {
          Map.Entry localEntry = (Map.Entry)localIterator.next();
          localJSONObject.put((String)localEntry.getKey(), localEntry.getValue());
        }
        LocalStore.putString(paramContext, paramContext.getPackageName() + "IM_MAX_ID", ConfigHelper.encrypt(paramContext, localJSONObject.toString()));
      }
      catch (Exception localException)
      {
        Logger.debug("IMMessageHandler", "initMaxIdMap", localException);
      }
    }

    public static void saveGroupMaxIds(Context paramContext)
    {
      try
      {
        if (null != maxGroupMsgIds && maxGroupMsgIds.isEmpty())
          return;
        JSONObject localJSONObject = new JSONObject();
        Iterator localIterator = maxGroupMsgIds.entrySet().iterator();
        while (localIterator.hasNext())
        {
          Map.Entry localEntry = (Map.Entry)localIterator.next();
          localJSONObject.put((String)localEntry.getKey(), localEntry.getValue());
        }
        LocalStore.putString(paramContext, paramContext.getPackageName() + "IM_GROUP_MAX_ID", ConfigHelper.encrypt(paramContext, localJSONObject.toString()));
      }
      catch (Exception localException)
      {
        Logger.debug("IMMessageHandler", "initGroupMaxIdMap", localException);
      }
    }

    public void setMaxMsgId(Context paramContext, String paramString, long paramLong)
    {
      maxMsgIds.put(paramString, Long.valueOf(paramLong));
      saveMaxIds(paramContext);
    }

    public void setMaxGroupMsgId(Context paramContext, String paramString, long paramLong)
    {
      maxGroupMsgIds.put(paramString, Long.valueOf(paramLong));
      saveGroupMaxIds(paramContext);
    }

    public long getMaxId(Context paramContext, String paramString, int paramInt)
    {
      if (paramInt == 0)
        return getMaxMsgId(paramContext, paramString);
      if (paramInt == 1)
        return getMaxGroupMsgId(paramContext, paramString);
      Logger.info("IMMessageHandler", "getMaxId UNKNOWN msgtype = " + paramInt);
      return -1L;
    }

    public void setMaxId(Context paramContext, String paramString, long paramLong, int paramInt)
    {
      if (paramInt == 0)
        setMaxMsgId(paramContext, paramString, paramLong);
      else if (paramInt == 1)
        setMaxGroupMsgId(paramContext, paramString, paramLong);
      else
        Logger.info("IMMessageHandler", "setMaxId UNKNOWN msgtype = " + paramInt);
    }

    public void handlePushIntent(Intent paramIntent)
    {
      ReceiverRegistry.getInstance().execute(new PushMessageHandler( this, context, paramIntent, null));
    }
  }
