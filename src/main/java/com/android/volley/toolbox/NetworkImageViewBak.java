package com.android.volley.toolbox;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

/**
 * Handles fetching an image from a URL as well as the life-cycle of the
 * associated request.
 */
public class NetworkImageViewBak extends ImageView {

    /** The URL of the network image to load */
    private String mUrl;

    /**
     * Resource ID of the image to be used as a placeholder until the network image is loaded.
     */
    private int mDefaultImageId;

    /**
     * Resource ID of the image to be used if the network response fails.
     */
    private int mErrorImageId;

    /** Local copy of the ImageLoaderBak. */
    private ImageLoaderBak mImageLoader;

    /** Current ImageContainerBak. (either in-flight or finished) */
    private ImageLoaderBak.ImageContainerBak mImageContainer;
    
    private OnImageLoadFinishedListener mListener;
    
    private boolean mOnlyImage;
    
    private View mErrorView; 
    
    protected View mProgressBar;
    
    /**
     * The Handler is created on the constructing thread, normally the UI thread, so progress
     * reaches onLoadImageProgress there; the progress value travels as msg.what.
     */
    private Handler mProgressHandler = new Handler(){
    	
    	@Override
    	public void handleMessage(Message msg) {
    		onLoadImageProgress(msg.what);
    	}
    	
    };
    
    public NetworkImageViewBak(Context context) {
        this(context, null);
    }

