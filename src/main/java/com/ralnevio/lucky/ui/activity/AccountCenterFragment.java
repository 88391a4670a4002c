/*
 * Drives the account tab: it builds the view from the locally stored user, then refreshes balance,
 * points, coupon count, phone and avatar from the server through a UserApi. The profile callback
 * writes the results back to Preferences, which acts as shared state: onResume, refresh and that
 * callback all re-read it and redraw, showing zeros and the login entry when no user is stored.
 * Clicks open other activities, and logged-out users are sent to login except for the about and
 * help entries. An OK result from the profile screen triggers a re-login; its callback stores the
 * user, registers push, redraws and checks pending tasks to toggle the task notification label.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Lucky;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.AddressResultData;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.TaskData;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.ui.fragment.AvailableBonusFragment;
import com.ralnevio.lucky.ui.fragment.StatedFragment;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.ralnevio.lucky.utils.ImageUtils;
import com.ralnevio.lucky.utils.RLog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tendcloud.tenddata.TCAgent;

public class AccountCenterFragment extends StatedFragment implements View.OnClickListener ,DialogInterface.OnCancelListener{
    /**
     * One api instance handles the profile, address, login and task calls; cancelLogin and stop
     * act on it too.
     */
    private UserApi mApi = new UserApi();
    private TextView coins;
    private TextView redpackCount;
    private TextView points;
    private TextView nick;
    private ImageView avatar;
    private ImageLoader mLoader= ImageLoaderCreateor.getUniversalIimageLoader();
    /**
     * The stored user as last read from Preferences; null means logged out, which sends most
     * clicks to the login screen.
     */
    private UserData mUser;
    private TextView phoneText;
    private TextView  mBindPhoneNumber;
    private ProgressDialog mProgressDialog;
    private View mTaskMore;
    private View mNotifyLabel;
    /**
     * Set when the achievement entry is opened so that refresh stops showing the task label. It is
     * cleared after an OK result comes back from the profile screen.
     */
    private boolean onTaskItemClick;
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_center, null);
        // Read before initView, which branches on it.
        mUser = Preferences.getUserInfo();
        initView(root);
        // Fetched on every view creation; AddressResult caches one row of the reply.
        mApi.getAddress(new AddressResult());

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(AccountCenterFragment.this.getString(R.string.loading));
        mProgressDialog.setOnCancelListener(this);
        // The cast assumes the host activity is Home. When Home reports a pending notification,
        // the label replaces the arrow.
        if(((Home)getActivity()).isNeedShowNotify()){
            mNotifyLabel.setVisibility(View.VISIBLE);
            mTaskMore.setVisibility(View.GONE);
        }else{
            mTaskMore.setVisibility(View.VISIBLE);
        }
        // Page timing starts here and is ended and restarted in onHiddenChanged as the fragment is
        // hidden and shown.
        TCAgent.onPageStart(this.getActivity(),"my");
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden){
            TCAgent.onPageEnd(this.getActivity(),"my");
        }else{
            TCAgent.onPageStart(this.getActivity(),"my");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the api so that no callback touches the views after the fragment is gone.
        mApi.stop();
    }

    /**
     * Switches between the logged-in account block and the login entry.
     */
    private void showAccountView(View v , boolean isShow){
        if(isShow){
            v.findViewById(R.id.center_show_enter).setVisibility(View.GONE);
            v.findViewById(R.id.center_show_account).setVisibility(View.VISIBLE);
        }else{
            v.findViewById(R.id.center_show_enter).setVisibility(View.VISIBLE);
            v.findViewById(R.id.center_show_account).setVisibility(View.GONE);
        }
    }

    private void initView(View v){
        mBindPhoneNumber = (TextView) v.findViewById(R.id.me_bind_phone);
        avatar = (ImageView) v.findViewById(R.id.center_avatar);
        v.findViewById(R.id.center_avatar_default).setOnClickListener(this);
        v.findViewById(R.id.me_history_layout).setOnClickListener(this);
        v.findViewById(R.id.center_bingo_button).setOnClickListener(this);
        v.findViewById(R.id.center_achievement_button).setOnClickListener(this);
        v.findViewById(R.id.center_logistics_button).setOnClickListener(this);
        v.findViewById(R.id.center_price_button).setOnClickListener(this);
        v.findViewById(R.id.center_treasure_button).setOnClickListener(this);
        v.findViewById(R.id.center_login_text).setOnClickListener(this);
        v.findViewById(R.id.center_about).setOnClickListener(this);
        v.findViewById(R.id.center_wenti).setOnClickListener(this);
        v.findViewById(R.id.btn_pay_topup).setOnClickListener(this);
        v.findViewById(R.id.center_my_shared).setOnClickListener(this);
        v.findViewById(R.id.me_bind_layout).setOnClickListener(this);
        v.findViewById(R.id.coins_layout).setOnClickListener(this);
        v.findViewById(R.id.bonus_layout).setOnClickListener(this);
        v.findViewById(R.id.scope_layout).setOnClickListener(this);
        mTaskMore = v.findViewById(R.id.center_achievement_arrow);
        mNotifyLabel = v.findViewById(R.id.me_notify_label);
        coins = (TextView) v.findViewById(R.id.center_coins_value);
        redpackCount = (TextView) v.findViewById(R.id.center_bonus_value);
        points = (TextView) v.findViewById(R.id.center_scope_value);
        phoneText = (TextView) v.findViewById(R.id.phone_text);
        phoneText.setOnClickListener(this);
        nick = (TextView) v.findViewById(R.id.center_name);
        avatar = (ImageView) v.findViewById(R.id.center_avatar);
        avatar.setOnClickListener(this);
        // Shows the cached points and redpacks at once, then asks the server for fresh values,
        // which ProfileResult writes back and redraws.
        if(mUser != null){
            showAccountView(v,true);
            mUser.points = Preferences.getPoints();
            mUser.redpacks = Preferences.getRedpacks();
            initUserInfo(mUser);
            mApi.profile(new ProfileResult());
        }else{
            showAccountView(v,false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        RLog.d("setUserVisibleHint "+isVisibleToUser);
        if(isVisibleToUser){
            RLog.d("home  isVisibleToUser.....");
        }
    }

    /**
     * Re-reads the stored user and asks for a fresh profile only when someone is logged in; it
     * does nothing when logged out.
     */
    public void refreshBalance(){
        mUser = Preferences.getUserInfo();
        if(mUser != null){
            mApi.profile(new ProfileResult());
        }
    }

    private void checkTask(){
        mApi.checkTask(new CheckTaskResult());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on each resume so that a login or logout made in another screen shows up here.
        mUser = Preferences.getUserInfo();
        if(mUser != null){
            mUser.integral = Preferences.getPoints();
            mUser.redpacks = Preferences.getRedpacks();
            mApi.profile(new ProfileResult());
        }else{
            // Logged out: the counters are zeroed. The null checks cover calls made before
            // initView has bound the views.
            if(points != null){
                points.setText("0");
            }
            if(coins != null){
                coins.setText("0");
            }
            if(redpackCount != null){
                redpackCount.setText("0");
            }
            if(mBindPhoneNumber != null){
                mBindPhoneNumber.setText("");
            }
        }
        // Draws the stored values now; the profile response redraws later with the server's
        // values.
        if(mUser != null){
            initUserInfo(mUser);
            if(getView() != null){
                showAccountView(getView(),true);
            }
        }else{
            if(getView() != null){
                showAccountView(getView(),false);
            }
        }
    }

    /**
     * Fills name, phone, counters and avatar from one user object; a null user changes nothing,
     * and each view is null-checked.
     */
    private void initUserInfo(UserData user){
        if(user != null){
            String nickName="";
            // Falls back to the username when the nickname is empty or null.
            if(TextUtils.isEmpty(user.nickname)){
                nickName = user.username;
            }else{
                nickName = user.nickname;
            }
            if(phoneText != null){
                // No phone: shows the unbound label underlined to invite a tap.
                if(TextUtils.isEmpty(user.phone)){
                    phoneText.setText("未绑定");
                    phoneText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    phoneText.getPaint().setAntiAlias(true);
                }else{
                    phoneText.getPaint().setFlags(Paint.LINEAR_TEXT_FLAG);
                    if(user.phone != null && user.phone.length() > 10){
                        // Keeps the first three characters and everything from index 7 on, e.g.
                        // "13812345678" becomes "138****5678". A phone of 10 or fewer characters
                        // leaves the previous text in place.
                        String phone = user.phone.substring(0, user.phone.length()-user.phone.substring(3).length())+"****"+user.phone.substring(7);
                        phoneText.setText(phone);
                    }
                }
            }
            if(nick != null){
                nick.setText(nickName);
            }
            if(points != null){
                points.setText(user.integral+"");
            }
            if(coins != null){
                coins.setText(user.balance+"");
            }
            if(redpackCount != null){
                redpackCount.setText(user.redpacks+"");
            }
            if(mBindPhoneNumber != null){
                // Same masking as phoneText; an empty phone clears the field.
                if(TextUtils.isEmpty(user.phone)){
                    mBindPhoneNumber.setText("");
                }else{
                    if(user.phone != null && user.phone.length() > 10){
                        String phone = user.phone.substring(0, user.phone.length()-user.phone.substring(3).length())+"****"+user.phone.substring(7);
                        mBindPhoneNumber.setText(phone);
                    }
                }
            }

            displayAvatar(user);
        }
    }

    /**
     * Called from outside to redraw. It calls onResume directly to reuse its reload and redraw,
     * then decides between the task label and the arrow.
     */
    public void refresh(){
        if(getActivity() != null){
            onResume();
            // The label shows only if Home asks for it and the achievement entry has not been
            // opened since the last OK return from the profile screen.
            if(((Home)getActivity()).isNeedShowNotify() && !onTaskItemClick){
                mNotifyLabel.setVisibility(View.VISIBLE);
                mTaskMore.setVisibility(View.GONE);
            }else{
                mNotifyLabel.setVisibility(View.GONE);
                mTaskMore.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Order of preference: a locally saved avatar file decoded as a thumbnail, then the remote
     * headImgUrl loaded by Picasso with a placeholder, then the default drawable.
     */
    private void displayAvatar(UserData user){
        if(avatar != null){
            String localAvatar = Preferences.getLocalAvatar();
            if(!TextUtils.isEmpty(localAvatar)){
                Bitmap bitmap = ImageUtils.decodeThumbnailBitmap(localAvatar);
                if(avatar != null && bitmap != null){
                    avatar.setImageBitmap(bitmap);
                    // Returns so that the remote image does not overwrite the local one.
                    return;
                }
            }
            if(user != null){
                if(!TextUtils.isEmpty(user.headImgUrl)){
                    Picasso.with(getActivity()).load(user.headImgUrl).placeholder(R.drawable.ic_bingo_detail_default_avatar).into(avatar);
                }else{
                    avatar.setImageResource(R.drawable.ic_bingo_detail_default_avatar);
                }
            }else{
                avatar.setImageResource(R.drawable.ic_bingo_detail_default_avatar);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Logged out: every click except about and help opens login instead of its target. Only
        // the avatar and login-text clicks record the logon event.
        if(mUser == null &&v.getId()!=R.id.center_about &&v.getId()!=R.id.center_wenti){
            Intent i = new Intent(this.getActivity(), LoginActivity.class);
            startActivity(i);
            if(v.getId() == R.id.center_avatar_default|| v.getId() == R.id.center_login_text){//我的页面登录
                TCAgent.onEvent(getActivity(), "my_logon");
            }
            return;
        }
        switch (v.getId()){
            case R.id.center_avatar_default:
            case R.id.center_login_text:
                Intent login = new Intent(this.getActivity(), LoginActivity.class);
                // Starts login in a fresh task, clearing the current back stack.
                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(login);
                TCAgent.onEvent(getActivity(), "my_logon");
                break;
            case R.id.center_avatar:
                Intent profile = new Intent(this.getActivity(), ProfileActivity.class);
                // Request code 100, but onActivityResult reacts to any OK result whatever its
                // code.
                startActivityForResult(profile,100);
                TCAgent.onEvent(getActivity(),"my_headpic");
                break;
            case R.id.center_achievement_button:
                Intent achievement = new Intent(this.getActivity(), DisplayWebActivity.class);
                achievement.putExtra("url","http://app.example/user/achievement");
                achievement.putExtra("title", "我的成就");
                achievement.putExtra("type","chengjiu");
                // Hides the task label at once, and onTaskItemClick keeps refresh from bringing it
                // back.
                mNotifyLabel.setVisibility(View.GONE);
                mTaskMore.setVisibility(View.VISIBLE);
                startActivity(achievement);
                onTaskItemClick = true;
                TCAgent.onEvent(getActivity(),"my_chengjiu");
                break;
            case R.id.center_bingo_button:
                Intent bingo = new Intent(this.getActivity(), PrizeDeliveryActivity.class);
                startActivity(bingo);
                TCAgent.onEvent(getActivity(),"my_huojianglist");
                break;
            case R.id.me_history_layout:
                Intent i = new Intent(this.getActivity(), PayHistoryListActivity.class);
                startActivity(i);
                break;
            case R.id.btn_pay_topup:
                Intent payTopup = new Intent(this.getActivity(), PayTopUpActivity.class);
                startActivity(payTopup);
                TCAgent.onEvent(this.getActivity(),"my_congzi");
                break;
            case R.id.center_logistics_button:
                Intent logistics = new Intent(this.getActivity(), LogisticsActivity.class);
                startActivity(logistics);
                TCAgent.onEvent(getActivity(), "my_address");
                break;
            case R.id.center_price_button:
                Intent delivery = new Intent(this.getActivity(), PrizeDeliveryActivity.class);
                startActivity(delivery);
                TCAgent.onEvent(getActivity(), "my_huojianglist");
                break;
            case R.id.center_treasure_button:
                Intent treasure = new Intent(this.getActivity(), TreasureRecordActivity.class);
                startActivity(treasure);
                TCAgent.onEvent(getActivity(), "my_duobaolist");
                break;
            case R.id.center_my_shared:
                Intent shareOrder = new Intent(this.getActivity(), MyShareOrderActivity.class);
                startActivity(shareOrder);
                TCAgent.onEvent(getActivity(), "my_saidanlist");
                break;

            case R.id.center_about:
                Intent about = new Intent(this.getActivity(), AboutActivity.class);
                startActivity(about);
                break;
            case R.id.center_wenti:
                Intent help = new Intent(this.getActivity(),QAActivity.class);
                startActivity(help);
                break;
            case R.id.center_exit_button:
                Preferences.clearUserInfo();
                Intent i2 = new Intent(this.getActivity(), Home.class);
                i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i2);
                break;
            case R.id.phone_text:
            case R.id.me_bind_layout:
                //点击电话绑定
                if(mUser != null && !TextUtils.isEmpty(mUser.phone)){
                    return;
                }
                String title = "绑定手机";
                // mUser is non-null here because the logged-out path returned earlier. A
                // non-anonymous account without a phone goes to phone binding; an anonymous one
                // goes to phone registration with the given title.
                if (!mUser.isAnonymous && TextUtils.isEmpty(mUser.phone)){
                    startActivity(new Intent(getActivity(),BindPhoneActivity.class));
                    TCAgent.onEvent(getActivity(),"my_bindphone");
                }else {
                    startActivity(new Intent(getActivity(),RegisterByPhoneActivity.class).putExtra(RegisterByPhoneActivity.EXTRA_TITLE, title));
                    TCAgent.onEvent(getActivity(),"my_nobindphone");
                }
                break;
            case R.id.coins_layout:
                TCAgent.onEvent(getActivity(), "my_money");
                startActivity(new Intent(this.getActivity(), PayHistoryListActivity.class));
                break;
            case R.id.bonus_layout:
                Intent bouns = new Intent(this.getActivity(),SelectBonusActivity.class);
                bouns.putExtra(AvailableBonusFragment.MODE,AvailableBonusFragment.DISPLAY_MODE_VIEW);
                startActivity(bouns);
                TCAgent.onEvent(getActivity(), "my_diyongquan");
                break;
            case R.id.scope_layout:
                Intent score = new Intent(this.getActivity(), DisplayWebActivity.class);
                score.putExtra("url","http://app.example/user/integral");
                score.putExtra("title", "我的积分");
                score.putExtra("type","jifen");
                startActivity(score);
                TCAgent.onEvent(getActivity(), "my_jifen");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result starts a re-login with empty credentials behind the progress dialog;
        // cancelling the dialog calls cancelLogin through onCancel.
        if(resultCode == Activity.RESULT_OK){
            mNotifyLabel.setVisibility(View.GONE);
            mProgressDialog.show();
            mApi.login("","",new LoginResult());
            // Lets refresh show the task label again.
            onTaskItemClick = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mApi.cancelLogin();
    }

    /**
     * Handles profile replies from initView, onResume and refreshBalance.
     */
    private class ProfileResult implements BaseApi.ResponseListener<UserData>{

        @Override
        public void onResponse(Result<UserData> resp) {
            // Persists each field first, then redraws, then reloads mUser from the stored values
            // so that later clicks see them.
            if(resp != null && resp.data != null){
                Preferences.saveUserBalance(resp.data.balance);
                Preferences.saveNick(resp.data.nickname);
                Preferences.saveAvatar(resp.data.headImgUrl);
                Preferences.saveUserId(resp.data.id);
                Preferences.saveUserPhone(resp.data.phone);
                Preferences.savePoints(resp.data.integral);
                Preferences.saveRedpackCount(resp.data.redpacks);
                initUserInfo(resp.data);
                mUser = Preferences.getUserInfo();
            }
        }

        /**
         * Errors leave the cached values on screen.
         */
        @Override
        public void onErrorResponse(VolleyError error) {

        }
    }

    private class AddressResult implements BaseApi.ResponseListener<AddressResultData>{
        @Override
        public void onResponse(Result<AddressResultData> resp) {
            if(resp != null && resp.data != null && resp.data.rows != null){
                if(resp.data.rows.size() > 0){
                    // Keeps only the last row of the address list; an empty or missing list stores
                    // nothing.
                    Preferences.saveLogisticsData(resp.data.rows.get(resp.data.rows.size()-1));
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }
    }


    /**
     * Registers the device for push, bound to the username when there is one and without an
     * account name otherwise; the outcome is only logged.
     */
    private void initPush(String userName) {
        XGIOperateCallback callback = new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                RLog.d("############### register push success device token  " + data + " ############### ");
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                RLog.d(" ############### register push failed error code " + errCode + " msg " + msg+" token "+data+" ############### ");
            }
        };
        if (TextUtils.isEmpty(userName)) {
            XGPushManager.registerPush(Lucky.S_CTX, callback);
        } else {
            XGPushManager.registerPush(Lucky.S_CTX, userName, callback);
        }
    }

    /**
     * Handles the re-login started from onActivityResult.
     */
    private class LoginResult implements BaseApi.ResponseListener<UserData>{

        @Override
        public void onResponse(Result<UserData> resp) {
            if(mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            // A missing reply, missing data or a status other than 1 only redraws from what is
            // already stored.
            if(resp == null || resp.data == null || resp.data.status != 1){
                onResume();
                return;
            }
            String cookie = resp.header.get("set-cookie");
            if(!TextUtils.isEmpty(cookie)){
                // Keeps only the cookie pair before the first attribute, e.g. "sid=abc; Path=/"
                // stores "sid=abc".
                Preferences.setCookie(cookie.split(";")[0]);
            }
            // Saved before onResume so that the redraw reads the new user.
            Preferences.saveUserInfo(resp.data);
            initPush(resp.data.username);
            onResume();
            // Reaches into the host activity's layout to show its register action.
            getActivity().findViewById(R.id.action_bar_register).setVisibility(View.VISIBLE);
            // The task check then decides which of the label and the arrow is visible.
            checkTask();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // When the dialog is already gone, the screen is redrawn from the stored values
            // instead.
            if(mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }else{
                onResume();
            }
        }
    }

    private class CheckTaskResult implements BaseApi.ResponseListener<TaskData>{

        @Override
        public void onResponse(Result<TaskData> resp) {
            // No pending tasks (zero or less, or no data) shows the arrow; any positive count
            // shows the label.
            if(resp == null || resp.data == null || resp.data.taskNum <= 0){
                mNotifyLabel.setVisibility(View.GONE);
                mTaskMore.setVisibility(View.VISIBLE);
            }else{
                mNotifyLabel.setVisibility(View.VISIBLE);
                mTaskMore.setVisibility(View.GONE);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // On error, falls back to the arrow.
            mNotifyLabel.setVisibility(View.GONE);
            mTaskMore.setVisibility(View.VISIBLE);
        }
    }

}
