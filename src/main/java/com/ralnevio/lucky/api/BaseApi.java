/*
 * Wraps a Volley RequestQueue so subclasses can send GET, POST, PUT, DELETE and upload requests
 * that parse into Result<T> and report to one ResponseListener. The gen methods build a
 * SimpleRequest whose headers are a JSON content type and the stored cookie. The perform methods
 * wrap the caller's listener in a CancelListener, record the request in mPendingRequests under its
 * URL, turn off caching and enqueue it. That map lets isExecuteing and cancel find a request by
 * URL, and CancelListener removes the entry when a response or error arrives. performCacheRequest
 * instead reads a stored Result from disk in a background task.
 */
package com.ralnevio.lucky.api;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.Volley;
import com.ralnevio.lucky.Lucky;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.utils.RLog;
import com.ralnevio.lucky.utils.SerializableDiskCache;
import com.google.gson.reflect.TypeToken;

import org.apache.http.impl.client.DefaultHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseApi {
    /**
     * Retry policy applied only to uploads. DefaultRetryPolicy grows the timeout by timeout times
     * BACKOFF_MULT on each retry, so the three attempts time out at 20 s, 60 s and 180 s. Other
     * requests keep Volley's default policy.
     */
    private static final int MAX_RETRIES = 2;
    private static final int TIMEOUT_MS = 20 * 1000;
    private static final float BACKOFF_MULT = 2f;
    // Request method code used by the upload requests
    private static final int METHOD_UPLOAD = 9;
    /**
     * Keyed by URL alone, so a second request to the same URL replaces the first entry, and
     * whichever of them finishes first removes it.
     */
    protected RequestQueue mRequestQueue;
    private HashMap<String, Request<?>> mPendingRequests = new HashMap<String, Request<?>>();
    public static String JOSN_CONTENT_TYPE = "application/json";

    /**
     * Uses Volley's default HTTP stack.
     */
    public BaseApi() {
        mRequestQueue = Volley.newRequestQueue(Lucky.S_CTX);
        mRequestQueue.start();
    }

    /**
     * true swaps in an HttpClientStack over Apache's DefaultHttpClient; false gives the same queue
     * as the no-argument constructor.
     */
    public BaseApi(boolean isAndroidHttpClient) {
        if (isAndroidHttpClient) {
            mRequestQueue = Volley.newRequestQueue(Lucky.S_CTX, new HttpClientStack(new DefaultHttpClient()));
        } else {
            mRequestQueue = Volley.newRequestQueue(Lucky.S_CTX);
        }
        mRequestQueue.start();
    }

    /**
     * True from the moment a perform method records the URL until its response, error or cancel.
     * performCacheRequest never adds an entry.
     */
    protected boolean isExecuteing(String url) {
        return mPendingRequests.containsKey(url);
    }

    /**
     * The cookie header is always present and holds an empty string when none is stored. A new map
     * is built on each call, so callers may change it, as the upload builders do.
     */
    protected Map<String, String> genDefaultHeaders() {
        Map<String, String> header = genDefaultHeaderMap();
        String cookie = Preferences.getCookie();
        header.put("cookie", cookie);
        return header;
    }

    protected Map<String, String> genDefaultHeaderMap() {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Content-type", "application/json");
        return header;
    }

    /**
     * Only this builder tags its request with SimpleRequest.TAG; the other builders leave the tag
     * unset.
     */
    protected <T> SimpleRequest<T> genGetRequest(String url, Class<T> resultClass,
                                                 final ResponseListener<T> listener) {
        Map<String, String> headers = genDefaultHeaders();
        SimpleRequest<T> request = new SimpleRequest<T>(Request.Method.GET, url, headers, listener,
                listener, resultClass);
        request.setTag(SimpleRequest.TAG);
        return request;
    }

    /**
     * param is passed to SimpleRequest alongside the JSON Content-type header from
     * genDefaultHeaders.
     */
    protected <T> SimpleRequest<T> genPostRequest(String url, Class<T> resultClass, Map<String, String> param,
                                                  final ResponseListener<T> listener) {
        Map<String, String> headers = genDefaultHeaders();
        SimpleRequest<T> request = new SimpleRequest<T>(Request.Method.POST, url, headers, param,
                listener,
                listener, resultClass);
        return request;
    }

    /**
     * The body bytes and their content type pass through unchanged; encodeBody is one way to
     * produce them.
     */
    protected <T> SimpleRequest<T> genPostRequest(String url, Class<T> resultClass, final ResponseListener<T> listener,
                                                  byte[] body, String bodycontentType) {
        Map<String, String> headers = genDefaultHeaders();
        SimpleRequest<T> request = new SimpleRequest<T>(Request.Method.POST, url, headers, listener,
                listener, resultClass, body, bodycontentType);
        return request;
    }

    protected <T> SimpleRequest<T> genPutRequest(String url, Class<T> resultClass, final ResponseListener<T> listener,
                                                 byte[] body, String bodycontentType) {
        Map<String, String> headers = genDefaultHeaders();
        SimpleRequest<T> request = new SimpleRequest<T>(Request.Method.PUT, url, headers, listener,
                listener, resultClass, body, bodycontentType);
        return request;
    }

    /**
     * The Gson TypeToken variant lets a generic result type be parsed where a Class object cannot
     * describe it.
     */
    protected <T> SimpleRequest<T> genPostRequest(String url, Map<String, String> param,
                                                  final ResponseListener<T> listener, TypeToken<T> token) {
        Map<String, String> headers = genDefaultHeaders();
        SimpleRequest<T> request = new SimpleRequest<T>(Request.Method.POST, url, headers, param,
                listener,
                listener, token);
        return request;
    }

    protected <T> SimpleRequest<T> genPutRequest(String url, Class<T> resultClass, Map<String, String> param,
                                                 final ResponseListener<T> listener) {
        Map<String, String> headers = genDefaultHeaders();
        SimpleRequest<T> request = new SimpleRequest<T>(Request.Method.PUT, url, headers, param,
                listener,
                listener, resultClass);
        return request;
    }


    /**
     * Drops the JSON Content-type header so it is not sent with the upload, and applies the longer
     * upload retry policy.
     */
    protected <T> SimpleRequest<T> genUploadRequest(String url, Class<T> resultClass, Request.UploadParam avatarParam, Map<String, String> param, final ResponseListener<T> listener) {
        Map<String, String> headers = genDefaultHeaders();
        headers.remove("Content-type");
        SimpleRequest<T> request = new SimpleRequest<T>(METHOD_UPLOAD, url, headers, avatarParam,
                param, listener,
                listener, resultClass);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULT));
        return request;
    }

    /**
     * Same as the single-parameter builder, but takes a list of UploadParam.
     */
    protected <T> SimpleRequest<T> genUploadRequest(String url, Class<T> resultClass, List<Request.UploadParam> avatarParam, Map<String, String> param, final ResponseListener<T> listener) {
        Map<String, String> headers = genDefaultHeaders();
        headers.remove("Content-type");
        SimpleRequest<T> request = new SimpleRequest<T>(METHOD_UPLOAD, url, headers, avatarParam,
                param, listener,
                listener, resultClass);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULT));
        return request;
    }

    /**
     * Responses are routed through CancelListener, so the URL entry is removed from mPendingRequests
     * on success or error before the caller is told. setShouldCache(false) keeps Volley from
     * serving or storing a cached copy.
     */
    protected <T> void performGetRequest(String url, final ResponseListener<T> listener, Class<T> clazz) {
        RLog.d("get request url " + url);
        CancelListener<T> cancel = new CancelListener<T>(url, listener);
        SimpleRequest<T> request = genGetRequest(url, clazz, cancel);
        request.setShouldCache(false);
        // The entry is recorded before add(), so it already exists when CancelListener later
        // removes it.
        mPendingRequests.put(url, request);
        mRequestQueue.add(request);
    }

    /**
     * Builds the DELETE request inline from the default headers instead of through a gen method,
     * so it carries no tag.
     */
    protected <T> void performDeleteRequest(String url, final ResponseListener<T> listener, Class<T> clazz) {
        RLog.d("get request url " + url);
        Map<String, String> headers = genDefaultHeaders();
        CancelListener<T> cancel = new CancelListener<T>(url, listener);
        SimpleRequest<T> request = new SimpleRequest<T>(Request.Method.DELETE, url, headers, cancel,
                cancel, clazz);
        request.setShouldCache(false);
        mPendingRequests.put(url, request);
        mRequestQueue.add(request);
    }

    /**
     * Logs the URL and parameters, then records, disables caching and enqueues as
     * performGetRequest does.
     */
    protected <T> void performPostRequest(String url, Map<String, String> params, final ResponseListener<T> listener,Class<T> clazz) {
        RLog.d("post request url " + url);
        RLog.d("post params  " + params);
        CancelListener<T> cancel = new CancelListener<T>(url, listener);
        SimpleRequest<T> request = genPostRequest(url, clazz, params, cancel);
        mPendingRequests.put(url, request);
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * Sends the given bytes with bodyContentType; see encodeBody.
     */
    protected <T> void performPostRequest(String url, byte[] body, String bodyContentType, final ResponseListener<T> listener, Class<T> clazz) {
        RLog.d("post request url " + url);
        CancelListener<T> cancel = new CancelListener<T>(url, listener);
        SimpleRequest<T> request = genPostRequest(url, clazz, cancel, body, bodyContentType);
        mPendingRequests.put(url, request);
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    protected <T> void performPutRequest(String url, byte[] body, String bodyContentType, final ResponseListener<T> listener, Class<T> clazz) {
        RLog.d("put request url " + url);
        CancelListener<T> cancel = new CancelListener<T>(url, listener);
        SimpleRequest<T> request = genPutRequest(url, clazz, cancel, body, bodyContentType);
        mPendingRequests.put(url, request);
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * Used when the result type is generic, so parsing follows the TypeToken.
     */
    protected <T> void performPostRequest(String url, Map<String, String> params,
                                          final ResponseListener<T> listener, TypeToken<T> token) {
        RLog.d("post request url " + url);
        RLog.d("post params  " + params);
        CancelListener<T> cancel = new CancelListener<T>(url, listener);
        SimpleRequest<T> request = genPostRequest(url, params, cancel, token);
        mPendingRequests.put(url, request);
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * PUT counterpart of the parameter-map POST, with the same record-and-enqueue steps.
     */
    protected <T> void performPutRequest(String url, Map<String, String> params, final ResponseListener<T> listener, Class<T> clazz) {
        RLog.d("post request url " + url);
        RLog.d("post params  " + params);
        CancelListener<T> cancel = new CancelListener<T>(url, listener);
        SimpleRequest<T> request = genPutRequest(url, clazz, params, cancel);
        mPendingRequests.put(url, request);
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * Reads a serialized Result named cacheName without the network or mPendingRequests, so
     * isExecuteing and cancel never see it.
     */
    protected <T> void performCacheRequest(final String cacheName, final ResponseListener<T> listener) {
        GetCacheTask<T> task = new GetCacheTask<T>(cacheName, listener);
        task.execute();
    }

    /**
     * Single-file upload; genUploadRequest supplies the longer upload retry policy.
     */
    protected <T> void performUploadRequest(String url, Request.UploadParam uploadParam, Map<String, String> param, final ResponseListener<T> listener, Class<T> clazz) {
        RLog.d("post request url " + url);
        RLog.d("post params  " + param);
        RLog.d("upload param  " + uploadParam);
        CancelListener<T> cancel = new CancelListener<T>(url, listener);
        SimpleRequest<T> request = genUploadRequest(url, clazz, uploadParam, param, cancel);
        mPendingRequests.put(url, request);
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    protected <T> void performUploadRequest(String url, List<Request.UploadParam> uploadParam, Map<String, String> param, final ResponseListener<T> listener, Class<T> clazz) {
        RLog.d("post request url " + url);
        RLog.d("post params  " + param);
        // A null list is skipped only for logging and is still passed on to genUploadRequest.
        if (uploadParam != null) {
            for (Request.UploadParam up : uploadParam) {
                RLog.d("upload param  " + up);
            }
        }
        CancelListener<T> cancel = new CancelListener<T>(url, listener);
        SimpleRequest<T> request = genUploadRequest(url, clazz, uploadParam, param, cancel);
        mPendingRequests.put(url, request);
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * Stops the queue's dispatchers but leaves mPendingRequests as it is, so isExecuteing can
     * still return true for URLs that were in flight.
     */
    public void stop() {
        mRequestQueue.stop();
    }

    /**
     * Does nothing when no request for the URL is pending. A cancelled request gets no callback,
     * so its entry is removed here.
     */
    protected void cancel(String url) {
        // Because entries are keyed by URL, only the most recently recorded request for that URL
        // is cancelled.
        Request<?> request = mPendingRequests.remove(url);
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * Form-encodes the whole string, so "a b&c" becomes "a+b%26c", then takes its bytes in the
     * platform default charset. The encoded text is all ASCII, so any ASCII-compatible default
     * gives the same bytes. Java platforms must support UTF-8, so the empty-array branch is a
     * fallback for the checked exception.
     */
    protected byte[] encodeBody(String body) {
        byte[] bytes;
        try {
            bytes = (URLEncoder.encode(body, "UTF-8")).getBytes();
        } catch (UnsupportedEncodingException e) {
            Log.e("encode body error", e.getMessage());
            bytes = new byte[0];
        }
        return bytes;
    }

    /**
     * One object serves as both the success and the error listener, which is why each builder
     * passes the listener twice.
     */
    public static interface ResponseListener<T> extends Response.Listener<Result<T>>, Response.ErrorListener {

    }

    /**
     * A non-static inner class, so it can reach the enclosing mPendingRequests. It removes the URL
     * entry before forwarding, so by the time the caller's callback runs, isExecuteing(url) is
     * already false and the same URL can be queued again. A null caller listener is allowed.
     */
    private class CancelListener<T> implements ResponseListener<T> {
        private final ResponseListener<T> listener;
        private final String url;

        public CancelListener(String url, ResponseListener<T> listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void onResponse(Result<T> resp) {
            mPendingRequests.remove(url);
            if (listener != null) {
                listener.onResponse(resp);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mPendingRequests.remove(url);
            if (listener != null) {
                listener.onErrorResponse(error);
            }
        }
    }

    /**
     * Runs SerializableDiskCache.readObject off the main thread and passes the value to onResponse
     * in onPostExecute, which AsyncTask runs on the main thread. The cast checks only that the
     * object is a Result, not its type argument. The error callback is never used.
     */
    protected class GetCacheTask<T> extends AsyncTask<Void, Void, Result<T>> {

        private final ResponseListener<T> mListener;
        private final String cacheName;

        public GetCacheTask(String cacheName, ResponseListener<T> listener) {
            this.cacheName = cacheName;
            mListener = listener;
        }

        @Override
        protected Result<T> doInBackground(Void... params) {
            return (Result<T>) SerializableDiskCache.readObject(cacheName, Lucky.S_CTX);
        }

        @Override
        protected void onPostExecute(Result<T> result) {
            if (mListener != null) {
                mListener.onResponse(result);
            }
        }

    }
}
