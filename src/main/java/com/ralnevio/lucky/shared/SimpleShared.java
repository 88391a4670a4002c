/*
 * Shares one ShareInfo to QQ, QZone, Sina Weibo, WeChat friends or WeChat Moments through the
 * Umeng social SDK. The constructor registers the QQ, QZone and WeChat handlers with the SDK, sets
 * the Sina SSO handler and turns off the SDK's toasts, so it must run before any share call. Each
 * share method then turns the same description, title, thumbnail and target URL into that
 * platform's content type. It stores that content on the one shared controller and starts a direct
 * share with the caller's listener.
 */
package com.ralnevio.lucky.shared;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ralnevio.lucky.Lucky;
import com.ralnevio.lucky.api.data.BannerData;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.LinkedList;

public class SimpleShared {

    private SparseArray<LinkedList<ShareInfo>> mInfos = new SparseArray<>();

    private Activity mActivity;

    /**
     * One controller serves every share method and keeps only the most recently set share media,
     * so each method sets its own content right before it shares.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    /**
     * Registration happens here, so a share call needs a constructed instance; the activity is
     * kept for handler setup and for each directShare.
     */
    public SimpleShared(Activity activity) {
        mActivity = activity;
        addQQQZonePlatform();
        addWXPlatform();
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        mController.getConfig().closeToast();
    }

    /**
     * 分享到qq
     *
     * @param info 分享内容
     */
    public void shared2QQ(ShareInfo info, SocializeListeners.SnsPostListener listener) {
        // The thumbnail becomes the share image.
        UMImage urlImage = new UMImage(Lucky.S_CTX, info.shareThumbnail);
        QQShareContent qqShareContent = new QQShareContent();
        qqShareContent.setShareContent(info.shareDescription);
        qqShareContent.setTitle(info.shareTitle);
        qqShareContent.setShareMedia(urlImage);
        qqShareContent.setTargetUrl(info.shareUrl);
        mController.setShareMedia(qqShareContent);
        // directShare sends whatever media the controller holds now, so setShareMedia must come
        // first or the previous platform's content would be sent.
        mController.directShare(mActivity, SHARE_MEDIA.QQ, listener);
    }

    /**
     * 分享到qzone
     */
    public void shared2QQZone(ShareInfo info, SocializeListeners.SnsPostListener listener) {
        UMImage urlImage = new UMImage(Lucky.S_CTX, info.shareThumbnail);
        QZoneShareContent qzone = new QZoneShareContent();
        qzone.setShareContent(info.shareDescription);
        ////设置点击消息的跳转URL
        qzone.setTargetUrl(info.shareUrl);
        ////设置分享内容的标题
        qzone.setTitle(info.shareTitle);
        //设置分享图片
        qzone.setShareMedia(urlImage);
        // Content is set first, as in the QQ path, so QZone never receives stale media.
        mController.setShareMedia(qzone);
        mController.directShare(mActivity, SHARE_MEDIA.QZONE, listener);
    }

    public void shared2WB(ShareInfo info, SocializeListeners.SnsPostListener listener) {
        UMImage image = new UMImage(Lucky.S_CTX, info.shareThumbnail);
        SinaShareContent sinaShareContent = new SinaShareContent();
        sinaShareContent.setShareContent(info.shareDescription);
        ////设置点击消息的跳转URL
        sinaShareContent.setTargetUrl(info.shareUrl);
        ////设置分享内容的标题
        sinaShareContent.setTitle(info.shareTitle);
        //设置分享图片
        sinaShareContent.setShareMedia(image);
        // Set before sharing so Weibo gets this Sina content and not content left by an earlier
        // call.
        mController.setShareMedia(sinaShareContent);
        mController.directShare(mActivity, SHARE_MEDIA.SINA, listener);
    }

    public void share2WXTimeLine(ShareInfo info, SocializeListeners.SnsPostListener listener) {
        // TextUtils.isEmpty treats null and zero-length text alike, so the Moments text falls back
        // to the general text. If shareDescriptionTimeline is "Moments text" it is used; if it is
        // null, shareDescription is used.
        String shareContent = TextUtils.isEmpty(info.shareDescriptionTimeline) ? info.shareDescription : info.shareDescriptionTimeline;
        // The title falls back the same way. shareTitleTimeline "A" with shareTitle "B" gives "A",
        // while a null shareTitleTimeline gives "B".
        String shareTitle = TextUtils.isEmpty(info.shareTitleTimeline) ? info.shareTitle : info.shareTitleTimeline;
        UMImage urlImage = new UMImage(Lucky.S_CTX, info.shareThumbnail);
        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareContent(shareContent);
        circleMedia.setTitle(shareTitle);
        circleMedia.setShareMedia(urlImage);
        circleMedia.setTargetUrl(info.shareUrl);
        mController.setShareMedia(circleMedia);
        // WEIXIN_CIRCLE is served by the handler marked with setToCircle in addWXPlatform.
        mController.directShare(mActivity, SHARE_MEDIA.WEIXIN_CIRCLE, listener);
    }

    public void share2WXFriend(ShareInfo info, SocializeListeners.SnsPostListener listener) {
        UMImage urlImage = new UMImage(Lucky.S_CTX, info.shareThumbnail);
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setShareContent(info.shareDescription);
        weixinContent.setTitle(info.shareTitle);
        weixinContent.setTargetUrl(info.shareUrl);
        weixinContent.setShareMedia(urlImage);
        mController.setShareMedia(weixinContent);
        mController.directShare(mActivity, SHARE_MEDIA.WEIXIN, listener);
    }

    /**
     * 添加QQ平台支持
     */
    private void addQQQZonePlatform() {
        //参数1为当前Activity， 参数2为开发者在QQ互联申请的APP ID， 参数3为开发者在QQ互联申请的APP kEY.
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mActivity, "YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
        // The handler only takes part in sharing once it has been added to the SDK.
        qqSsoHandler.addToSocialSDK();

        //参数1为当前Activity， 参数2为开发者在QQ互联申请的APP ID， 参数3为开发者在QQ互联申请的APP kEY.
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(mActivity,
                "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qZoneSsoHandler.addToSocialSDK();
    }

    /**
     * 添加微信平台分享
     */
    private void addWXPlatform() {
        //添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(mActivity, "YOUR_WX_APP_ID",
                "YOUR_WX_APP_SECRET");
        wxHandler.addToSocialSDK();

        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(mActivity, "YOUR_WX_APP_ID",
                "YOUR_WX_APP_SECRET");
        // This second handler is marked for Moments, so WEIXIN_CIRCLE shares go through it, while
        // the first handler serves plain WEIXIN shares.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
    }

    /**
     * Only the four general fields are copied and the timeline fields stay unset. share2WXTimeLine
     * therefore falls back to this description and title. A null data throws a
     * NullPointerException.
     */
    public static ShareInfo buildShareInfo(BannerData data) {
        ShareInfo shareInfo = new ShareInfo();
        shareInfo.shareDescription = data.shareDescription;
        shareInfo.shareThumbnail = data.shareThumbnail;
        shareInfo.shareTitle = data.shareTitle;
        shareInfo.shareUrl = data.shareUrl;
        return shareInfo;
    }
}
