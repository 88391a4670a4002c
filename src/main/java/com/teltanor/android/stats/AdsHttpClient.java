package com.teltanor.android.stats;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Posts the statistics to the service host; it goes through the JVM's http proxy when one is set.
 */
class AdsHttpClient {
	private static final String BASE_URL = "http://stats.lucky.example";
	private static final String CONTENT_TYPE = "application/json";
	/**
	 * One shared client. A proxy once set stays on it for later posts, even if the property is
	 * removed.
	 */
	private static final AsyncHttpClient CLIENT = new AsyncHttpClient();

	static void post(Context context, String url, Header[] headers, HttpEntity entity,
			AsyncHttpResponseHandler responseHandler) {
		// The properties are read on every post, so a change of proxy takes effect on the next
		// request.
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null) {
			// The port defaults to 80; a port that isn't a number throws NumberFormatException.
			CLIENT.setProxy(proxyHost, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
		}
		// url is a path appended to BASE_URL.
		CLIENT.post(context, BASE_URL + url, headers, entity, CONTENT_TYPE, responseHandler);
	}
}
