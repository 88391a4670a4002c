/*
 * Static helpers that read network, Wi-Fi, telephony, root and WebView details from Android system
 * services and turn them into strings or small maps. AdsTarget calls most of them while filling
 * its maps; each call queries the system afresh and keeps no state. Several return null when a
 * value is missing or access is denied, and some catch exceptions while others let them reach the
 * caller.
 */
package com.teltanor.android.stats;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AdsUtils {
	public static final String LOG_TAG = "TeltaNor_" + AdsUtils.class.getSimpleName();
	
	/**
	 * 检测网络是否可用
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
		// A null context or no active network gives false.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * 判断网络连接方式
	 * @param context
	 * @return
	 */
	public static String networkConnectType(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
				// Wi-Fi maps to "wifi", any mobile network to "2G/3G" whatever its generation, and
				// other types to their numeric constant, e.g. Ethernet gives "9".
				return mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
						: mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE ? "2G/3G"
								: String.valueOf(mNetworkInfo.getType());
			}
		}
		// Reached with a null context, no active network, or one that is not available.
		return "none";
	}


	/**
	 * 获取设备IP地址
	 * @return
	 */
	public static String getIPAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order; IPv6
            // addresses are skipped.
            for (final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                final NetworkInterface ni = en.nextElement();
                for (final Enumeration<InetAddress> enumIpAddress = ni.getInetAddresses(); enumIpAddress.hasMoreElements();) {
                    final InetAddress inetAddress = enumIpAddress.nextElement();
                    if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        	Log.e(LOG_TAG, "Get ip address error:" + e.getMessage());
        }
        // Null when no such address exists or enumeration throws.
        return null;
    }
	
	/**
	 * 获取mac地址
	 * @param context
	 * @return
	 */
	public static String getMacAddress(Context context) {
		// No null checks or catch here, so a missing Wi-Fi service or connection info throws to
		// the caller.
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
		WifiInfo info = wifi.getConnectionInfo();
		// Colons are removed, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; no address gives null.
		String mac = info.getMacAddress();
		return mac == null ? null : mac.replaceAll(":", "");
    }
	
	
	
	/**
	 * 判断手机是否已root
	 * @return
	 */
	
	public static boolean isRoot(){
		boolean bool = false;
 
		try{
			// Either su path existing counts as rooted; a SecurityException from exists is caught
			// and leaves false.
			if ((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists())){
				bool = false;
			} else {
				bool = true;
			}
		} catch(Exception e) {
			Log.d(LOG_TAG, "Get root status error:" + e.getMessage());
		}
 
		return bool ;
	}
	/*
	 * 输出参数信息
	 */
	
	public static void printMap(Map<String, String> map){
		// Logs each entry at debug level; a null map throws.
		Set<String> keys = map.keySet();
		for(Iterator<String> it = keys.iterator();it.hasNext();){
			String key = it.next();
			String value = map.get(key);
			Log.d(LOG_TAG, "key="+key+",value="+value);
		}
	}
	
	
	/**
	 * 获取IMEI
	 * @param context
	 * @return
	 */
	public static String getIMEI(Context context){  
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
        try {
            return tm.getDeviceId();
        } catch (SecurityException e) {
            // No phone-state permission, or a system that keeps the id from apps: no value.
            return null;
        }
    }
	
	/**
	 * 获取IMSI
	 * @param context
	 * @return
	 */
	/*
	 * 国际移动用户识别码（IMSI：International MobileSubscriber Identification Number）
	 */
	public static String getIMSI(Context context){  
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
        try {
            return tm.getSubscriberId();
        } catch (SecurityException e) {
            // No phone-state permission, or a system that keeps the id from apps: no value.
            return null;
        }
    }
	
	/**
	 * 获取手机基站信息
	 * @param context
	 * @return
	 */
	public static Map<String,String> getLocalMap(Context context){
		Map<String,String> localinfo = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try{
			String oper= tm.getNetworkOperator();
			// The map is created only after getNetworkOperator succeeds, so a blank operator still
			// yields an empty map.
			localinfo =  new HashMap<String,String>();
			if (oper != null) {
				if (oper.trim().length() > 0) {
					// Parsing as int drops leading zeros: "46001" gives mcc 460 and mnc 1; an
					// operator under three characters or with non-digits throws and the whole
					// result becomes null.
					int mcc = Integer.parseInt(oper.substring(0, 3));
					int mnc = Integer.parseInt(oper.substring(3));
					localinfo.put("mcc",String.valueOf(mcc));
					localinfo.put("mnc",String.valueOf(mnc));
				}
			}
			// On a CDMA phone this cast throws, and the catch then discards the mcc and mnc
			// already added.
			GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
			if(location != null){
				int lac = location.getLac();
				int cellId = location.getCid();
				localinfo.put("lac",String.valueOf(lac));
				localinfo.put("cellid", String.valueOf(cellId));
			}
		}catch(Exception e){
			Log.e(LOG_TAG, "Get network status error: " + e.getMessage());
			localinfo = null;
		}
		return localinfo;
	}
	
	/**
	 * 获取User-Agent
	 * @param context
	 * @return
	 */
	
	public static String getUA(Context context){
		// A throwaway zero-size WebView is built only to read the default user-agent string.
		WebView webview = new WebView(context);
		webview.layout(0, 0, 0, 0);
		WebSettings settings = webview.getSettings();
		String userAgent = settings.getUserAgentString();
		return userAgent;
	}
	
	
	//电话机类型：phoneType=0表示电话制式未知，1表示GSM（Global System of Mobile telecommunication 全球移动通信系统） 2表示CDMA（Code Division Multiple Access 码分多址），3表示SIP
	public static String getPhoneType(Context context){
		 TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		 int phoneType = tm.getPhoneType();
		 // GSM returns "GMS" and CDMA "CDMA"; any other type gives its number, e.g. unknown gives
		 // "0" and SIP "3", so consumers must match these strings.
		 return phoneType == TelephonyManager.PHONE_TYPE_GSM ? "GMS" : (phoneType == TelephonyManager.PHONE_TYPE_CDMA ? "CDMA" : String.valueOf(phoneType));
	}
	
	/**
	 * 获取接入点的BSSID，即AP的MAC地址
	 * @param context
	 * @return
	 */
	public static String getRouteMac(Context context){
		String routeMac = null;
		WifiManager wiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wiFiInfo = wiFiManager.getConnectionInfo();
        if (wiFiInfo != null) {
        	// BSSID of the connected access point; null when there is no connection info.
        	routeMac = wiFiInfo.getBSSID();
        	}
        return routeMac;
	}
	
	
    public static String getRouteSSID(Context context) {
        String routeSSID = null;
        WifiManager wiFiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wiFiInfo = wiFiManager.getConnectionInfo();
        if (wiFiInfo != null) {
            // Android returns the SSID wrapped in double quotes when it decodes as UTF-8, so
            // stored values may include them.
            routeSSID = wiFiInfo.getSSID();
        }
        return routeSSID;
    }
    
    
    public static String getCarrierName(Context context) {
    	 String carrier = null;
    	 // Without READ_PHONE_STATE this returns null.
    	 // The value is the numeric operator code from getNetworkOperator, not a display name.
    	 if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
         	TelephonyManager telephonyManager = (TelephonyManager) context
                 .getSystemService(Context.TELEPHONY_SERVICE);
	        // A missing telephony service also leaves the result null.
	        if (telephonyManager != null){
	            carrier = telephonyManager.getNetworkOperator();
	        }
        }
        return carrier;
    }
    
    public static String[] getMccMnc(Context context){
        // Slot 0 holds the MCC. Slot 1 holds the MNC on GSM, or the CDMA system ID on CDMA.
        // Returns null when there is no cell location, no operator, or any exception. Any other
        // phone type, or a GSM operator shorter than five digits, gets both slots null.
        String[] res = new String[2];
        try {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM /*手机类型是 gsm*/){
                GsmCellLocation gsm = (GsmCellLocation)manager.getCellLocation();
                if ( gsm == null ) {
                    return null;
                }
                String Operator = manager.getNetworkOperator();

                // The literal string "null" is treated like no operator.
                if ((Operator == null) || (Operator.length() == 0) || ("null".equals(Operator))){
                	return null;
                } 
                // The MNC stays a string, so "46001" gives "460" and "01", keeping the zero that
                // getLocalMap drops.
                if ((!TextUtils.isEmpty(Operator)) && (Operator.length() >= 5)){
                    String mcc = Operator.substring(0, 3);
                    String mnc = Operator.substring(3);
                    res[0] = mcc;
                    res[1] = mnc;
                }

                return res;
            }
            else if ( manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA/*手机类型是 cdma*/) {
            	// The cell location is cast to the CDMA type here; a mismatched object throws and
            	// the catch returns null.
            	CdmaCellLocation cdma = (CdmaCellLocation)manager.getCellLocation();
                if (cdma == null){
                	return null;
                }
                
                if (manager.getNetworkOperator() == null  || manager.getNetworkOperator().length() == 0){
                	return null;
                }
                
                String Operator = manager.getNetworkOperator();
                // An operator of three characters or fewer leaves slot 0 null while slot 1 is
                // still filled.
                if ( Operator.length() > 3) {
                    res[0] = manager.getNetworkOperator().substring(0, 3);
                }
                res[1] = String.valueOf(cdma.getSystemId());
                return res;
            }
        }
        catch (Exception e){
            return null;
        }
        // Reached for phone types other than GSM and CDMA, returning the array with both slots
        // null.
        return res;
    }
	
	
}
