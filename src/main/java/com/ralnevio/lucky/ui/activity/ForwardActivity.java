/*
 * Handles ACTION_VIEW links into the app: reads the "type" and queryOrderUrl query parameters,
 * opens Home with the matching payment screen on top, and finishes itself in every case. A link
 * arriving within 3 seconds of the previous one is dropped, using a static timestamp guarded by a
 * static lock.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * app scheme 跳转页
 */
public class ForwardActivity extends Activity {
	/**
	 * Name of the query parameter carrying the order URL, forwarded as the "url" extra.
	 */
	public static final String QUERY_WEB_ORDER = "queryOrderUrl";
	/**
	 * Boolean extra telling the payment screen that the flow started from a web page.
	 */
	public static final String EXTRA_IS_WEB_PAY = "EXTRA_is_web_pay";
	private static final String TYPE_PARTY_PAY = "partypay";
	private static final String TYPE_CHARGE = "charge";
	private static final String TYPE_PAY = "pay";
	/**
	 * Static, so the throttle covers every instance in the process.
	 */
	private static long lastReceiveTime;
	private static Object LOCK = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		synchronized (LOCK) {
			if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
				long curr = System.currentTimeMillis();
				// Each dropped link still moves the timestamp: links at 0, 2 and 4 s open only the
				// first, since each gap is 2 s.
				if (curr - lastReceiveTime < 3 * 1000) {
					lastReceiveTime = curr;
					finish();
					return;
				}
				lastReceiveTime = curr;
				// With no data URI nothing is launched; the activity just finishes.
				Uri uri = getIntent().getData();
				if (uri != null) {
					String payType = uri.getQueryParameter("type");
					String queryUrl = uri.getQueryParameter(QUERY_WEB_ORDER);
					openAction(payType, queryUrl);
				}

			}
			finish();
		}
	}

	private void openAction(String payType, String queryUrl) {
		// A missing or unknown type launches nothing.
		if (TYPE_PAY.equals(payType)) {
			Intent homeI = new Intent(ForwardActivity.this, Home.class);
			// Reuses an existing Home and clears the screens above it, asking it to refresh.
			homeI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			homeI.putExtra(Home.DISPLAY_MODE, Home.DISPLAY_MODE_REFRESH);

			Intent payI = new Intent(ForwardActivity.this, PayActivity.class);
			payI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			payI.putExtra("url", queryUrl);
			// let PayActivity know this is wap-paying.
			payI.putExtra(EXTRA_IS_WEB_PAY, true);

			Intent[] intents = new Intent[] { homeI, payI };
			// Home sits beneath the payment screen, so leaving the payment screen lands on Home.
			startActivities(intents);
		} else if (TYPE_CHARGE.equals(payType)) {
			// The charge and partypay branches start Home with no flags or display mode.
			Intent homeI = new Intent(ForwardActivity.this, Home.class);
			
			Intent payI = new Intent(ForwardActivity.this, PayTopUpActivity.class);
			payI.putExtra("url", queryUrl);
			// let PayTopUpActivity know this is wap-paying.
			payI.putExtra(EXTRA_IS_WEB_PAY, true);

			Intent[] intents = new Intent[] { homeI, payI };
			startActivities(intents);
		} else if (TYPE_PARTY_PAY.equals(payType)) {
			Intent homeI = new Intent(ForwardActivity.this, Home.class);
			
			Intent payI = new Intent(ForwardActivity.this, PartyPay.class);
			payI.putExtra("url", queryUrl);
			// let PartyPay know this is wap-paying.
			payI.putExtra(EXTRA_IS_WEB_PAY, true);

			Intent[] intents = new Intent[] { homeI, payI };
			startActivities(intents);
			
		}
	}

}
