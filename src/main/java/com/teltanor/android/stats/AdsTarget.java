/*
 * Collects app, device, locale, network and device-tracking values once into static maps and hands
 * them out, plus targeting parameters that can be added per app id. getInstance builds one
 * instance under a double-checked lock, and its constructor runs setInfo, which reads Build
 * fields, the locale, package info and AdsUtils helpers to fill the maps. The maps are static and
 * the getters return them directly, so every caller shares and sees the same entries.
 * getTargetInfo merges the standard target map with whatever addTarget stored for an app id. If
 * any step in setInfo throws, filling stops there and earlier entries stay.
 */
package com.teltanor.android.stats;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdsTarget{
	private static String LOG_TAG = "TeltaNor_" + AdsTarget.class.getSimpleName();

	/**
	 * Set once by the first getInstance call, so the context passed on any later call is ignored.
	 */
	private static AdsTarget instance = null;
	
	private static Map<String,String> appInfo = new HashMap<String,String>(); //应用信息
	private static Map<String,String> deviceInfo = new HashMap<String,String>(); //设备信息
	private static Map<String,String> fingerprintInfo = new HashMap<String,String>(); //设备追踪
	private static Map<String,String> localInfo = new HashMap<String,String>(); //local参数信息
	private static Map<String,String> standardTargetInfo = new HashMap<String,String>(); //渠道标准target信息
	/**
	 * Keyed by app id; each inner map holds the key/value pairs added through addTarget for that
	 * id.
	 */
	private static Map<String,Map<String,String>> customTargetInfo = new HashMap<String,Map<String,String>>(); //渠道自定义target信息
	
	private Context mContext;
	
	public static AdsTarget getInstance(Context context){
		if (instance == null){
			synchronized (AdsTarget.class) {
				if (instance == null){
					instance = new AdsTarget(context);
				}
			}
		}
		return instance;
	}
	
	private AdsTarget(Context context){
		// The context must be stored before setInfo runs, because every read in setInfo goes
		// through it.
		this.mContext = context;
		setInfo();
	}
	
    @SuppressWarnings("static-access")
    public Map<String,String> getAppInfo(){
        // The shared static map itself is returned, so a caller's changes show up for every other
        // caller.
        return this.appInfo;
    }

    @SuppressWarnings("static-access")
    public Map<String,String> getDeviceInfo(){
        return this.deviceInfo;
    }

    @SuppressWarnings("static-access")
    public Map<String,String> getLocalInfo(){
        return this.localInfo;
    }

    @SuppressWarnings("static-access")
    public Map<String,String> getFingerprintInfo(){
        return this.fingerprintInfo;
    }

    /**
     * 获取内部标准target参数
     * @param appId
     * @return
     */
    public Map<String,String> getTargetInfo(String appId){
       // Custom values win on a duplicate key, e.g. standard {language=en} plus custom
       // {language=fr, slot=1} gives a fresh map with language=fr and slot=1 alongside the other
       // standard keys.
       Map<String,String> retMap=null;
       Map<String,String> _customTargetMap=customTargetInfo.get(appId);
       if(_customTargetMap!=null){
            retMap = new HashMap<String,String>(this.standardTargetInfo);
            retMap.putAll(_customTargetMap);
        }else{
          // With no custom entries the shared standard map is returned, not a copy; a null appId
          // lands here as well, since addTarget never stores a null id.
          retMap=this.standardTargetInfo;
       }
       return retMap;
    }

    /**
     * 渠道自定义追加target参数
     * @param appId
     * @param key
     * @param value
     */
    public void addTarget(String appId,String key,String value){
        // Any null argument drops the call without a message.
        if( appId==null || key==null || value==null)return;
        Map<String,String> _customTargetMap=customTargetInfo.get(appId);
        // The inner map is created on the first key for an app id; putting the same key again
        // replaces its value.
        if(_customTargetMap==null)_customTargetMap=new HashMap<String,String>();
        _customTargetMap.put(key, value);
        customTargetInfo.put(appId, _customTargetMap);
    }

    /**
     * init target 各种参数信息
     */
    private void setInfo(){
    	Log.i(LOG_TAG, "Init target info");
        // One try covers all five maps, filled in this order: standard target, fingerprint, app,
        // device, local; an exception such as a failed package lookup leaves the later maps empty.
        try {
            // system info
            String device = Build.DEVICE;
            String systemVersion = android.os.Build.VERSION.RELEASE;
            String model = android.os.Build.MODEL; // 手机型号
            String brand = android.os.Build.BRAND;// 手机品牌
            Locale locale = mContext.getResources().getConfiguration().locale;  
            String language = locale.getLanguage();  
            String country = locale.getCountry();
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // application info
            String packageName = packageInfo.packageName;
            String versionName = packageInfo.versionName; 
            String applicationName=packageInfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString();

            // Null values are skipped here so these keys are simply absent, while the app and
            // device maps below store values without null checks and can hold nulls.
            standardTargetInfo.put("platform", "Android");
			if(systemVersion!=null){
				standardTargetInfo.put("osVersion",systemVersion);
			}
            if(language!=null){
            	standardTargetInfo.put("language",language);
            }
            if(country!=null){
            	standardTargetInfo.put("country",country);
            }
            if(device!=null){
            	standardTargetInfo.put("device",device);
            }
            if(versionName!=null){
            	standardTargetInfo.put("appVersion",versionName);
            }


			fingerprintInfo.put("dn", android.os.Build.MODEL);
			fingerprintInfo.put("dm", android.os.Build.MANUFACTURER);  
			String[] deviceIDSArr = AdsUtils.getMccMnc(mContext);
			// getMccMnc returns null or a two-slot array whose slots may themselves be null.
			if(deviceIDSArr != null ){
				fingerprintInfo.put("mcc", deviceIDSArr[0]);
				fingerprintInfo.put("mnc", deviceIDSArr[1]);
			}
			String ca = AdsUtils.getCarrierName(mContext);
			if(ca != null ){
				fingerprintInfo.put("ca", ca);
			}
			// Milliseconds since boot, sleep included, taken once at init, so the stored value
			// does not advance afterwards.
			fingerprintInfo.put("bt", String.valueOf(SystemClock.elapsedRealtime()));
			String rm = AdsUtils.getRouteMac(mContext);
			String rs = AdsUtils.getRouteSSID(mContext);
			// Both Wi-Fi values are stored even when null, unlike mcc, mnc and ca above.
			fingerprintInfo.put("rm",rm);	
			fingerprintInfo.put("rs", rs);
           
            // 应用信息
            appInfo.put("name", applicationName);
            appInfo.put("version", versionName);
            appInfo.put("identifier", packageName);

            // 设备信息
            deviceInfo.put("type", "AndroidPhone");
            deviceInfo.put("model", model);
            deviceInfo.put("brand", brand);
            deviceInfo.put("imei", AdsUtils.getIMEI(mContext));
            deviceInfo.put("imsi", AdsUtils.getIMSI(mContext));
            deviceInfo.put("os", "Android");
            deviceInfo.put("os_version", systemVersion);
            deviceInfo.put("jailbreak", AdsUtils.isRoot() ? "true" : "false");
            // getUA creates a WebView, so this first setInfo run, and thus the first getInstance
            // call, needs a thread Android allows WebView creation on.
            deviceInfo.put("ua", AdsUtils.getUA(mContext));
            deviceInfo.put("mac", AdsUtils.getMacAddress(mContext));  // 获取手机mac地址 

            // Local信息
            localInfo.put("lang", language);
            localInfo.put("cc", country);
            localInfo.put("net", AdsUtils.networkConnectType(mContext));
            localInfo.put("machine", AdsUtils.getPhoneType(mContext));
            // getLocalMap returns null on any failure; its keys (mcc, mnc, lac, cellid) do not
            // overlap lang, cc, net or machine.
            Map<String, String> localMap = AdsUtils.getLocalMap(mContext);
            if(localMap != null){
            	localInfo.putAll(localMap);
            }
        } catch (Exception e) {
        	// Only the exception message is logged; the stack trace is dropped.
        	Log.e(LOG_TAG, "Get target info error:" + e.getMessage());
        }
    }
}
