/*
 * Gathers static helpers: MD5 hex digests, external storage state, bitmap loading, reformatting of
 * timestamps written as date, T, time, Z, device and package identifiers, building the ad request
 * query string, and AES encryption and decryption. The identifier methods and getADUrl read
 * everything through Lucky.S_CTX, which must already hold a Context. getADUrl fills a Bundle from
 * EnvironmentUtil, adds a bt value computed by DeviceKeyGenerator.gbt from the other entries, and
 * flattens it into key=value pairs. Most helpers catch their exceptions and return a fallback such
 * as an empty string, null or a default version.
 */
package com.ralnevio.lucky.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralnevio.config.Config;
import com.ralnevio.device.DeviceKeyGenerator;
import com.ralnevio.lucky.Lucky;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

	private static final String UNIQID_FOR_PAD = "";

	public static String toMD5(String text) {
		try {
			// 获取摘要器 MessageDigest
			MessageDigest messageDigest;
			messageDigest = MessageDigest.getInstance("MD5");
			// 通过摘要器对象，获取到摘要的字节数组
			messageDigest.update(text.getBytes());
			byte[] digest = messageDigest.digest();
			StringBuffer hexString = new StringBuffer();
			// 循环字节数组
			for (int i = 0; i < digest.length; i++) {
				// 0xFF & turns the signed byte into 0 to 255, and values below 16 print as one hex
				// digit, so a 0 is prepended; byte 0x0A becomes "0a" and the result is always 32
				// characters. The text is hashed in the platform's default charset.
				if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
					// 通过添加"0"构造成两位数的十六进制字符串.
					hexString.append("0").append(
							Integer.toHexString(0xFF & digest[i]));
				} else {
					// 直接拼接
					hexString.append(Integer.toHexString(0xFF & digest[i]));
				}

			}

			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public final static String MD5(String s) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			byte[] btInput = s.getBytes();
			// 获得MD5摘要算法的 MessageDigest 对象
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			// 使用指定的字节更新摘要
			mdInst.update(btInput);
			// 获得密文
			byte[] md = mdInst.digest();
			// 把密文转换成十六进制的字符串形式
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// The byte widens to int with sign extension, so the result of >>> 4 is masked
				// with 0xf to keep only the high nibble; for byte -1 (0xFF) both lookups give 'f'.
				// The output matches toMD5, but any exception, including a null s, returns null
				// here.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			System.out.println(e.toString());
			return null;
		}
	}

	public static boolean isSdCardAvailable() {
		String status = Environment.getExternalStorageState();
		if (status != null) {
			// Only MEDIA_MOUNTED counts, so a read-only mount returns false.
			return status.equals(Environment.MEDIA_MOUNTED);
		}
		return false;
	}

	/**
	 * 加载图片
	 * 
	 * @param resId
	 *            resId
	 * @return Bitmap
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and drops alpha.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed close discards the decoded bitmap and returns null.
			bmp = null;
		}
		return bmp;
	}

	public static String formatDataGMT(String date) {
		String formatData = "";
		if (date == null)
			return formatData;

		String datePart = date.split("T")[0];
		// For input shaped like yyyy-MM-ddTHH:mm:ssZ, the part before T and the time before Z are
		// joined with no separator to match formatYear; input with no T throws
		// ArrayIndexOutOfBoundsException here, and text after the seconds, such as a fraction,
		// stays in date but is ignored by parse.
		String timePart = date.split("T")[1].split("Z")[0];
		date = datePart + timePart;
		String formatYear = "yyyy-MM-ddHH:mm:ss";
		String formatDataDst = "yyyy-MM-dd HH:mm:ss";
		Log.i("time", "before formatData:" + date);
		formatData = StringToDate(date, formatYear, formatDataDst);
		Log.i("time", "after formatData:" + formatData);

		return formatData;
	}

	public static String formatDataGMTDay(String date) {
		String formatData = "";
		if (date == null)
			return formatData;

		String datePart = date.split("T")[0];
		String timePart = date.split("T")[1].split("Z")[0];
		date = datePart + timePart;
		String formatYear = "yyyy-MM-ddHH:mm:ss";
		// Same parsing as formatDataGMT, keeping only the local calendar day, which can differ
		// from the GMT day near midnight.
		String formatDataDst = "yyyy-MM-dd";
		Log.i("time", "before formatData:" + date);
		formatData = StringToDate(date, formatYear, formatDataDst);
		Log.i("time", "after formatData:" + formatData);

		return formatData;
	}

	public static String formatTimeNoGmt(String date) {
		String formatData = "";
		if (date == null)
			return formatData;

		String datePart = date.split("T")[0];
		String timePart = date.split("T")[1].split("Z")[0];
		date = datePart + timePart;
		String formatYear = "yyyy-MM-ddHH:mm:ss";
		String formatDataDst = "yyyy-MM-dd HH:mm:ss";
		// Unlike the other formatters, this parses in the device's default zone, so no zone shift
		// happens, and a parse failure formats the current time instead of returning an empty
		// string.
		DateFormat sd = new SimpleDateFormat(formatYear);
		java.util.Date dd = null;
		try {
			dd = sd.parse(date);
		} catch (ParseException e) {
			dd = new java.util.Date();
		}

		SimpleDateFormat format = new SimpleDateFormat(formatDataDst);
		formatData = format.format(dd);
		return formatData;
	}

	public static String formatTimeHour(String date) {
		String formatData = "";
		if (date == null)
			return formatData;

		String datePart = date.split("T")[0];
		String timePart = date.split("T")[1].split("Z")[0];
		date = datePart + timePart;
		String formatYear = "yyyy-MM-ddHH:mm:ss";
		// Drops the year and seconds; 12:05 GMT on a device at UTC+8 shows as 20:05 with the local
		// month and day.
		String formatDataDst = "MM-dd HH:mm";
		Log.i("", "before formatData:" + date);
		formatData = StringToDate(date, formatYear, formatDataDst);
		Log.i("", "after formatData:" + formatData);

		return formatData;
	}

	public static String formatDateYYMMDD(String date) {
		String formatData = "";
		if (date == null)
			return formatData;

		String datePart = date.split("T")[0];
		String timePart = date.split("T")[1].split("Z")[0];
		date = datePart + timePart;
		String formatYear = "yyyy-MM-ddHH:mm:ss";
		String formatDataDst = "yyyyMMdd";
		Log.i("", "before formatData:" + date);
		formatData = StringToDate(date, formatYear, formatDataDst);
		Log.i("", "after formatData:" + formatData);

		return formatData;
	}

	private static String StringToDate(String date, String formatYear,
			String formatMonth) {
		String formatData = "";
		SimpleDateFormat sdate = new SimpleDateFormat(formatYear);
		// 传入的时间按GMT时区解析
		sdate.setTimeZone(TimeZone.getTimeZone("GMT"));
		java.util.Date dd = null;
		try {
			dd = sdate.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return formatData;
		}

		// 设置所需格式，设置要转换到的时区
		SimpleDateFormat format = new SimpleDateFormat(formatMonth);
		format.setTimeZone(TimeZone.getDefault());
		formatData = format.format(dd);

		return formatData;
	}

	public static final String getIMEI() {
		TelephonyManager tm = (TelephonyManager) Lucky.S_CTX
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = "";
		if (Lucky.S_CTX
				.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			deviceId = tm.getDeviceId();
		} else {
			deviceId = UNIQID_FOR_PAD;
		}
		if (deviceId == null) {
			deviceId = "";
		}
		return deviceId;
	}

	public static final String getAndroidId() {
		String android_id = Settings.System.getString(
				Lucky.S_CTX.getContentResolver(),
				Settings.System.ANDROID_ID);
		return android_id;
	}

	public static final String getVersion() {
		String packageNameString = Lucky.S_CTX.getPackageName();
		String ver = "0";
		try {
			PackageInfo pi = Lucky.S_CTX.getPackageManager().getPackageInfo(
					packageNameString, PackageManager.GET_META_DATA);
			// versionCode is returned as decimal text, or "0" when the package lookup fails.
			ver = pi.versionCode + "";
		} catch (NameNotFoundException e) {
		}

		return ver;
	}

	public static final String getVersionName() {
		String packageNameString = Lucky.S_CTX.getPackageName();
		String version = "1.0.0";
		try {
			PackageInfo pi = Lucky.S_CTX.getPackageManager().getPackageInfo(
					packageNameString, PackageManager.GET_META_DATA);
			// The fallback "1.0.0" is used only when the package is not found; otherwise
			// versionName is returned as read.
			version = pi.versionName;
		} catch (NameNotFoundException e) {
		}
		return version;
	}

	public static String getADUrl(String ua, String rnd) {
		// EnvironmentUtil is initialised with the user agent before getInstance is read; when
		// getInstance returns null, the method returns an empty string.
		EnvironmentUtil.init(Lucky.S_CTX, ua);
		String osv = "";
		String mac = "";
		String uniqid = "";

		String dt = "";
		String imei = "";
		String db = "";
		String sdkv = "";

		String appv = "";
		String dn = "";

		EnvironmentUtil env = EnvironmentUtil.getInstance();
		Bundle params = new Bundle();
		if (env != null) {
			uniqid = env.getUniqid();
			mac = env.getMac();
			imei = env.getIMEI();
			dt = env.IsPad() ? "Android_Pad" : "Android";
			osv = env.getOSV();

			db = "Android";
			sdkv = "5.2.5";

			params.putString("uniqid", uniqid);
			params.putString("mac", mac);
			params.putString("imei", imei);
			params.putString("dt", dt);
			params.putString("osv", osv);
			params.putString("os", db);
			params.putString("net", env.getNetworkNew() + "");
			params.putString("sdkv", sdkv);
			// Concatenating with "" turns a null rnd into the text "null".
			params.putString("rnd", rnd + "");
			params.putString("test", Config.IS_TEST_DATA ? "1" : "0");
			// 添加imsi和android id
			params.putString("imsi", env.getIMSI());
			params.putString("anid", env.getAnroidId());
			params.putString("ofl", "0");
			params.putString("kst",
					SystemClock.elapsedRealtime() + "");

			// 添加路由器信息
			String[] routerInfo = env.getRouterInfo();
			if (routerInfo == null) {
				params.putString("rm", "");
				params.putString("rs", "");
			} else {
				// A non-null router array is read at indexes 0 and 1 with no length check, while
				// the screen and cell arrays below are added only when they have exactly 2 and 5
				// entries.
				params.putString("rm", routerInfo[0]);
				params.putString("rs", routerInfo[1]);
			}

			params.putString("model", env.getModel());
			params.putString("brand", env.getBrand());
			params.putString("jb", env.getRoot());

			String[] screen = env.getScreen();
			if (null != screen && screen.length == 2) {
				params.putString("srw", screen[0]);
				params.putString("srh", screen[1]);
			}
			String[] cellInfo = env.getCellInfo();

			if (null != cellInfo && cellInfo.length == 5) {
				params.putString("cell", cellInfo[0]);
				params.putString("mcc", cellInfo[1]);
				params.putString("mnc", cellInfo[2]);
				params.putString("lac", cellInfo[3]);
				params.putString("mt", cellInfo[4]);
			}
			// 添加语言
			params.putString("lang", env.getLanuage());
			// 添加国家
			params.putString("cc", env.getCountry());

			params.putString("ua", env.getUA());

			// 添加运营商
			params.putString("ca", env.getOperator());

			dn = "Android";
			params.putString("dn", dn);
			// 添加adtype
			String adtype = "1";
			params.putString("adtype", adtype);

			// 添加evt
			String evt = "1";
			params.putString("evt", evt);
			// 添加appv
			{
				String pkg = Lucky.S_CTX.getPackageName();
				appv = "";
				try {
					appv = Lucky.S_CTX.getPackageManager().getPackageInfo(pkg,
							0).versionName;
				} catch (NameNotFoundException e) {
				}
			}

			params.putString("appv", appv);

			params.putString("sid", "");

			params.putString("pid", "YOUR_PID");
			params.putString("appId", "YOUR_APP_ID");
			params.putString("placeid", "YOUR_PLACE_ID");

			// bt is computed while the Bundle holds every other key and only then added, so it is
			// derived from all parameters except itself.
			String btString = DeviceKeyGenerator.gbt(Lucky.S_CTX, params);

			params.putString("bt", btString);

			// 将Bundle中所有的值拼接成查询字符串
			Set<String> keys = params.keySet();
			Iterator<String> iterator = keys.iterator();
			StringBuilder bf = new StringBuilder();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = params.getString(key);
				// Key order is whatever the Bundle's key set yields. Non-empty values go through
				// URLEncoder.encode, so "a b" becomes "a+b"; null or empty values still emit the
				// key and = with nothing after it.
				if (!TextUtils.isEmpty(value)) {
					bf.append("&").append(key).append("=")
							.append(URLEncoder.encode(value));
				} else {
					bf.append("&").append(key).append("=").append("");
				}
			}
			// Every pair was written with a leading &, so removing the first character leaves a
			// string that starts directly with the first key.
			bf.delete(0, 1);

			return bf.toString();

		}

		return "";
	}

	public static String encrypt(String content, String ivStr, String key) {
		String mEncrypt = "";
		try {
			// Key and IV come from String.getBytes in the platform charset; AES needs a 16, 24 or
			// 32 byte key and a 16 byte IV, otherwise init throws and the method returns an empty
			// string.
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
			IvParameterSpec iv = new IvParameterSpec(ivStr.getBytes());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			byte[] b = cipher.doFinal(content.getBytes());
			// The ciphertext becomes text through the package's Base64 helper; a
			// BadPaddingException is caught without logging and also leaves the empty result.
			mEncrypt = Base64.encode(b);

		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {

			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
		}

		return mEncrypt;
	}

	public static String decrypt(String data) {
		try {
			byte[] byteRresult = new byte[data.length() / 2];
			for (int i = 0; i < data.length() / 2; i++) {
				// Each pair of hex characters forms one byte, so "3f" gives 3 * 16 + 15 = 63; a
				// trailing odd character is ignored, and a non-hex character throws, which returns
				// null.
				int high = Integer.parseInt(data.substring(i * 2, i * 2 + 1),
						16);

				int low = Integer.parseInt(data.substring(i * 2 + 1, i * 2 + 2),
						16);

				byteRresult[i] = (byte) (high * 16 + low);
			}
			// NoPadding requires the byte count to be a multiple of 16, that is 32 hex characters
			// per block, otherwise doFinal throws and null is returned; any filler bytes in the
			// last block stay in the decoded string.
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			SecretKeySpec keyspec = new SecretKeySpec("YOUR_KEY_16BYTES".getBytes(), "AES");
			IvParameterSpec ivspec = new IvParameterSpec("YOUR_IV_16_BYTES".getBytes());
			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
			byte[] original = cipher.doFinal(byteRresult);
			String originalString = new String(original);
			return originalString;
		} catch (Exception e) {
			System.out.println(e.toString());
			return null;
		}
	}

}
