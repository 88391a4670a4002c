/*
 * Gathers device and environment facts (screen size, OS version, maker, model, MAC, network
 * operator, locale, Android ID, IMEI and IMSI, density, tablet flag, user agent) into one
 * process-wide instance. init builds that instance, or rebuilds it when a different user-agent
 * string is passed, and getInstance returns null until a build succeeds. Most values are read once
 * in the constructor and then served by getters. GPS, network type, orientation, cell and router
 * info and the root check are read fresh on each call. Reads that need a permission the app lacks
 * yield an empty string or default values instead of failing.
 */
package com.ralnevio.lucky.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.ralnevio.lucky.Preferences;

import java.io.File;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Locale;

public class EnvironmentUtil {

	public static final String UNIQID_FOR_PAD = "000000000000000";

	private static final String TAG = "Environment";

	/**
	 * Codes returned by getOrientation(); they are not Configuration's own constants.
	 */
	private static int ORIENTATION_LANDSCAPE = 2;
	private static int ORIENTATION_PORTRAIT = 1;
	private static int ORIENTATION_UNKNOWN = 0;

	/**
	 * Codes returned by getNetworkNew(); the proxy code is only reachable when the active network
	 * is neither Wi-Fi nor mobile.
	 */
	private static int NETWORK_TYPE_WIFI = 1;
	private static int NETWORK_TYPE_2G = 2;
	private static int NETWORK_TYPE_3G = 3;
	private static int NETWORK_TYPE_PROXY = 4;
	private static int NETWORK_TYPE_OTHER = 5;

	/**
	 * android_id
	 */
	private String androidid;

	/**
	 * 能生成唯一码的基本信息
	 */
	private String uniqid;
	/**
	 * 终端UA
	 */
	private static String ua;

	/**
	 * screen[0]-> width, screen[1]-> Height
	 */
	private String[] screen;
	/**
	 * os,now is "Android"
	 */
	private String OS;
	/**
	 * Android版本号
	 */
	private String OSV;
	/**
	 * model
	 */
	private String model;
	/**
	 * 品牌
	 */
	private String brand;
	/**
	 * 运营商
	 */
	private String operator;
	
	/**
	 * 系统语言
	 */
	private String language;
	/**
	 * 国家
	 */
	private String country;
	/**
	 * 是否具有root权限
	 */
	private String root;

	/**
	 * IMEI
	 */
	private String imei;
	/**
	 * IMSI
	 */
	private String imsi;
	/**
	 * MAC地址
	 */
	private String mac;
	/**
	 * 屏幕密度dpi
	 */
	private int densityDpi;

	/**
	 * 是否平板电脑
	 */
	private boolean isPad;

	/**
	 * Held for the instance's whole life and read by every permission-checked getter below.
	 */
	private Context mContext;

	/**
	 * The single shared instance, replaced as a whole by init and never partly updated.
	 */
	private static EnvironmentUtil gEnvironment;


