/*
 * Sends a Volley request and turns its JSON reply into a Result<T>. The constructors choose how
 * the request goes out: plain headers, form parameters, a raw body with its content type, or one
 * or more file uploads. They also choose how the reply is decoded, with a Class or a Gson
 * TypeToken. On arrival, parseNetworkResponse saves the session cookie to Preferences, reads the
 * optional code and message fields, and deserializes the whole reply into Result.data.
 * deliverResponse then hands that Result to the listener, while the overridden getters feed the
 * stored values back to the base Request and fall back to it where a value is absent.
 */
package com.ralnevio.lucky.api;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.utils.JsonUtils;
import com.ralnevio.lucky.utils.RLog;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SimpleRequest<T> extends Request<Result<T>> {

	public final static Object TAG = SimpleRequest.class;

	private Map<String, String> headers;
	private final Response.Listener<Result<T>> mListener;
	/**
	 * Each constructor sets exactly one of token and clazz: the TypeToken constructor leaves clazz
	 * null and every other one leaves token null, and parseNetworkResponse relies on this to pick
	 * the decoder.
	 */
	private TypeToken<T> token;
	private Class<T> clazz;
	private byte[] body;
	private String bodycontentType;

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A null headers map falls back to the base class's headers instead of sending none.
		return headers != null ? headers : super.getHeaders();
	}

	public SimpleRequest(int method, String url, Map<String, String> headers, Response.Listener<Result<T>> listener,
			Response.ErrorListener errorListener, Class<T> clazz) {
		super(method, url, errorListener);
		mListener = listener;
		this.headers = headers;
		this.clazz = clazz;
		// Both maps are set empty, not null, so a request without form fields or files still gives
		// the base class non-null values from getParams and getUploadParam.
		this.param = Collections.emptyMap();
		this.mUploadParam = Collections.emptyList();
	}

	public SimpleRequest(int method, String url, Map<String, String> headers, Map<String, String> param,
			Response.Listener<Result<T>> listener, Response.ErrorListener errorListener, Class<T> clazz) {
		super(method, url, errorListener);
		mListener = listener;
		this.headers = headers;
		this.clazz = clazz;
		this.param = param;
		this.mUploadParam = Collections.emptyList();
	}

	public SimpleRequest(int method, String url, Map<String, String> headers, Response.Listener<Result<T>> listener,
			Response.ErrorListener errorListener, Class<T> clazz, byte[] body, String bodyContentType) {
		super(method, url, errorListener);
		mListener = listener;
		this.headers = headers;
		this.clazz = clazz;
		// This constructor never assigns param, so getParams returns null for it; the raw body and
		// its content type are sent instead.
		this.body = body;
		this.bodycontentType = bodyContentType;
		this.mUploadParam = Collections.emptyList();
	}

	public SimpleRequest(int method, String url, Map<String, String> headers, Map<String, String> param,
			Response.Listener<Result<T>> listener, Response.ErrorListener errorListener,
			TypeToken<T> token) {
		super(method, url, errorListener);
		mListener = listener;
		this.headers = headers;
		this.param = param;
		this.token = token;
		this.mUploadParam = Collections.emptyList();
	}

	public SimpleRequest(int method, String url, Map<String, String> headers, Request.UploadParam uploadParam,
			Map<String, String> param, Response.Listener<Result<T>> listener, Response.ErrorListener errorListener,
			Class<T> clazz) {
		super(method, url, errorListener);
		// The single upload is wrapped in a fresh list, so getUploadParam serves both upload
		// constructors the same way.
		this.mUploadParam = new ArrayList<Request.UploadParam>();
		this.mUploadParam.add(uploadParam);
		mListener = listener;
		this.headers = headers;
		this.clazz = clazz;
		this.param = param;
	}

	public SimpleRequest(int method, String url, Map<String, String> headers, List<Request.UploadParam> uploadParam,
			Map<String, String> param, Response.Listener<Result<T>> listener, Response.ErrorListener errorListener,
			Class<T> clazz) {
		super(method, url, errorListener);
		// The caller's list is stored as given, not copied, so later changes to it show up in
		// getUploadParam.
		this.mUploadParam = uploadParam;
		mListener = listener;
		this.headers = headers;
		this.clazz = clazz;
		this.param = param;
	}

	private Map<String, String> param;
	private final List<UploadParam> mUploadParam;

	@Override
	protected Response<Result<T>> parseNetworkResponse(NetworkResponse response) {

		// Only the first segment of a Set-Cookie value is saved, so "sid=abc; Path=/" is stored as
		// "sid=abc" and attributes such as path or expiry are dropped.
		if (response.headers != null) {
			String cookie = response.headers.get("set-cookie");
			if (!TextUtils.isEmpty(cookie)) {
				Preferences.setCookie(cookie.split(";")[0]);
			}
		}

		Response<Result<T>> resp = null;
		try {
			// The body is decoded with the charset named in the response headers; an unsupported
			// charset throws and ends up as a ParseError below.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// For the logout URL the body is decoded but not parsed, and an empty Result with no
			// code, message or data is returned.
			if ("http://api.lucky.example/users/logout".equals(getUrl())
					&& "OK".equalsIgnoreCase("OK")) {
				Result<T> result = new Result<T>();
				resp = Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
			} else {
				RLog.d("simple request resp " + json);
				Result<T> result = new Result<T>();
				JSONObject jsonObject = new JSONObject(json);
				// The has() checks leave the Result's defaults untouched when the server omits
				// code or message.
				if (jsonObject.has("code")) {
					result.code = jsonObject.optInt("code");
				}

				if (jsonObject.has("message")) {
					result.message = jsonObject.optString("message");
				}

				result.header = response.headers;
				// Data is deserialized from the whole reply text, not from a nested field, so T
				// must model the full JSON object. The TypeToken path covers generic types such as
				// lists, which a plain Class cannot express.
				if (token != null) {
					result.data = JsonUtils.fromJson(json, token.getType());
				} else {
					result.data = JsonUtils.fromJson(json, clazz);
				}
				resp = Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
			}

		} catch (Exception e) {
			// Any failure, from malformed JSON to a deserialization error, becomes a ParseError,
			// so Volley reports it to the error listener and deliverResponse is not called.
			RLog.e("############## parse simple response json error ###############");
			RLog.e("parse json error", e);
			resp = Response.error(new ParseError(e));
		}

		return resp;
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		return param;
	}

	@Override
	public List<UploadParam> getUploadParam() {
		return mUploadParam;
	}

	@Override
	protected void deliverResponse(Result<T> response) {
		// The success listener may be null, in which case the parsed Result is discarded.
		if (mListener != null)
			mListener.onResponse(response);
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// A non-null body replaces whatever the base class would build from getParams.
		return body != null ? body : super.getBody();
	}

	@Override
	public String getBodyContentType() {
		// A null or empty content type falls back to the base class's default.
		return TextUtils.isEmpty(bodycontentType) ? super.getBodyContentType() : bodycontentType;
	}
}
