/*
 * Collects analytics events, wraps each in a JSON body with app, device, locale and fingerprint
 * data from AdsTarget, gzips it and posts it to statisticsServiceURL plus the appId. Events that
 * are not sent in real time, or whose post fails, go into a per-appId history list in
 * SharedPreferences, and sendHistory posts that list as one batch. All methods share the static
 * context, URL and defRealTime. start must run before the view methods and sendHistory, because
 * only start sets the context they read. View timing saves a begin time in onViewBegin, and
 * onViewEnd turns it into an ads_view event.
 */
package com.teltanor.android.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;

public class AdsStatisticsManager {

	private static final String LOG_TAG = "TeltaNor_"
			+ AdsStatisticsManager.class.getSimpleName();

	/**
	 * Relative path with "nature" as a placeholder; start swaps it for the channel once, e.g.
	 * "/event/nature/" with channel "gp" becomes "/event/gp/", and the appId is appended per
	 * request. After the first swap "nature" is gone, so a later start with another channel leaves
	 * the path as it is.
	 */
	private static String statisticsServiceURL = "/event/nature/";

	/**
	 * Default for every overload without a realTime argument, and for the ads_start and ads_view
	 * events; it is read each time one of them is called.
	 */
	private static boolean defRealTime = true;

	/**
	 * Set only by start; saveHistory does nothing while it is still null.
	 */
	private static Context context = null;

	private static Gson gson = new Gson();

	/**
	 * saveHistory trims to this count before appending, so the stored list holds at most 100
	 * events: 100 stored, one oldest dropped to 99, new one added gives 100.
	 */
	private static final int historyCount = 99;

	private static final String statisticsCacheName = "ads_data_statistics";

	protected static final String version = "1.1.2";

	/**
	 * The context is stored first because sendHistory needs it. The history post runs before the
	 * channel swap, so on the first start it goes to the path still holding "nature".
	 */
	protected static void start(String appId, Context context, String channel,
			boolean closeInitEvent) {
		AdsStatisticsManager.context = context;
		System.out.println("channel: " + channel);
		sendHistory(appId);
		if (!TextUtils.isEmpty(channel)) {
			statisticsServiceURL = statisticsServiceURL.replace("nature",
					channel);
			System.out.println("statisticsServiceURL: " + statisticsServiceURL);
		}
		// When closeInitEvent is true, no ads_start event is built. Otherwise the event uses the
		// defRealTime in force now; TeltaNor sets the policy only after start returns.
		if (!closeInitEvent) {
			HashMap<String, Object> event = new HashMap<String, Object>();
			event.put("eventId", "ads_start");
			event.put("timestamp", System.currentTimeMillis());
			sendEvent(getPostBody(appId, event, context), defRealTime);
		}
	}

	/**
	 * Any name other than REALTIME (e.g. BATCH) switches to batch mode, and null leaves the
	 * current mode unchanged.
	 */
	protected static void setReportPolicy(String reportPolicy) {
		if (reportPolicy != null) {
			if (!reportPolicy.equals(TeltaNor.ReportPolicy.REALTIME.name())) {
				defRealTime = false;
			} else {
				defRealTime = true;
			}
		}
	}

	protected static void onResume(String appId, Context context) {
		// The view name is the context's simple class name, so each Activity class gets its own
		// cache key and onPause must be called with the same class.
		onViewBegin(appId, context.getClass().getSimpleName());
	}

	protected static void onPause(String appId, Context context) {
		onViewEnd(appId, context.getClass().getSimpleName());
	}