    /**
     * Constructs a new NetworkImageViewBak.
     */
    public NetworkImageViewBak(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageViewBak(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setOnImageLoadFinishedListener(OnImageLoadFinishedListener l){
    	mListener = l;
    }

    /**
     * Sets URL of the image that should be loaded into this view. Note that calling this will
     * immediately either trigger the request or set the image content to a cached
     * ImageContainerBak.
     */
    public synchronized void setImageUrl(String url, ImageLoaderBak imageLoader,boolean onlyImage) {
        mUrl = url;
        mImageLoader = imageLoader;
        mOnlyImage = onlyImage;
        //切换模式后,重新加载
        loadImageIfNecessary(false,onlyImage);
    }
    
    public synchronized void setImageUrl(String url, ImageLoaderBak imageLoader) {
        mUrl = url;
        mImageLoader = imageLoader;
        // The URL has potentially changed. See if we need to load it.
        loadImageIfNecessary(false,false);
    }

    /**
     * Sets the default image resource ID to be used for this view until the attempt to load it
     * completes.
     */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * Sets the error image resource ID to be used for this view in the event that the image
     * requested fails to load.
     */
    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    /**
     * Loads the image for the view if it isn't already loaded.
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    private void loadImageIfNecessary(final boolean isInLayoutPass,boolean onlyImage) {
        int width = getWidth();
        int height = getHeight();

        // Despite its name, this is true only for a height of wrap-content together with a width
        // of match-parent.
        boolean isFullyWrapContent = getLayoutParams() != null
                && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                && getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT;
        // if the view's bounds aren't known yet, and this is not a wrap-content-height /
        // match-parent-width view, hold off on loading the image.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        // if the URL to be loaded in this view is empty, cancel any old requests and clear the
        // currently loaded image.
        if (TextUtils.isEmpty(mUrl)) {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            return;
        }

        // if there was an old request in this view, check if it needs to be canceled.
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            // The same URL returns early even when onlyImage has changed, so changing the mode
            // alone does not reload an image that is already bound.
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                // if the request is from the same URL, return.
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
                mImageContainer.cancelRequest();
                // The old image is cleared before the new load starts, so the previous URL's
                // picture never shows under the new one.
                setImageBitmap(null);
            }
            
        }
       
        if(mProgressBar!=null){
        	mProgressBar.setVisibility(View.VISIBLE);
        	beginLoadImage();
        }
        
        if(mErrorView!=null) mErrorView.setVisibility(View.GONE);

        // The pre-existing content of this view didn't match the current URL. Load the new image
        // from the network.
        ImageLoaderBak.ImageContainerBak newContainer = mImageLoader.get(mUrl,
                new ImageLoaderBak.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	VolleyLog.e("load image error  error view is null ="+(mErrorView==null)+mUrl);
                    	if(mProgressBar!=null){
                        	mProgressBar.setVisibility(View.GONE);
                        }
                    	if(mErrorView!=null) mErrorView.setVisibility(View.VISIBLE);
                        if (mErrorImageId != 0) {
                           setImageResource(mErrorImageId);
                        }
                    }

                    @Override
                    public void onResponse(final ImageLoaderBak.ImageContainerBak response, boolean isImmediate) {
                        // If this was an immediate response that was delivered inside of a layout
                        // pass do not set the image immediately as it will trigger a requestLayout
                        // inside of a layout. Instead, defer setting the image by posting back to
                        // the main thread.
                    	if(response.getDrawableWrap()!=null && response.getDrawableWrap().getBitmap()!=null && mListener!=null){
                    		mListener.onImageLoadFinished(response.getDrawableWrap().getBitmap());
                    	}
                        if (isImmediate && isInLayoutPass) {
                            // Re-entering onResponse with isImmediate false runs the normal path
                            // outside layout, avoiding requestLayout during a layout pass.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    onResponse(response, false);
                                }
                            });
                            return;
                        }

                        handleImageResponse(response.getDrawableWrap());
                    }

					@Override
					public void onProgress(int progress) {
						mProgressHandler.sendEmptyMessage(progress);
					}
                },getImageMaxWidth(),getHeight(),onlyImage);

        // update the ImageContainerBak to be the new bitmap container.
        mImageContainer = newContainer;
    }
    
    /**
     * The container is cleared first so loadImageIfNecessary does not return early on a URL match,
     * which forces a fresh request for the same URL.
     */
    private synchronized void reloadImage(String url,ImageLoaderBak loader){
    	if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
    	// This uses the two-argument setImageUrl, so a reload always passes onlyImage as false to
    	// the loader.
    	this.setImageUrl(url, loader);
    }
    
    protected void beginLoadImage(){
    	
    }
    
    protected void handleImageResponse(DrawableWrap wrap){
        if (wrap!=null && wrap.getBitmap()!=null) {
        	// The progress bar is hidden only on success; with no bitmap it stays as it was and
        	// only the default image is applied.
        	setProgressBarVisibility(View.GONE);
        	VolleyLog.d("on image response "+mUrl);
            setImageBitmap(wrap.getBitmap());
            invalidate();
        } else if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        }
    }
    
    public void setProgressBar(View bar){
    	mProgressBar = bar;
    }
    
    protected void setProgressBarVisibility(int v){
    	if(mProgressBar!=null){
    		mProgressBar.setVisibility(v);
    	}
    }
    
    public void setErrorView(View errorView){
        mErrorView = errorView;
        // The listener captures mUrl and mImageLoader as they are at this call, so this should be
        // called after setImageUrl or the reload uses stale or null values.
        errorView.setOnClickListener(new OnReloadClickListener(mUrl,mImageLoader,this));
    }
    
    private static class OnReloadClickListener implements View.OnClickListener{
    	private NetworkImageViewBak imageView;
    	private String url;
        private ImageLoaderBak loader;
        
		public OnReloadClickListener(String url, ImageLoaderBak loader,NetworkImageViewBak imageView){
			this.url = url;
			this.loader = loader;
			this.imageView = imageView;
		}

		@Override
		public void onClick(View v) {
			VolleyLog.d("reload image ....");
			imageView.reloadImage(url, loader);
		}
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Show the image loaded the first time the view lays out
        loadImageIfNecessary(true,mOnlyImage);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mImageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            mImageContainer.cancelRequest();
            // The container is nulled after cancelling so a later attach and layout request the
            // image again instead of matching the old URL.
            setImageBitmap(null);
            // also clear out the container so we can reload the image if necessary.
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Invalidating on each state change makes the view redraw when its pressed or focused
        // state changes.
        invalidate();
    }

    protected int getImageMaxWidth(){
    	return getWidth();
    }
    
    protected void onLoadImageProgress(int progress){
    	
    }
}
