/*
 * Builds and fires Umeng ShareAction requests, one method per platform, each using the ShareInfo
 * thumbnail as image, its URL as target and its title and description as texts. The WeChat
 * timeline variant prefers the timeline title and description when they are non-empty. Sina Weibo
 * sharing first checks authorization and, when it is missing, runs OAuth and shares from its
 * callback, which needs the hosting Activity to forward onActivityResult here. buildShareInfo
 * copies a banner's share fields into a fresh ShareInfo.
 */
package com.ralnevio.lucky.shared;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralnevio.lucky.api.data.BannerData;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.Map;

public class SimpleSharedHelper {

	
    /**
     * 分享到微信好友
     */
    public void shared2Weixin(ShareInfo data, Activity activity, UMShareListener listener) {
        UMImage image = new UMImage(activity, data.shareThumbnail);
        new ShareAction(activity)
                .setPlatform(SHARE_MEDIA.WEIXIN)
                .setCallback(listener)
                .withText(data.shareDescription)
                .withMedia(image)
                .withTargetUrl(data.shareUrl)
                .withTitle(data.shareTitle)
                .share();
    }

    /**
     * 分享到微信朋友圈
     */
    public void shared2WeixinCircle(ShareInfo data, Activity activity, UMShareListener listener) {
    	String desc = "";
    	String title = "";
    	
    	// Each field falls back on its own: a null or "" timeline description uses
    	// shareDescription whatever the title choice turns out to be.
    	if (TextUtils.isEmpty(data.shareDescriptionTimeline)) {
    		desc = data.shareDescription;
    	} else {
    		desc = data.shareDescriptionTimeline;
    	}
    	
    	if (TextUtils.isEmpty(data.shareTitleTimeline)) {
    		title = data.shareTitle;
    	} else {
    		title = data.shareTitleTimeline;
    	}
    	
		UMImage image = new UMImage(activity, data.shareThumbnail);
        new ShareAction(activity)
                .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(listener)
                .withText(desc)
                .withMedia(image)
                .withTargetUrl(data.shareUrl)
                .withTitle(title)
                .share();

    }

    /**
     * 分享到QQ好友
     */
    public void shared2QQ(ShareInfo data, Activity activity, UMShareListener listener) {
        UMImage image = new UMImage(activity, data.shareThumbnail);
        new ShareAction(activity)
                .setPlatform(SHARE_MEDIA.QQ)
                .setCallback(listener)
                .withText(data.shareDescription)
                .withMedia(image)
                .withTargetUrl(data.shareUrl)
                .withTitle(data.shareTitle)
                .share();
    }

    /**
     * 分享到QQ空间
     */
    public void shared2QQZone(ShareInfo data, Activity activity, UMShareListener listener) {
        UMImage image = new UMImage(activity, data.shareThumbnail);
        new ShareAction(activity)
                .setPlatform(SHARE_MEDIA.QZONE)
                .setCallback(listener)
                .withText(data.shareDescription)
                .withMedia(image)
                .withTargetUrl(data.shareUrl)
                .withTitle(data.shareTitle)
                .share();
    }

    public void shared2WB(ShareInfo data, Activity activity, UMShareListener listener) {
    	UMShareAPI shareAPI = UMShareAPI.get(activity);
    	// When not yet authorized the share is deferred; OauthResultListener calls nativeSharedWB
    	// on success, and nothing is shared on error or cancel.
    	if(!shareAPI.isAuthorize(activity, SHARE_MEDIA.SINA)) {
    		shareAPI.doOauthVerify(activity, SHARE_MEDIA.SINA, new OauthResultListener(activity, data, listener));
    		return;
    	} 
    	nativeSharedWB(data, activity, listener);
    }

    private void nativeSharedWB(ShareInfo data, Activity activity, UMShareListener listener) {
        UMImage image = new UMImage(activity, data.shareThumbnail);
        new ShareAction(activity)
                .setPlatform(SHARE_MEDIA.SINA)
                .setCallback(listener)
                .withText(data.shareDescription)
                .withMedia(image)
                .withTargetUrl(data.shareUrl)
                .withTitle(data.shareTitle)
                .share();
    }
    
    /**
     * Hands activity results to the Umeng SDK so flows it started, such as the OAuth in shared2WB,
     * can finish; call it from the Activity's own onActivityResult.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    	UMShareAPI shareAPI = UMShareAPI.get(activity);
    	shareAPI.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Copies only title, description, thumbnail and URL; the timeline fields stay null, so a
     * WeChat timeline share falls back to the plain texts, and the icon stays empty.
     */
    public static ShareInfo buildShareInfo(BannerData data) {
    	ShareInfo info = new ShareInfo();
    	info.shareDescription = data.shareDescription;
    	info.shareThumbnail = data.shareThumbnail;
    	info.shareTitle = data.shareTitle;
    	info.shareUrl = data.shareUrl;
    	
    	return info;
    }
    
    /**
     * Carries the share arguments across the asynchronous OAuth round trip.
     */
    private class OauthResultListener implements UMAuthListener {

    	private Activity activity;
    	private ShareInfo info;
    	private UMShareListener listener;
    	
    	public OauthResultListener(Activity activity, ShareInfo info, UMShareListener listener) {
    		this.activity = activity;
    		this.info = info;
    		this.listener = listener;
    	}
		
		/**
		 * Authorization failure shows a toast and does not call the share listener.
		 */
		@Override
		public void onError(SHARE_MEDIA arg0, int arg1, Throwable arg2) {
			Toast.makeText(activity, "授权失败", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onComplete(SHARE_MEDIA arg0, int arg1, Map<String, String> arg2) {
			nativeSharedWB(info, activity, listener);
		}
		
		/**
		 * Cancelled authorization is silent: no share and no callback.
		 */
		@Override
		public void onCancel(SHARE_MEDIA arg0, int arg1) {}
	}
}