	/**
	 * Any exception thrown while building is printed and swallowed, so the previous instance, or
	 * null, stays in place.
	 */
	public static final synchronized void init(Context ctx,String ua) {
		try {
			// A null ua is only allowed on the first call; once an instance exists, ua.equals
			// throws, the catch below swallows it and the old instance is kept.
			if (gEnvironment == null || !ua.equals(EnvironmentUtil.ua)) {
				gEnvironment = new EnvironmentUtil(ctx,ua);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	

	/**
	 * Returns null until init has built an instance.
	 */
	public static final synchronized EnvironmentUtil getInstance() {
		return gEnvironment;
	}

	/**
	 * mContext must be set first because getMacAddress, getNetworkOperator and the other instance
	 * helpers read it; getIMEI also fills imsi as a side effect.
	 */
	private EnvironmentUtil(Context ctx,String useragent) {
		this.mContext = ctx;

		ChukongUniqueID ckUniqID = new ChukongUniqueID();
		uniqid = ckUniqID.getUniqId(ctx);
		screen = EnvironmentUtil.getSysResolution(mContext);
		OS = "Android";
		OSV = Build.VERSION.RELEASE;
		brand = Build.MANUFACTURER;
		model = Build.MODEL;
		mac = getMacAddress();
		operator = getNetworkOperator();
		country = getCountryCode();
		language = getLang();
		androidid = getAndroidID(ctx);
		imei = this.getIMEI(ctx);
		densityDpi = getScreenDensity(ctx);
		isPad = isTabletDevice(ctx);
		if(TextUtils.isEmpty(useragent)){
			// Creating a WebView ties this branch to Android's rule that WebView is used on the UI
			// thread, so init with an empty ua should run there.
			WebView webview = new WebView(ctx);
			ua = webview.getSettings().getUserAgentString();
		}else{
			// ua is static, so this value replaces the one every caller of getUA sees.
			ua = useragent;
		}
	}

	/**
	 * Returns the Wi-Fi MAC without colons, e.g. "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff", or ""
	 * without ACCESS_WIFI_STATE or connection info.
	 */
	private String getMacAddress() {
		String result = "";
		if (mContext
				.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
			return result;
		}
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			result = wifiInfo.getMacAddress();
			if (result != null) {
				// A fresh MAC is stored, colon-free, so a later null read can fall back to it.
				Preferences.saveMac(result.replaceAll(":", ""));
			} else {
				// The stored value is already colon-free, so the replaceAll below leaves it
				// unchanged.
				result = Preferences.getMac();
			}
		}
		return (result == null) ? "" : result.replaceAll(":", "");
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Returns "longitude,latitude" from the last known fix, or "" without fine-location permission
	 * or without any fix.
	 */
	public String getGPS() {
		String result = "";
		if (mContext
				.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return result;
		}

		LocationManager lm = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return result;
		}
		Location locGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locNet = lm
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (locGPS == null && locNet == null) {
			return result;
		}

		// Three fixed decimals and no forced integer digit: 116.40739 gives "116.407", while
		// -0.1278 gives "-.128".
		DecimalFormat df = new DecimalFormat("####.000");
		// A GPS fix is preferred; the network fix is used only when GPS has none.
		if (locGPS == null) {
			result = new StringBuilder(String.valueOf(df.format(locNet
					.getLongitude()))).append(",")
					.append(df.format(locNet.getLatitude())).toString();
		} else {
			result = new StringBuilder(String.valueOf(df.format(locGPS
					.getLongitude()))).append(",")
					.append(df.format(locGPS.getLatitude())).toString();
		}
		return result;
	}

	/**
	 * Always returns portrait order: a landscape 1920x1080 display yields {"1080", "1920"}, the
	 * same as in portrait.
	 */
	private static String[] getSysResolution(Context context) {
		Configuration config = context.getResources().getConfiguration();
		DisplayMetrics disMetrics = context.getResources().getDisplayMetrics();
		String width = String.valueOf(disMetrics.widthPixels);
		String height = String.valueOf(disMetrics.heightPixels);
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return new String[] { height, width };
		} else {
			return new String[] { width, height };
		}

	}

	private static int getScreenDensity(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.densityDpi;
	}

	/**
	 * Reads the live configuration, so the answer follows the current rotation rather than the
	 * value at construction.
	 */
	private static int getOrientation(Context context) {
		Configuration config = context.getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return ORIENTATION_LANDSCAPE;
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			return ORIENTATION_PORTRAIT;
		}
		return ORIENTATION_UNKNOWN;
	}

