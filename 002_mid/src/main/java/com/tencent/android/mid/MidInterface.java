/*
 * Keeps one process-wide cached device record holding an id, loaded lazily from three local stores
 * and written back to all of them. getDeviceInfo fills the static cache on first use through
 * loadDeviceInfo, which decodes each stored copy, keeps the greatest by the record's own ordering
 * and fills in missing hardware identifiers. getMid reads through that cache, while
 * updateDeviceInfo changes the cached record and rewrites every store.
 */
package com.tencent.android.mid;

import android.content.Context;
import android.util.Log;

import com.tencent.android.mid.common.Util;

public class MidInterface {
    /**
     * Shared cache; it stays null after a null context or a failed load, so a later call tries
     * loading again.
     */
    private static DeviceInfo deviceInfo = null;
    
    public static String getMid(Context ctx){
        if(deviceInfo==null)
            getDeviceInfo(ctx);
        // Like getDeviceInfo, null when there is no device info to read.
        return deviceInfo == null ? null : deviceInfo.getMid();
    }
    
    
    public static DeviceInfo getDeviceInfo(Context ctx) {
        if (ctx == null) {
            Log.e("MID", "Context for StatConfig.getDeviceInfo is null.");
            
            return null;
        }
        if (deviceInfo == null) {
            deviceInfo = loadDeviceInfo(ctx);
           
        }
        return deviceInfo;
    }
    
    public static void updateDeviceInfo(Context ctx, String newMid){
        try {
            getDeviceInfo(ctx);
            deviceInfo.setMid(newMid);
            // Each update raises the version by one, e.g. 3 becomes 4, before the same encoded
            // string goes to all three stores.
            deviceInfo.setVersion(deviceInfo.getVersion()+1);
            deviceInfo.setTimestamps(System.currentTimeMillis());
            
            // Newlines from the encoder are stripped so the stored value is a single line.
            String str = Util.encode(deviceInfo.encode().toString()).replace("\n", "");
            LocalStorage localStorage = LocalStorage.getInstance(ctx);
            localStorage.saveToInternalStorage("__MTA_DEVICE_INFO__", str);
            localStorage.saveToSettingsSystem("__MTA_DEVICE_INFO__", str);
            localStorage.saveToSharedPreference("__MTA_DEVICE_INFO__", str);
            
        }catch(Throwable ex){
            Log.e("MID", "updateDeviceInfo error", ex);
        }
    }
    static DeviceInfo getMax(DeviceInfo a, DeviceInfo b){
        if(a!=null && b!=null){
            // On a tie (compareTo returns 0) the first argument wins; a single null is skipped,
            // and null comes back only when both are null.
            return a.compareTo(b)>=0 ? a:b;
        }else if(a!=null){
            return a;
            
        }else if(b!=null){
            return b;
        }
        else
            return null;
    }
    
    static DeviceInfo getMaxDeviceInfo(DeviceInfo sharedPreference, DeviceInfo settingsSystem,DeviceInfo storage){
        
        // Pairs overlap on settingsSystem; e.g. with only storage present, max1 is null, max2 is
        // storage, and the result is storage.
        DeviceInfo max1 = getMax(sharedPreference, settingsSystem);
        DeviceInfo max2 =  getMax(settingsSystem,storage);
        return getMax(max1, max2);
        
    }
    
    public static DeviceInfo loadDeviceInfo(Context ctx){
        DeviceInfo readDeviceInfo = null;
        
       try{
           LocalStorage localStorage = LocalStorage.getInstance(ctx);
           String interSdStr = localStorage.loadFromInternalStorage("__MTA_DEVICE_INFO__",null);
           DeviceInfo interSdDi = getDeviceInfoImpl(interSdStr);
           
           String settingStr = localStorage.loadFromSettingsSystem("__MTA_DEVICE_INFO__",null);
           DeviceInfo settingDi = getDeviceInfoImpl(settingStr);
           
           String preferStr = localStorage.loadFromSharedPreference("__MTA_DEVICE_INFO__",null);
           DeviceInfo preferDi = getDeviceInfoImpl(preferStr);
           
        // Argument order decides ties: the shared preference copy beats both others, and the
        // settings copy beats internal storage.
        readDeviceInfo = getMaxDeviceInfo(preferDi,settingDi,interSdDi);
           
        if (readDeviceInfo == null) {
            // A fresh record made when no stored copy is readable is not written back here; only
            // updateDeviceInfo persists.
            readDeviceInfo = new DeviceInfo();
            
        } 
       
        // 手机唯一标识串号
        if(readDeviceInfo.getImei() == null || readDeviceInfo.getImei().length()<11 ){
       
        readDeviceInfo.setImei(Util.getDeviceID(ctx));
        }
        
        // A value that is null or shorter than the length threshold counts as missing and is read
        // again from the device.
        if(readDeviceInfo.getMac() == null || readDeviceInfo.getMac().length()<10 ){
            readDeviceInfo.setMac(Util.getWifiMacAddress(ctx));
            
        }
       }catch(Throwable ex){
           // On failure the method returns whatever was built so far, which is null if the error
           // came before a record was chosen.
           Log.e("MID","updateDeviceInfo error",ex);
       }
       return readDeviceInfo;
       
    }

    private static DeviceInfo getDeviceInfoImpl(String str){
        
        DeviceInfo deviceInfo = null;
        // A missing stored value yields null, which getMax then skips.
        if(str != null){
        str = Util.decode(str);
        deviceInfo = DeviceInfo.parse(str);
        }
        
        return deviceInfo;
        
        
    }
    
   
}
