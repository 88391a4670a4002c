/*
 * Runs the top-up screen. The user picks a preset amount or types one, picks a payment channel and
 * submits; the base class carries out the payment and reports back through onPayCompleteResult,
 * which swaps the form for a success, pending or failure panel. Two fields carry the user's choice
 * between these steps: value holds the amount last set by the intent, the preset group or the
 * custom text field, and mPaySelect holds the checked channel button id. The channel list passed
 * to onQueryPayChannel decides which channel buttons are shown and which one starts checked.
 */
package com.ralnevio.lucky.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.teltanor.android.stats.TeltaNor;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.PayChannel;
import com.ralnevio.lucky.api.data.PayResultData;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.ui.view.MyRadioGroup;
import com.ralnevio.lucky.utils.RLog;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;

public class PayTopUpActivity extends BasePayActivity implements View.OnClickListener, MyRadioGroup.OnCheckedChangeListener, TextWatcher {

    /**
     * 重新充值时回到充值界面
     */
    public static final int PAY_RETRY = -1000;

    private View mPaNormalLayout;
    private MyRadioGroup mGroup;
    private RadioGroup mPayChooseGroup;
    private EditText mCustomValue;
    private RadioButton mCurrentRadioButton;
    private TextView failedSummary, mPaySuccSummary;

    private View mSubmit;

    private TextView mPaySuccTitle;

    private View mPayResultRootView;
    private View mPayResultFailedView;
    private View mPayResultSuccView;

    private View mRetry;

    /**
     * Follow-up button on the result panel; displayPayResult sets its tag, and the tag decides
     * where onClick navigates.
     */
    private TextView mGetLucky;

    /**
     * Amount to charge, reported as RMB in the success event. choosePayValue, onCheckedChanged and
     * afterTextChanged write it; prepareSubmit and doSubmit read it.
     */
    private int value;