	protected static void onViewBegin(String appId, String viewName) {
		// Stores {"viewBegin": millis} under appId_viewName, overwriting any earlier unfinished
		// begin for the same view. commit writes synchronously.
		String viewCacheKey = getViewCacheKey(appId, viewName);
		Map<String, String> beingMap = new HashMap<String, String>();
		beingMap.put("viewBegin", String.valueOf(System.currentTimeMillis()));
		SharedPreferences sharedPreference = context.getSharedPreferences(
				statisticsCacheName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreference.edit();
		editor.putString(viewCacheKey, gson.toJson(beingMap));
		editor.commit();
	}

	protected static void onViewEnd(String appId, String viewName) {
		String viewCacheKey = getViewCacheKey(appId, viewName);
		SharedPreferences sharedPreference = context.getSharedPreferences(
				statisticsCacheName, Context.MODE_PRIVATE);
		String viewCacheJson = sharedPreference.getString(viewCacheKey, null);
		// With no stored begin, nothing is sent, so an end without a matching begin, or a second
		// end, is ignored.
		if (viewCacheJson != null && viewCacheJson.trim().length() != 0) {
			@SuppressWarnings("unchecked")
			Map<String, String> endMap = (HashMap<String, String>) gson
					.fromJson(viewCacheJson, HashMap.class);
			endMap.put("viewEnd", String.valueOf(System.currentTimeMillis()));
			endMap.put("viewName", viewName);
			HashMap<String, Object> event = new HashMap<String, Object>();
			event.put("eventId", "ads_view");
			event.put("eventProperties", endMap);
			event.put("timestamp", System.currentTimeMillis());
			sendEvent(getPostBody(appId, event, context), defRealTime);
			SharedPreferences.Editor editor = sharedPreference.edit();
			// The begin entry is removed only after sendEvent has been called, so the next end
			// needs a new begin.
			editor.remove(viewCacheKey);
			editor.commit();
		}
	}

	protected static void onEvent(String appId, Context context, String eventId) {
		onEvent(appId, context, eventId, defRealTime);
	}

	protected static void onEvent(String appId, Context context,
			String eventId, boolean realTime) {
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("eventId", eventId);
		event.put("timestamp", System.currentTimeMillis());
		sendEvent(getPostBody(appId, event, context), realTime);
	}

	protected static void onEvent(String appId, Context context,
			String eventId, String label) {
		onEvent(appId, context, eventId, label, defRealTime);
	}

	protected static void onEvent(String appId, Context context,
			String eventId, String label, boolean realTime) {
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("eventId", eventId);
		event.put("eventLabel", label);
		event.put("timestamp", System.currentTimeMillis());
		sendEvent(getPostBody(appId, event, context), realTime);
	}

	protected static void onEvent(String appId, Context context,
			String eventId, HashMap<String, String> properties) {
		onEvent(appId, context, eventId, properties, defRealTime);
	}

	protected static void onEvent(String appId, Context context,
			String eventId, HashMap<String, String> properties,
			boolean realTime) {
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("eventId", eventId);
		event.put("eventProperties", properties);
		event.put("timestamp", System.currentTimeMillis());
		sendEvent(getPostBody(appId, event, context), realTime);
	}

	protected static void onEvent(String appId, Context context,
			String eventId, String label, HashMap<String, String> properties) {
		onEvent(appId, context, eventId, label, properties, defRealTime);
	}

	protected static void onEvent(String appId, Context context,
			String eventId, String label, HashMap<String, String> properties,
			boolean realTime) {
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("eventId", eventId);
		event.put("eventLabel", label);
		event.put("eventProperties", properties);
		event.put("timestamp", System.currentTimeMillis());
		sendEvent(getPostBody(appId, event, context), realTime);
	}

	protected static Map<String, Object> getPostBody(String appId,
			HashMap<String, Object> event, Context context) {
		// The channel comes from AdsTarget's per-app target info. It is added to the body only
		// when it is non-blank, while the app and device sections are always included.
		String channel = AdsTarget.getInstance(context).getTargetInfo(appId).get("channel");
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("appId", appId);
		body.put("event", event);
		body.put("sdk_version", version);
		body.put("app", AdsTarget.getInstance(context).getAppInfo());
		body.put("device", AdsTarget.getInstance(context).getDeviceInfo());
		body.put("local", AdsTarget.getInstance(context).getLocalInfo());
		body.put("fingerprint", AdsTarget.getInstance(context)
				.getFingerprintInfo());
		if (channel != null && channel.trim().length() > 0) {
			body.put("channel", channel);
		}
		return body;
	}

	private static void sendHistory(final String appId) {
		final String historyCacheKey = getHistoryCacheKey(appId);
		final SharedPreferences sharedPreference = context
				.getSharedPreferences(statisticsCacheName, Context.MODE_PRIVATE);
		String historyJson = sharedPreference.getString(historyCacheKey, null);
		// An absent or blank history means no request is made.
		if (historyJson != null && historyJson.trim().length() > 0) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> historyList = (List<Map<String, Object>>) gson
					.fromJson(historyJson, ArrayList.class);
			// The body uses "history" instead of "event" and takes the device and app data at the
			// time of sending, not at the time each event was stored.
			Map<String, Object> body = new HashMap<String, Object>();
			body.put("appId", appId);
			body.put("history", historyList);
			body.put("timestamp", System.currentTimeMillis());
			body.put("sdk_version", version);
			body.put("app", AdsTarget.getInstance(context).getAppInfo());
			body.put("device", AdsTarget.getInstance(context).getDeviceInfo());
			body.put("local", AdsTarget.getInstance(context).getLocalInfo());
			body.put("fingerprint", AdsTarget.getInstance(context).getFingerprintInfo());
			try {
				Header gzipHeader = new BasicHeader("Content-Encoding",
						"gzip");
				Header header[] = new Header[] { gzipHeader };
				byte[] unCompressByte = gson.toJson(body).getBytes("utf-8");
				byte[] compressByte = compress(unCompressByte);
				HttpEntity entity = new ByteArrayEntity(compressByte);
				AdsHttpClient.post(context, statisticsServiceURL + appId,
						header, entity, new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								Log.d(LOG_TAG, "HTTP history onSuccess statusCode = " + statusCode);
								// Only on HTTP 200 are the sent events taken out of the cache;
								// events saved by saveHistory after this request began stay.
								if (statusCode == 200) {
									@SuppressWarnings("unchecked")
									List<Map<String, Object>> left = (List<Map<String, Object>>) gson
											.fromJson(sharedPreference.getString(historyCacheKey, "[]"), ArrayList.class);
									// removeAll matches by map equality, so an event saved later
									// with the same fields as a sent one is removed as well.
									left.removeAll(historyList);
									SharedPreferences.Editor editor = sharedPreference.edit();
									if (left.isEmpty()) {
										editor.remove(historyCacheKey);
									} else {
										editor.putString(historyCacheKey, gson.toJson(left));
									}
									editor.commit();
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								Log.d(LOG_TAG, "HTTP history onFailure");
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "HttpEntity error:" + e.getMessage());
			}

		}
	}

	/**
	 * In real-time mode the body is posted at once, and only its event map is saved to history on
	 * a non-200 success code, on failure, or when building the request throws. In batch mode it is
	 * saved directly.
	 */
	private static void sendEvent(final Map<String, Object> body, boolean realTime) {
		if (realTime) {
			try {
				Header gzipHeader = new BasicHeader("Content-Encoding", "gzip");
				Header header[] = new Header[] { gzipHeader };
				byte[] unCompressByte = gson.toJson(body).getBytes("utf-8");
				byte[] compressByte = compress(unCompressByte);
				HttpEntity entity = new ByteArrayEntity(compressByte);
				AdsHttpClient.post(context, statisticsServiceURL + body.get("appId"), 
					header, entity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						Log.d(LOG_TAG, "HTTP event onSuccess statusCode = " + statusCode);
						// A success callback with a code such as 204 still counts as not
						// delivered, so the event is saved.
						if (statusCode != 200){
							saveHistory((String) body.get("appId") ,
									(HashMap<String, Object>) body.get("event"));
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, 
							Throwable error) {
						Log.d(LOG_TAG, "HTTP event onFailure statusCode=" + statusCode);
						saveHistory((String) body.get("appId") ,
								(HashMap<String, Object>) body.get("event"));
					}						
				});
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "HttpEntity error:" + e.getMessage());
				saveHistory((String) body.get("appId") ,
						(HashMap<String, Object>) body.get("event"));
			}
		} else {
			saveHistory((String) body.get("appId") ,
					(HashMap<String, Object>) body.get("event"));
		}
	}

	/**
	 * Appends one event to the appId's history. The list is rewritten as a whole on each call.
	 */
	private static void saveHistory(String appId, HashMap<String, Object> event) {
		String historyCacheKey = getHistoryCacheKey(appId);
		if (context != null) {
			SharedPreferences sharedPreference = context
					.getSharedPreferences(statisticsCacheName, Context.MODE_PRIVATE);
			String historyJson = sharedPreference.getString(historyCacheKey, null);
			List<HashMap> historyList;
			if (historyJson != null) {
				historyList = gson.fromJson(historyJson, ArrayList.class);
			} else {
				historyList = new ArrayList<HashMap>();
			}
			// The list is sorted only when it is over the limit, and the event appended afterwards
			// stays at the end, so the stored order is not kept by timestamp.
			if (historyList.size() > historyCount) {
				// 按时间倒序，只保留最新的 historyCount 条
				Collections.sort(historyList, new Comparator<Map>() {
					@Override
					public int compare(Map event0, Map event1) {
						// Timestamps are Long for fresh events but Double after a Gson round trip.
						// Going through String and BigDecimal compares both kinds by value, newest
						// first.
						BigDecimal bd0 = new BigDecimal(String.valueOf(event0.get("timestamp")));
						BigDecimal bd1 = new BigDecimal(String.valueOf(event1.get("timestamp")));
						return bd1.compareTo(bd0);
					}
				});
				while (historyList.size() > historyCount) {
					// After the newest-first sort, index historyCount is the oldest entry beyond
					// the limit, so each pass drops the oldest surplus event.
					historyList.remove(historyCount);
				}
			}
			historyList.add(event);
			String newCacheJSON = gson.toJson(historyList);
			SharedPreferences.Editor editor = sharedPreference.edit();
			editor.putString(historyCacheKey, newCacheJSON);
			editor.commit();
		}
	}

	private static String getHistoryCacheKey(String appId) {
		// A single key per app, so all apps share the same preferences file but each has its own
		// list.
		return appId + "_history";
	}

	private static String getViewCacheKey(String appId, String viewName) {
		return appId + "_" + viewName;
	}

	private static void onDestroy(String appId) {
		// Posts the history, the same way start does.
		sendHistory(appId);
	}

	/**
	 * 数据压缩
	 */
	private static byte[] compress(byte[] data) throws Exception {
		// The data is gzipped through in-memory streams. The output is read after the inner
		// compress has closed the stream, which works because a ByteArrayOutputStream stays
		// readable after close.
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 压缩
		compress(bais, baos);
		byte[] output = baos.toByteArray();
		baos.flush();
		baos.close();
		bais.close();
		return output;
	}


	/**
	 * 以定长块读取输入流并进行GZIP压缩
	 * @param is 输入流
	 * @param os 输出流
	 * @throws Exception
	 */
	private static void compress(InputStream is, OutputStream os)
			throws Exception {
		// The input is copied in 1024-byte chunks into a gzip stream on os. close in finally
		// writes the gzip trailer and also closes os.
		GZIPOutputStream gos = null;
		try {
			gos = new GZIPOutputStream(os);// 压缩
			int count;
			byte[] data = new byte[1024];
			// read returns -1 only at the end of input, and a short read of count bytes is written
			// as exactly count bytes.
			while ((count = is.read(data, 0, 1024)) != -1)
				gos.write(data, 0, count);
			gos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (gos != null) {
				gos.close();
			}
		}
	}
}
