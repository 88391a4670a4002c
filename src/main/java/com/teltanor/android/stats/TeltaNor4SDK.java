package com.teltanor.android.stats;

import android.content.Context;

import java.util.HashMap;

/**
 * Facade for host SDKs: the caller passes the app id on every call and none is stored, so several
 * ids can share one process.
 */
public class TeltaNor4SDK {

	// 自身标签
	protected static final String LOG_TAG = "TeltaNor_SDK_" + TeltaNor4SDK.class.getSimpleName();
	
    // 目标统计信息记录（渠道号等信息）
    protected static AdsTarget mTarget;
    
    /**
	 * 报表提交策略
	 * REALTIME:实时提交
	 * BATCH：非实时批量提交
	 */
	public static enum ReportPolicy {
		/**
		 * Separate from TeltaNor.ReportPolicy; the manager compares only the name, so the two must
		 * keep the same constant names.
		 */
		REALTIME, BATCH
	}
	

	/**
	 * Keys accepted by addTarget; their names are used as the stored target keys, except
	 * appVersion.
	 */
	public static enum TargetKeys {
		channel,appIdentifier,appVersion;
	}
	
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
		// Kept statically so addTarget can use it; addTarget before any init fails on a null
		// mTarget.
		mTarget = AdsTarget.getInstance(context);
		// The ads_start event is sent before the policy below is applied, so it uses the earlier
		// policy.
		AdsStatisticsManager.start(appId, context, channel, closeInitEvent);
		if (reportPolicy != null)
			AdsStatisticsManager.setReportPolicy(reportPolicy.name());
		if (channel != null)
			mTarget.addTarget(appId, "channel", channel);
	}

	/**
	 * Ignores the call if any argument is null.
	 */
	public static void addTarget(String appId, TargetKeys key,
			String value) {

		if (appId == null || key == null || value == null)
			return;
		
		// appVersion 以 appVersions 键保存
		String strKey = key.name();
		// Example: TargetKeys.appVersion is stored under "appVersions", while channel and
		// appIdentifier keep their names.
		if(key.name().equals(TargetKeys.appVersion.name())){
			strKey = "appVersions";
		}

		mTarget.addTarget(appId, strKey, value);
		
	}
	
	/**
	 * 
	 * @param appId
	 *            App Identifier
	 * @param context
	 */
	public static void onResume(String appId, Context context) {
		// No null check on appId; a null id gives the cache key "null_<viewName>".
		AdsStatisticsManager.onResume(appId, context);
	}

	public static void onPause(String appId, Context context) {
		AdsStatisticsManager.onPause(appId, context);
	}

	public static void onViewBegin(String appId, String viewName) {
		AdsStatisticsManager.onViewBegin(appId, viewName);
	}

	public static void onViewEnd(String appId, String viewName) {
		AdsStatisticsManager.onViewEnd(appId, viewName);
	}

	public static void onEvent(String appId, Context context, String eventId) {
		AdsStatisticsManager.onEvent(appId, context, eventId);
	}

	public static void onEvent(String appId, Context context, String eventId,
			String eventLabel) {
		AdsStatisticsManager.onEvent(appId, context, eventId, eventLabel);
	}

	public static void onEvent(String appId, Context context, String eventId,
			HashMap<String, String> properties) {
		AdsStatisticsManager.onEvent(appId, context, eventId, properties);
	}

	public static void onEvent(String appId, Context context, String eventId,
			String eventLabel, HashMap<String, String> properties) {
		AdsStatisticsManager.onEvent(appId, context, eventId, eventLabel,
				properties);
	}

	public static void onDestroy(){
	}
}