    /**
     * Checked channel button id that doSubmit dispatches on. It starts as the ali button until a
     * channel query or a user pick replaces it.
     */
    private int mPaySelect = R.id.pay_ali_pay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_top_up);
        initViews();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setTitle("充值");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and page end use the same key so the analytics can pair them into one visit.
        TCAgent.onPageStart(this, "congzi");
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "congzi");
    }

    /**
     * Listeners are bound before the first amount is chosen, because choosePayValue checks a
     * button and the resulting onCheckedChanged call already uses mCustomValue and mSubmit.
     */
    private void initViews() {
        mPayResultRootView = findViewById(R.id.pay_layout);
        mPayResultSuccView = findViewById(R.id.pay_succ_layout);
        mPayResultFailedView = findViewById(R.id.pay_failed_layout);
        mPaNormalLayout = findViewById(R.id.pay_normal_layout);
        mRetry = findViewById(R.id.buy_result_rebuy);
        mGetLucky = (TextView) findViewById(R.id.continue_bet);

        failedSummary = (TextView) findViewById(R.id.pay_result_failed_summary);

        mPaySuccSummary = (TextView) findViewById(R.id.pay_result_succ_summary);

        mGroup = (MyRadioGroup) findViewById(R.id.pay_value_radio_group);
        mPayChooseGroup = (RadioGroup) findViewById(R.id.pay_fs_radio_group);

        mCustomValue = (EditText) findViewById(R.id.pay_value_custom);
        mSubmit = findViewById(R.id.pay_top_up_submit);

        mPaySuccTitle = (TextView) findViewById(R.id.pay_result_success_title);

        mGroup.setOnCheckedChangeListener(this);
        mCustomValue.setOnClickListener(this);
        mCustomValue.addTextChangedListener(this);
        mPayChooseGroup.setOnCheckedChangeListener(new ChooseCheckedListener());
        mRetry.setOnClickListener(this);
        mGetLucky.setOnClickListener(this);

        mSubmit.setOnClickListener(this);

        // Starting reference for onClick on the custom field, which unchecks this button;
        // onCheckedChanged replaces it with whichever button gets checked.
        mCurrentRadioButton = (RadioButton) findViewById(R.id.pay_value_20);

        // An amount passed in the intent preselects its button; zero or a missing extra falls back
        // to 20.
        int jumpPayValue = getIntent().getIntExtra("value", 0);
        if (jumpPayValue > 0) {
            choosePayValue(jumpPayValue);
        } else {
            choosePayValue(20);
        }
    }

    /**
     * Maps a requested amount to its preset button and checks it. Only 20, 50, 100, 200 and 500
     * have buttons; any other amount, such as 30, keeps the defaults and selects 20. Checking the
     * group also fires onCheckedChanged, which sets value by the same mapping, and the final
     * assignment sets it directly as well.
     */
    private void choosePayValue(int jumpPayValue){
        int checkId = R.id.pay_value_20;
        int value = 20;
        switch (jumpPayValue){
            case 20:
                checkId = R.id.pay_value_20;
                value = 20;
                break;
            case 50:
                checkId = R.id.pay_value_50;
                value = 50;
                break;
            case 100:
                checkId = R.id.pay_value_100;
                value = 100;
                break;
            case 200:
                checkId = R.id.pay_value_200;
                value = 200;
                break;
            case 500:
                checkId = R.id.pay_value_500;
                value = 500;
                break;
        }
        mGroup.check(checkId);
        this.value = value;
    }

    /**
     * Picking a preset greys out the custom field, drops its focus and hides the keyboard, so only
     * one amount source looks active. Ids outside the five presets leave value unchanged.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        mCustomValue.setBackgroundResource(R.drawable.btn_pay_disable);
        mCustomValue.setTextColor(Color.parseColor("#EAEAEA"));
        mCustomValue.clearFocus();

        mCurrentRadioButton = (RadioButton) findViewById(checkedId);
        RLog.d("checked  " + checkedId);
        mSubmit.setEnabled(true);
        mCustomValue.setCursorVisible(false);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCustomValue.getWindowToken(), 0);
        switch (checkedId) {
            case R.id.pay_value_20:
                value = 20;
                break;
            case R.id.pay_value_50:
                value = 50;
                break;
            case R.id.pay_value_100:
                value = 100;
                break;
            case R.id.pay_value_200:
                value = 200;
                break;
            case R.id.pay_value_500:
                value = 500;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the custom field unchecks the preset and styles the field as active. value keeps
        // the preset amount until the text is edited and afterTextChanged parses it.
        if (v == mCustomValue) {
            mCurrentRadioButton.setChecked(false);
            mCustomValue.setBackgroundResource(R.drawable.bg_rect_red);
            mCustomValue.setTextColor(Color.parseColor("#2d2d2d"));
            mCustomValue.setCursorVisible(true);
        } else if (v == mSubmit) {
            prepareSubmit();
        }

        //重新充值
        if (v == mRetry) {
            // The type argument is not read for PAY_RETRY.
            displayPayResult(PAY_RETRY, -1);
        }else if (v == mGetLucky){
            String tag = (String) mGetLucky.getTag();
            if ("getLucky".equals(tag)){
                Intent intent = new Intent(this, Home.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(Home.DISPLAY_MODE, Home.DISPLAY_MODE_REFRESH);
                startActivity(intent);
            }else {
                Intent intent = new Intent(this, PayHistoryListActivity.class);
                startActivity(intent);
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Empty text or a plain "0" disables submit without touching value, so value keeps its
     * previous amount. Any other text is parsed into value. Text such as "00" parses to 0, which
     * prepareSubmit then refuses because it only submits positive amounts.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String strValue = s.toString().trim();
        if (TextUtils.isEmpty(s.toString())) {
            mSubmit.setEnabled(false);
        } else if ("0".equals(strValue)) {
            mSubmit.setEnabled(false);
        } else {
            mSubmit.setEnabled(true);
            value = Integer.parseInt(strValue);
        }
    }

    /**
     * Keeps mPaySelect in step with the checked channel button, including the checks made by
     * displayPayChannel.
     */
    private class ChooseCheckedListener implements android.widget.RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            mPaySelect = checkedId;
        }
    }

    /**
     * Maps a payment status to panels. PAY_RETRY shows the form again. 1 is a confirmed payment
     * and logs the amount as a pay event. -1 and -2 show the failure panel with different
     * summaries. 0 shows the success panel, with a title that depends on type. Any other status
     * changes nothing.
     */
    private void displayPayResult(int result, int type) {
        switch (result) {
            case PAY_RETRY:
                mPaNormalLayout.setVisibility(View.VISIBLE);
                mPayResultRootView.setVisibility(View.GONE);
                break;
            case 1:
                mPaySuccTitle.setText(R.string.pay_succ);
                mPayResultSuccView.setVisibility(View.VISIBLE);
                mPayResultFailedView.setVisibility(View.GONE);
                mPaNormalLayout.setVisibility(View.GONE);
                mPayResultRootView.setVisibility(View.VISIBLE);
                mPaySuccSummary.setVisibility(View.GONE);
                mGetLucky.setText("立即夺宝");
                mGetLucky.setTag("getLucky");
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("amount", value + "");
                params.put("unit", "RMB");
                TeltaNor.onEvent(this,TeltaNor.CKBuiltInEventIDPay,params);

                break;
            case -1:
                mPayResultSuccView.setVisibility(View.GONE);
                mPaNormalLayout.setVisibility(View.GONE);
                mPayResultFailedView.setVisibility(View.VISIBLE);
                mPayResultRootView.setVisibility(View.VISIBLE);
                failedSummary.setText(R.string.choose_pay);

                break;
            case -2:
                mPaNormalLayout.setVisibility(View.GONE);
                mPayResultSuccView.setVisibility(View.GONE);
                mPayResultFailedView.setVisibility(View.VISIBLE);
                mPayResultRootView.setVisibility(View.VISIBLE);
                failedSummary.setText(R.string.wx_cancel);
                break;
            case 0: {
                // For web and WeChat payments, status 0 does not confirm the charge. The title
                // therefore says the order status is being queried, and the follow-up button leads
                // to the history instead of Home.
                if (type == PAY_TYPE_WEB || type == PAY_TYPE_WX) {
                    mPaySuccTitle.setText("正在查询订单支付状态");
                } else {
                    mPaySuccTitle.setText(R.string.pay_succ);
                }
                mPaNormalLayout.setVisibility(View.GONE);
                mPaySuccSummary.setVisibility(View.VISIBLE);
                mPayResultSuccView.setVisibility(View.VISIBLE);
                mPayResultFailedView.setVisibility(View.GONE);
                mPayResultRootView.setVisibility(View.VISIBLE);

                mGetLucky.setText("查看交易记录");
                mGetLucky.setTag("history");
            }
            break;
            default:
                break;
        }
    }

    /**
     * Submits only for a positive amount and a stored user. A zero value does nothing and shows no
     * message; a missing user shows a not-logged-in toast.
     */
    private void prepareSubmit() {
        if (value > 0) {
            UserData user = Preferences.getUserInfo();
            if (user == null) {
                Toast.makeText(this, "您还未登录", Toast.LENGTH_SHORT).show();
            } else {
                doSubmit();
            }
        }
    }

    private void doSubmit() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCustomValue.getWindowToken(), 0);
        // A channel id that matches no case sends nothing.
        switch (mPaySelect) {
            case R.id.pay_wx_pay:
                chargeFromWx(value);
                break;
            case R.id.pay_ali_pay:
                chargeFromAli(value, "夺宝币");
                break;

            case R.id.pay_aibei_pay:
                // prepareSubmit has already checked that a user is stored, so its id is read again
                // here.
                UserData user = Preferences.getUserInfo();
                chargeFromAibei(value, user.userid);
                break;
            case R.id.pay_web_pay:
                chargeFromWeb(value);
                break;
        }
    }

    /**
     * Overrides the base class hook. status drives the panel shown, and type is passed on for the
     * pending-title check.
     */
    @Override
    protected void onPayCompleteResult(int type, int status, PayResultData data) {
        displayPayResult(status, type);
    }

    @Override
    protected void onQueryPayChannel(PayChannel channel) {
        // Marks each channel the server returned, keyed by its button id, so displayPayChannel
        // shows only those.
        SparseBooleanArray ids = new SparseBooleanArray();
        if (channel.wxpay != null) {
            ids.put(R.id.pay_wx_pay, true);
        }
        if (channel.aibeipay != null) {
            ids.put(R.id.pay_aibei_pay, true);
        }
        if (channel.alipay != null) {
            ids.put(R.id.pay_ali_pay, true);
        }
        if (channel.web != null) {
            ids.put(R.id.pay_web_pay, true);
        }
        displayPayChannel(ids, channel);
    }

    private void displayPayChannel(SparseBooleanArray ids, PayChannel channel) {
        if (ids == null) {
            findViewById(R.id.pay_wx_pay).setVisibility(View.GONE);
            findViewById(R.id.pay_aibei_pay).setVisibility(View.GONE);
            findViewById(R.id.pay_ali_pay).setVisibility(View.GONE);
            findViewById(R.id.pay_web_pay).setVisibility(View.GONE);
        }

        boolean isShowWx = ids.get(R.id.pay_wx_pay, false);
        boolean isShowAiBei = ids.get(R.id.pay_aibei_pay, false);
        boolean isShowAli = ids.get(R.id.pay_ali_pay, false);
        boolean isShowWeb = ids.get(R.id.pay_web_pay, false);

        int wxVisibility = isShowWx ? View.VISIBLE : View.GONE;
        int aibeiVisibility = isShowAiBei ? View.VISIBLE : View.GONE;
        int aliVisibility = isShowAli ? View.VISIBLE : View.GONE;
        int webVisibility = isShowWeb ? View.VISIBLE : View.GONE;

        RadioButton wxR = (RadioButton) findViewById(R.id.pay_wx_pay);
        RadioButton aibeiR = (RadioButton) findViewById(R.id.pay_aibei_pay);
        RadioButton aliR = (RadioButton) findViewById(R.id.pay_ali_pay);
        RadioButton webR = (RadioButton) findViewById(R.id.pay_web_pay);

        wxR.setVisibility(wxVisibility);
        aibeiR.setVisibility(aibeiVisibility);
        aliR.setVisibility(aliVisibility);
        webR.setVisibility(webVisibility);

        // The checks run in the order web, aibei, ali, wx, so the last shown channel becomes the
        // default selection. For example, when wx and ali are both offered, wx ends up checked. A
        // name from the server replaces a button's label only when it is non-empty.
        if (isShowWeb) {
            mPaySelect = R.id.pay_web_pay;
            mPayChooseGroup.check(R.id.pay_web_pay);
            if (channel.web != null && !TextUtils.isEmpty(channel.web.name)) {
                webR.setText(channel.web.name);
            }
        }
        if (isShowAiBei) {
            mPaySelect = R.id.pay_aibei_pay;
            mPayChooseGroup.check(R.id.pay_aibei_pay);
            if (channel.aibeipay != null && !TextUtils.isEmpty(channel.aibeipay.name)) {
                aibeiR.setText(channel.aibeipay.name);
            }
        }
        if (isShowAli) {
            mPaySelect = R.id.pay_ali_pay;
            mPayChooseGroup.check(R.id.pay_ali_pay);
            if (channel.alipay != null && !TextUtils.isEmpty(channel.alipay.name)) {
                aliR.setText(channel.alipay.name);
            }
        }
        if (isShowWx) {
            mPaySelect = R.id.pay_wx_pay;
            mPayChooseGroup.check(R.id.pay_wx_pay);
            if (channel.wxpay != null && !TextUtils.isEmpty(channel.wxpay.name)) {
                wxR.setText(channel.wxpay.name);
            }
        }
    }
}
