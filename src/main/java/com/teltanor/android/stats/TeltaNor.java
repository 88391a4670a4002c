package com.teltanor.android.stats;

import android.content.Context;

import java.util.HashMap;

/**
 * Static facade that keeps the app id set by initWithAppId; view calls do nothing until it is set,
 * but onEvent passes it on even while still null.
 */
public class TeltaNor {

	// 自身标签
	protected static final String LOG_TAG = "TeltaNor_" + TeltaNor.class.getSimpleName();
	
	// 应用Id
	private static String appId = null;

	/**
	 * Public and mutable; nothing in this class reads it.
	 */
	public static boolean DEBUG = false;
	
	/**
	 * 报表提交策略
	 * REALTIME:实时提交
	 * BATCH：非实时批量提交
	 */
	public static enum ReportPolicy {
		/**
		 * Only name() crosses into the manager, where any value other than "REALTIME" turns
		 * real-time sending off.
		 */
		REALTIME, BATCH
	}
	
	/**
	 * 内置事件登录标识
	 */
	public static String CKBuiltInEventIDLogin = "ads_login";
	/**
	 * 内置事件注册标识
	 */
	public static String CKBuiltInEventIDRegister = "ads_register";
	/**
	 * 内置事件游戏引导标识
	 */
	public static String CKBuiltInEventIDGuide = "ads_guide";
	/**
	 * 内置事件支付标识
	 */
	public static String CKBuiltInEventIDPay = "ads_pay";
	/**
	 * 内置事件自定义标识
	 */
	public static String CKBuiltInEventIDCustom = "ads_custom";
	
	/**
	 * 
	 * @param context
	 *            applicationContext or Activity
	 * @param appId
	 *            TeltaNor App Id
	 */
	public static void initWithAppId(Context context, String appId) {
		initWithAppId(context, appId, null, null, false);
	}

	/**
	 * 
	 * @param context
	 *            applicationContext or Activity
	 * @param appId
	 *            TeltaNor App Id
	 * @param reportPolicy
	 *            ReportPolicy.REALTIME or ReportPolicy.BATCH
	 */
	public static void initWithAppId(Context context, String appId,
			ReportPolicy reportPolicy) {
		initWithAppId(context, appId, reportPolicy, null, false);
	}
	
	/**
	 * 
	 * @param context
	 *            applicationContext or Activity
	 * @param appId
	 *            TeltaNor App Id
	 * @param reportPolicy
	 *            ReportPolicy.REALTIME or ReportPolicy.BATCH
	 * @param closeInitEvent
	 *            是否关闭初始化事件
	 */
	public static void initWithAppId(Context context, String appId,
			ReportPolicy reportPolicy, boolean closeInitEvent) {
		initWithAppId(context, appId, reportPolicy, null, closeInitEvent);
	}

	/**
	 * 
	 * @param context
	 *            applicationContext or Activity
	 * @param appId
	 *            TeltaNor App Id
	 * @param reportPolicy
	 *            ReportPolicy.REALTIME or ReportPolicy.BATCH
	 * @param channel
	 *            Channel
	 * @param closeInitEvent
	 *            是否关闭初始化事件
	 */
	public static void initWithAppId(Context context, String appId,
			ReportPolicy reportPolicy, String channel, boolean closeInitEvent) {
		// Stored first so later calls through this facade use the same id, even if a step below
		// throws.
		TeltaNor.appId = appId;
		// Fetched before start so the same instance can take the channel target afterwards.
		AdsTarget target = AdsTarget.getInstance(context);
		// start sends the ads_start event with the policy still at its default, so that first
		// event goes out in real time even when BATCH is asked for.
		AdsStatisticsManager.start(appId, context, channel, closeInitEvent);
		// A null policy keeps whatever policy was set before.
		if (reportPolicy != null)
			AdsStatisticsManager.setReportPolicy(reportPolicy.name());
		// The channel is saved as a target only after start has already put it into the service
		// URL.
		if (channel != null)
			target.addTarget(TeltaNor.appId, "channel", channel);
	}

	/**
	 * 系统自动跟踪View时长
	 * 开始新界面
	 * @param context
	 *            applicationContext or Activity
	 */
	public static void onResume(Context context) {
		// Before init these calls are dropped, so no view start is recorded.
		if(appId != null)
			AdsStatisticsManager.onResume(appId, context);
	}

	/**
	 * 系统自动跟踪View时长
	 * 结束上一个界面统计
	 * @param context
	 *            applicationContext or Activity
	 */
	public static void onPause(Context context) {
		// Dropped before init; a view begun before init has no stored start, so its end sends
		// nothing.
		if(appId != null)
			AdsStatisticsManager.onPause(appId, context);
	}
	
	/**
	 * 手动跟踪View时长
	 * 开始新界面
	 * @param viewName
	 *            自定义viewName
	 */
	public static void onViewBegin(String viewName) {
		// Dropped before init, like onResume.
		if(appId != null)
			AdsStatisticsManager.onViewBegin(appId, viewName);
	}
	
	/**
	 * 手动跟踪View时长
	 * 结束上一个界面统计
	 * @param viewName
	 *            自定义viewName
	 */
	public static void onViewEnd(String viewName) {
		// Dropped before init; the manager also sends nothing unless a start for this name is
		// stored.
		if(appId != null)
			AdsStatisticsManager.onViewEnd(appId, viewName);
	}
	
	/**
	 * 自定义事件上传，自定义eventId
	 * @param context
	 *            applicationContext or Activity
	 * @param eventId
	 *            自定义操作，匹配后台配置名称
	 */
	public static void onEvent(Context context, String eventId) {
		// Unlike the view calls there is no null check here, so before init the event goes out
		// under a null app id.
		AdsStatisticsManager.onEvent(appId, context, eventId);
	}

	/**
	 * 自定义事件上传，自定义eventId
	 * @param context
	 *            applicationContext or Activity
	 * @param eventId
	 *            自定义操作，匹配后台配置名称
	 * @param eventLabel
	 *            自定义操作细分，匹配后台配置名称
	 */
	public static void onEvent(Context context, String eventId, String eventLabel) {
		AdsStatisticsManager.onEvent(appId, context, eventId, eventLabel);
	}
	
	/**
	 * 自定义事件上传，自定义eventId
	 * @param context
	 *            applicationContext or Activity
	 * @param eventId
	 *            自定义操作，匹配后台配置名称
	 * @param properties
	 *            HashMap<String,String>
	 */
	public static void onEvent(Context context, String eventId,
			HashMap<String, String> properties) {
		AdsStatisticsManager.onEvent(appId, context, eventId, properties);
	}

	/**
	 * 自定义事件上传，自定义eventId
	 * @param context
	 *            applicationContext or Activity
	 * @param eventId
	 *            自定义操作，匹配后台配置名称
	 * @param eventLabel
	 *            自定义操作子项，匹配后台配置名称
	 * @param properties
	 *            HashMap<String,String>
	 */
	public static void onEvent(Context context, String eventId, String eventLabel,
			HashMap<String, String> properties) {
		AdsStatisticsManager.onEvent(appId, context, eventId,  eventLabel, properties);
	}

	/**
	 * 应用被销毁时调用
	 */
	public static void onDestroy(){
	}
}
