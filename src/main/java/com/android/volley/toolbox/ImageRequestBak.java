package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.webkit.MimeTypeMap;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

/**
 * A canned request for retrieving the bitmap at a given URL.
 */
public class ImageRequestBak extends Request<DrawableWrap>{
	/** Socket timeout in milliseconds for image requests */
    private static final int IMAGE_TIMEOUT_MS = 1000;

    /** Default number of retries for image requests */
    private static final int IMAGE_MAX_RETRIES = 2;

    /** Default backoff multiplier for image requests */
    private static final float IMAGE_BACKOFF_MULT = 2f;
	
	private final Response.Listener<DrawableWrap> mListener;
    private final String mUrl;
    private final LoadImageProgressListener mProgressListener;
    /** Maximum width to decode a bitmap to. */
    private static final int MAX_WIDTH = 2048;

    /** Maximum height to decode a bitmap to. */
    private static final int MAX_HEIGHT = 2048;

    /** Decoding lock so that we don't decode more than one image at a time (to avoid OOM's) */
    private static final Object sDecodeLock = new Object();
    
    /**
     * When true, a URL ending in a gif extension is still decoded as a still bitmap instead of a
     * Movie.
     */
    private boolean mOnlyImage;
    
    private final Bitmap.Config mDecodeConfig;
    
    public ImageRequestBak(String url, Response.Listener<DrawableWrap> listener, int maxWidth, int maxHeight,
            Bitmap.Config decodeConfig, Response.ErrorListener errorListener, LoadImageProgressListener progressListener,boolean onleyImage) {
        super(Method.GET, url, errorListener);
        this.mProgressListener = progressListener;
        this.mUrl = url;
        // A 1000 ms timeout with 2 retries and backoff multiplier 2 gives timeouts of 1000, 2000
        // and 4000 ms across the three attempts.
        setRetryPolicy(new DefaultRetryPolicy(IMAGE_TIMEOUT_MS, IMAGE_MAX_RETRIES,
                IMAGE_BACKOFF_MULT));
        mListener = listener;
        mDecodeConfig = decodeConfig;
        mOnlyImage = onleyImage;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    /**
     * Scales one side of a rectangle to fit aspect ratio.
     *
     * @param maxPrimary Maximum size of the primary dimension (i.e. width for
     *        max width), or zero to maintain aspect ratio with secondary
     *        dimension
     * @param maxSecondary Maximum size of the secondary dimension, or zero to
     *        maintain aspect ratio with primary dimension
     * @param actualPrimary Actual size of the primary dimension
     * @param actualSecondary Actual size of the secondary dimension
     */
    private static int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary,
            int actualSecondary) {
        // If no dominant value at all, just return the actual.
        if (maxPrimary == 0 && maxSecondary == 0) {
            return actualPrimary;
        }

        // If primary is unspecified, scale primary to match secondary's scaling ratio.
        if (maxPrimary == 0) {
            double ratio = (double) maxSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }

        if (maxSecondary == 0) {
            return maxPrimary;
        }

        // Scales to the primary limit and shrinks only if the secondary side would overflow; for
        // 4000x3000 with both limits 2048, ratio is 0.75 and width stays 2048.
        double ratio = (double) actualSecondary / (double) actualPrimary;
        int resized = maxPrimary;
        // For a 3000x4000 image with both limits 2048, ratio is 1.333 and 2048 * 1.333 exceeds
        // 2048, so width becomes 2048 / 1.333 = 1536.
        if (resized * ratio > maxSecondary) {
            resized = (int) (maxSecondary / ratio);
        }
        return resized;
    }
    
    @Override
    protected Response<DrawableWrap> parseNetworkResponse(NetworkResponse response) {
        // Serialize all decode on a global lock to reduce concurrent heap usage.
        synchronized (sDecodeLock) {
            Response<DrawableWrap> result;
        	try {
            	if(response.data==null || response.data.length==0){
            		VolleyLog.e("response data is null");
            		result = Response.error(new ParseError());
            	}else{
            		result  = doParse(response);
            	}
        	} catch (OutOfMemoryError e) {
        		// response.data is known to be non-empty here, because the empty case is handled
        		// before doParse can run out of memory.
        		VolleyLog.e("Caught OOM for %d byte image, url=%s",response.data.length, getUrl());
            	result = Response.error(new ParseError(e));
        	}
            return result;
        }
    }
    