	/**
	 * Returns the operator's MCC+MNC digits, e.g. "46000", or "" without READ_PHONE_STATE or a
	 * telephony service.
	 */
	private String getNetworkOperator() {
		String result = "";
		if (mContext
				.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telephonyManager = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager == null) {
				return "";
			}
			result = telephonyManager.getNetworkOperator();
		}
		return result == null ? "" : result;
	}

	/**
	 * Chooses Wi-Fi first, then classifies mobile subtypes, then checks for a system proxy; no
	 * active network gives NETWORK_TYPE_OTHER.
	 */
	public int getNetworkNew() {
		int result = NETWORK_TYPE_OTHER;
		ConnectivityManager ConnMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ConnMgr.getActiveNetworkInfo();
		if (info == null) {
			return NETWORK_TYPE_OTHER;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NETWORK_TYPE_WIFI;
		} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			// A mobile subtype missing from both groups, such as an unknown one, leaves result at
			// NETWORK_TYPE_OTHER.
			switch (info.getSubtype()) {
			/**
			 * 2g 网络
			 */
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				result = NETWORK_TYPE_2G;
				break;

			/**
			 * 3G 网络，4G 也归为此类
			 */
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				result = NETWORK_TYPE_3G;
				break;

			}
		} else {
			/**
			 * wap proxy 网络代理
			 */
			String proxyHost = Proxy.getDefaultHost();
			int port = Proxy.getDefaultPort();
			// Both a non-empty host and a non-zero port are needed to report a proxy.
			if (!TextUtils.isEmpty(proxyHost) && port != 0) {
				return NETWORK_TYPE_PROXY;
			}

			return NETWORK_TYPE_OTHER;
		}
		return result;
	}

	/**
	 * Taken from the default locale, not the SIM, and may be empty when the locale has no country.
	 */
	private String getCountryCode() {
		return Locale.getDefault().getCountry().toUpperCase();
	}

	/**
	 * Any lookup exception or null result gives "".
	 */
	private String getAndroidID(Context context) {
		String str = null;
		try {
			str = Settings.System.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			// to do nothing
		}
		return str == null ? "" : str;
	}

	/**
	 * Emits two lowercase hex characters per byte, high nibble first, e.g. 0x3A gives "3a" and -1
	 * gives "ff".
	 */
	private String convertToHex(byte[] messageDigest) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < messageDigest.length; i++) {
			// The 0x0F mask drops the sign bits that >>> keeps after a negative byte widens to
			// int.
			int halfbyte = (messageDigest[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			// high nibble first, then low nibble
			do {
				if (halfbyte >= 0 && halfbyte <= 9) {
					buf.append((char) ('0' + halfbyte));
				} else {
					buf.append((char) ('a' + (halfbyte - 10)));
				}
				halfbyte = messageDigest[i] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * Returns the 40-character lowercase hex SHA-1 of the text, or null if the digest throws.
	 */
	private String SHA1(String text) {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(text.getBytes("UTF-8"), 0, text.length());
			byte[] sha1hash = md.digest();
			result = convertToHex(sha1hash);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 用来生成一个随机字符串的SHA1的哈希值
	 */
	private String generalID() {
		String constantChars = "1234567890abcdefghijklmnopqrstuv";
		/**
		 * 构造随机字符串
		 */
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			// A value from 0 to 99 is reduced modulo 32 to index the alphabet, e.g. 73 % 32 = 9
			// picks '0'.
			int randomChar = (int) (Math.random() * 100);
			sb.append(constantChars.charAt(randomChar % constantChars.length()));
		}
		return SHA1(sb.toString());
	}

	/**
	 * Returns the device ID, or "" without READ_PHONE_STATE, without a telephony service or on any
	 * exception; imsi is written only on the successful path.
	 */
	private String getIMEI(Context context) {
		try {
			if (context
					.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				return "";
			}
			TelephonyManager tm = (TelephonyManager) context
			    	.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				return "";
			}
			imsi = tm.getSubscriberId();
			String id = tm.getDeviceId();
			return (id == null) ? "" : id;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Falls back in order Android ID, IMEI, MAC, then a random hash; the random hash is not
	 * stored, so that last case gives a new value on every call.
	 */
	public String getCKId(Context ctx) {
		String id = getAndroidID(ctx);
		if (TextUtils.isEmpty(id)) {
			id = getIMEI(ctx);
			if (TextUtils.isEmpty(id)) {
				id = getMacAddress();
				if (TextUtils.isEmpty(id)) {
					id = generalID();
				}
			}
		}

		return id;
	}

	private String getLang() {
		return Locale.getDefault().getLanguage();
	}

	public String getUA() {
		return ua;
	}

	/**
	 * @return the uniqid 设备唯一标识
	 */
	public String getUniqid() {
		return uniqid;
	}

	/**
	 * @return the screen 屏幕分辨率
	 */
	public String[] getScreen() {
		return screen;
	}

	/**
	 * 屏幕方向， 1: 竖向 2: 横向 0: 未知
	 */
	public int getOrientation() {
		// Computed on each call rather than stored at construction.
		return this.getOrientation(mContext);
	}

	/**
	 * @return OS 操作系统名字
	 */
	public String getOS() {
		return OS;
	}

	/**
	 * @return the oSV Android 版本号
	 */
	public String getOSV() {
		return OSV;
	}

	/**
	 * @return the model 手机型号
	 */
	public String getModel() {
		return model;
	}

	/**
	 * @return the brand 手机品牌
	 */
	public String getBrand() {
		return brand;
	}

	/**
	 * @return the mac mac地址
	 */
	public String getMac() {
		return mac;
	}

	/**
	 * @return the operator 运营商的详细信息
	 */
	public String getOperator() {
		return operator;
	}

	/**
	 * @return the country laguage国家
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * @return the laguage 系统语言
	 */
	public String getLanuage() {
		return language;
	}

	/**
	 * 屏幕密度dpi
	 */
	public int getDensityDpi() {
		return densityDpi;
	}

	/**
	 * @return the isPad 是否平板电脑
	 */
	public boolean IsPad() {
		return isPad;
	}

	public String getAnroidId() {
		return androidid;
	}

	/**
	 * @return imsi
	 */
	public String getIMSI() {
		return imsi;
	}

	/**
	 * @return imei
	 */
	public String getIMEI() {
		return imei;
	}

	/**
	 * 获取基站信息
	 */
	public String[] getCellInfo() {
		// Returns {cellId, MCC, MNC, LAC, radio type}; with no permission, no service or no
		// recognised cell the defaults {"0", "", "", "0", ""} come back.
		CellInfo info = new CellInfo();
		try {
			if (mContext
					.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return info.toStringArray();
			}
		} catch (Exception e) {
			return info.toStringArray();
		}
		TelephonyManager manager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			return info.toStringArray();
		}
		CellLocation cellLocation = manager.getCellLocation();
		if (cellLocation instanceof GsmCellLocation) {
			GsmCellLocation gsm = (GsmCellLocation) cellLocation;
			String operator = manager.getNetworkOperator();
			// The literal string "null" is treated the same as a missing operator.
			if (operator == null || operator.length() == 0
					|| "null".equals(operator)) {
				return info.toStringArray();
			}

			String mcc = "";
			String mnc = "";
			// An operator shorter than 5 characters leaves both codes empty; the MNC is everything
			// after the 3-digit MCC, 2 or 3 digits.
			if (TextUtils.isEmpty(operator) || operator.length() < 5) {
				mcc = "";
				mnc = "";
			} else {
				mcc = operator.substring(0, 3);
				// For "46001" this gives MCC "460" and MNC "01".
				mnc = operator.substring(3);
			}
			int lac = gsm.getLac();
			info.cellId = gsm.getCid();
			info.mobileCountryCode = mcc;
			info.mobileNetworkCode = mnc;
			info.locationAreaCode = lac;
			info.radio_type = "gsm";
		} else if (cellLocation instanceof CdmaCellLocation) {
			CdmaCellLocation cdma = (CdmaCellLocation) cellLocation;
			if (manager.getNetworkOperator() == null
					|| manager.getNetworkOperator().length() == 0) {
				return info.toStringArray();
			}
			// For CDMA the base station ID stands in the cell ID slot, the system ID in the MNC
			// slot and the network ID in the LAC slot.
			info.cellId = cdma.getBaseStationId();
			String strNetworkOperator = manager.getNetworkOperator();
			// The MCC is taken only when the operator string is longer than three characters.
			if (strNetworkOperator.length() > 3) {
				info.mobileCountryCode = manager.getNetworkOperator()
						.substring(0, 3);
			} else {
				info.mobileCountryCode = "";
			}
			info.mobileNetworkCode = String.valueOf(cdma.getSystemId());
			info.locationAreaCode = cdma.getNetworkId();
			info.radio_type = "cdma";
		}
		// Also reached when the cell location is neither GSM nor CDMA, returning the defaults.
		return info.toStringArray();
	}

	/**
	 * 获取路由器信息
	 */
	public String[] getRouterInfo() {
		WifiManager wifi = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi.getConnectionInfo();
		if (wifiInfo != null) {
			return new String[] { wifiInfo.getBSSID(), wifiInfo.getSSID() };
		}
		return null;
	}

	/**
	 * Inner, not static, so each instance keeps a reference to the enclosing EnvironmentUtil.
	 */
	public class CellInfo {

		public int cellId = 0;
		public String mobileCountryCode = "";
		public String mobileNetworkCode = "";
		public int locationAreaCode = 0;
		public String radio_type = "";

		/**
		 * The array order here fixes the order of getCellInfo's result.
		 */
		public String[] toStringArray() {
			return new String[] { cellId + "", mobileCountryCode + "",
					mobileNetworkCode + "", locationAreaCode + "",
					radio_type + "" };
		}

	}

	/**
	 * 获取android package名字
	 */
	public String getApplicationPackageName() {
		return mContext.getPackageName();
	}

	/**
	 * 获取是否具有root权限
	 */
	public String getRoot() {
		// Returns "1" only when that single path exists; no other su location is checked.
		File file = new File("/system/bin/su");
		if (file.exists()) {
			return "1";
		} else {
			return "0";
		}
	}

	public static boolean isTabletDevice(Context activityContext) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Configuration.isLayoutSizeAtLeast is invoked by reflection
			Configuration con = activityContext.getResources()
					.getConfiguration();
			// Any reflection failure is printed and reported as not a tablet, the same as on
			// pre-Honeycomb devices.
			try {
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod(
						"isLayoutSizeAtLeast", int.class);
				boolean r = (Boolean) mIsLayoutSizeAtLeast.invoke(con,
						Configuration.SCREENLAYOUT_SIZE_LARGE);
				return r;
			} catch (Exception x) {
				x.printStackTrace();
				return false;
			}
		}
		return false;

	}

}
