/*
 * Bottom-anchored, full-width share sheet. Tapping a platform closes the dialog and starts a
 * SharedTask, which posts the share call back through uihandler to SimpleSharedHelper. Every share
 * reads the ShareInfo given to setShareInfo, so that setter must be called before a platform is
 * tapped. Outcomes reach the constructor's listener through DefaultSharedResult, or become a short
 * toast when no listener was given.
 */
package com.ralnevio.lucky.shared;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralnevio.lucky.R;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class SharedDialog extends Dialog implements View.OnClickListener {

    private View mWxFriend;
    private View mPyx;
    private View mQQ;
    private View mQzone;
    private View mCancel;
    private SimpleSharedHelper mShared;
    private Activity mActivity;
    /**
     * A Handler built this way binds to the Looper of the thread constructing the dialog, so the
     * posted share runs there; construct it on the UI thread.
     */
    private Handler uihandler = new Handler();
    private UMShareListener shareResultListener;
    private ShareInfo mInfo;
    private String mNewsId;
    private boolean mIsShortInQQShare = false;
    private boolean mIsShortForWeibo = false;

    public SharedDialog(Activity context, UMShareListener listener) {
        super(context, R.style.transparentDialog);
        setCanceledOnTouchOutside(true);
        getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        setContentView(R.layout.dialog_shared);
        getWindow().setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        // initWidgets runs after setContentView so the view ids resolve.
        initWidgets();
        mActivity = context;
        shareResultListener = listener;
        mShared = new SimpleSharedHelper();
    }

    /**
     * Without a listener, share success and failure are shown as toasts.
     */
    public SharedDialog(Activity context) {
        this(context, null);
    }


    private void initWidgets() {
        mWxFriend = findViewById(R.id.shared_wx_friend);
        mPyx = findViewById(R.id.shared_pyq);
        mQQ = findViewById(R.id.shared_qq);
        mQzone = findViewById(R.id.shared_qzone);
        mCancel = findViewById(R.id.shared_cancel);

        mWxFriend.setOnClickListener(this);
        mPyx.setOnClickListener(this);
        mQQ.setOnClickListener(this);
        mQzone.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        boolean cancel = false;
        // Cancel only closes; any other click starts a share keyed by the clicked view's id.
        if (v.getId() == R.id.shared_cancel) {
            cancel = true;
        } else {
            new SharedTask(v.getId()).start();
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setShareInfo(ShareInfo data) {
        mInfo = data;
    }

    /**
     * Wraps the caller's listener so each share has a callback; with null it falls back to toasts.
     */
    private class DefaultSharedResult implements UMShareListener {

        private UMShareListener listener;

        public DefaultSharedResult(UMShareListener listener) {
            this.listener = listener;
        }


        /**
         * Cancellation is dropped, even when a caller listener is set.
         */
        @Override
        public void onCancel(SHARE_MEDIA arg0) {
        }

        @Override
        public void onError(SHARE_MEDIA arg0, Throwable arg1) {
            if (listener == null) {
                Toast.makeText(mActivity, "分享失败", Toast.LENGTH_SHORT).show();
            } else {
                listener.onError(arg0, arg1);
            }
        }

        @Override
        public void onResult(SHARE_MEDIA arg0) {
            if (listener == null) {
                Toast.makeText(mActivity, "分享成功", Toast.LENGTH_SHORT).show();
            } else {
                listener.onResult(arg0);
            }
        }
    }



    /**
     * The worker thread only posts; the share itself runs on the handler's thread, after dismiss
     * has already been called.
     */
    private class SharedTask extends Thread {

        private int shareType;

        public SharedTask(int clickId) {
            this.shareType = clickId;
        }

        @Override
        public void run() {
            uihandler.post(new Runnable() {

                @Override
                public void run() {
                    if (shareType == R.id.shared_wx_friend) {
                        mShared.shared2Weixin(mInfo, mActivity, new DefaultSharedResult(shareResultListener));
                    } else if (shareType == R.id.shared_pyq) {
                        mShared.shared2WeixinCircle(mInfo, mActivity, new DefaultSharedResult(shareResultListener));
                    } else if (shareType == R.id.shared_qq) {
                        // When mIsShortInQQShare is set, a title longer than six chars is cut to
                        // its first six, e.g. "ABCDEFGH" becomes "ABCDEF"; this rewrites the
                        // shared ShareInfo, so later shares see the short title too.
                        if (mIsShortInQQShare && mInfo.shareTitle.length() > 6) {
                            mInfo.shareTitle = (String) mInfo.shareTitle.subSequence(0, 6);
                        }
                        mShared.shared2QQ(mInfo, mActivity, new DefaultSharedResult(shareResultListener));
                    } else if (shareType == R.id.shared_qzone) {
                        mShared.shared2QQZone(mInfo, mActivity, new DefaultSharedResult(shareResultListener));
                    }
                }
            });
        }
    }

}