    private Response<DrawableWrap> doParse(NetworkResponse response) {
    	byte[] data = response.data;
		Bitmap bitmap = null;
		Movie m = null;
		try {
			String fileExt = MimeTypeMap.getFileExtensionFromUrl(mUrl);
			// GIF handling depends only on the URL extension, not on the bytes, so a GIF served
			// from a URL without that extension is decoded as a still bitmap.
			if ("gif".equalsIgnoreCase(fileExt) && !mOnlyImage) {
				m = parse2Gif(data);
			}
			// This falls back to a bitmap when the GIF was skipped or Movie decoding returned
			// null.
			if(m==null){
				bitmap = parse2Bitmap(data);
			}
		} catch (Exception e2) {
			return Response.error(new VolleyError(e2));
		}
		Response<DrawableWrap> result;
		if (bitmap == null && m == null) {
			result = Response.error(new VolleyError());
		} else {
			DrawableWrap wrap = new DrawableWrap(bitmap, m);
			Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
			if (cacheEntry == null) {
				cacheEntry = genEmptyEntry(response);
			}
			// The entry is made to never expire, whatever the server headers said.
			cacheEntry.expireStrategy = Cache.Entry.EXPIRE_NEVER;//让缓存永不过期
			result = Response.success(wrap, cacheEntry);
		}
		return result;
    }
    
    private Cache.Entry genEmptyEntry(NetworkResponse response){
		Cache.Entry cacheEntry = new Cache.Entry();
		cacheEntry.data = response.data;
		cacheEntry.etag = "";
		cacheEntry.softTtl = 0;
		// With no cache headers the entry gets zero TTLs, so only the never-expire strategy set by
		// the caller keeps it usable.
		cacheEntry.ttl = cacheEntry.softTtl;
		cacheEntry.serverDate = 0;
		cacheEntry.responseHeaders = response.headers;
		return cacheEntry;
    }
    
    //解析成gif
    private Movie parse2Gif(byte[] data){
    	return Movie.decodeByteArray(data, 0, data.length);
    }
    
    //解析成bitmap
    private Bitmap parse2Bitmap(byte[] data){
    	// Try to decode bitmap to find the bounds.
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        // Only bounds are read here, so no pixel memory is allocated; outWidth and outHeight are
        // -1 if the bytes cannot be decoded.
        BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        // Then compute the dimensions we would ideally like to decode to.
        int actualWidth = decodeOptions.outWidth;
        int actualHeight = decodeOptions.outHeight;
        boolean needResize = false;
        //大于一定尺寸缩小，防止OOM
        if(actualHeight>=MAX_WIDTH || actualWidth>=MAX_HEIGHT){
        	needResize = true;
        }
        // If we have to resize this image, first get the natural bounds.
        int desiredWidth = actualWidth;
        int desiredHeight = actualHeight;
        if (needResize) {
        	desiredWidth = getResizedDimension(MAX_WIDTH, MAX_HEIGHT,
                    actualWidth, actualHeight);
            desiredHeight = getResizedDimension(MAX_HEIGHT, MAX_WIDTH,
                    actualHeight, actualWidth);
        }
        if(needResize){
        	VolleyLog.d("desiredWidth = "+desiredWidth+" desiredHeight = "+desiredHeight+" actualWidth = "+actualWidth+" actualHeight = "+actualHeight);
        }
        
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inSampleSize = findBestSampleSize(actualWidth, actualHeight,
                desiredWidth, desiredHeight);
        // Pixels are decoded as RGB_565, which uses two bytes per pixel and drops alpha;
        // mDecodeConfig is not applied here.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap tempBitmap =
                BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        Bitmap bitmap;
        // If necessary, scale down to the maximal acceptable size.
        if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth ||
                tempBitmap.getHeight() > desiredHeight)) {
        	bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
            // The full-size bitmap is recycled as soon as the scaled copy exists, so only one
            // large bitmap stays alive.
            tempBitmap.recycle();
        } else {
            bitmap = tempBitmap;
        }
        return bitmap;
    }
	
	@Override
	protected void deliverResponse(DrawableWrap response) {
		mListener.onResponse(response);
	}
	
	@Override
	public void onProgress(long total, long soFar) {
		if(mProgressListener!=null){
			// A total of 0 divides to NaN or infinity in float, and the int cast then yields 0 or
			// Integer.MAX_VALUE rather than throwing.
			int progress = (int) ((soFar / (float)total)*100);
			mProgressListener.onProgress(progress);	
		}
	}
	
	static int findBestSampleSize(
            int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        double wr = (double) actualWidth / desiredWidth;
        double hr = (double) actualHeight / desiredHeight;
        //如果原始宽度大于预期宽度,原始长度大于预期长度，则取宽度较小的
        double ratio = Math.min(wr, hr);
        float n = 1.0f;
        // Picks the largest power of two not above the smaller ratio; actual 4000x3000 and desired
        // 1000x1000 give ratios 4 and 3, so n = 2.
        while ((n * 2) <= ratio) {
            n *= 2;
        }

        return (int) n;
    }
	
	public interface LoadImageProgressListener{
		public void onProgress(int progress);
	}
}
