/*
 * Binds a phone number to the account in two steps: request an SMS code for a validated number,
 * then submit that code. A successful send starts a 120-second cooldown, during which the code
 * button is disabled and shows the remaining seconds; a handler message refreshes it once a
 * second. The send time comes from elapsedRealtime, is saved to shared preferences on pause and
 * restored on create, so reopening the screen resumes the countdown. A successful bind stores the
 * number, optionally jumps to Home, and finishes. Each request has its own progress dialog, and
 * cancelling it calls the matching cancel on the API.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.SettingApi;
import com.ralnevio.lucky.api.data.BindResult;
import com.ralnevio.lucky.api.data.Result;
import com.tendcloud.tenddata.TCAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindPhoneActivity extends AppCompatActivity implements View.OnClickListener{

    private EditText mPhomeNumberEdit;
    private EditText mSmsCodeEdit;
    private TextView mSmsBtn;
    private View mBindBtn;

    private static final String VERIFICATION_SP_NAME = "verification_info";
    private static final String SP_KEY_TIMESTAMP = "timestamp";
    /**
     * PENDING leaves the code button enabled. SENDING means a cooldown is running and the button
     * is disabled.
     */
    private static final int PENDING = 0x01;
    private static final int SENDING = 0x02;
    private int currentState = PENDING;
    /**
     * Cooldown length in milliseconds: 120000 ms is 120 s, the starting value of the displayed
     * countdown.
     */
    private static final int VER_TIME_LIMIT = 120000;
    /**
     * elapsedRealtime of the last successful code send, or 0 when nothing was saved.
     */
    private long lastTime;
    private SettingApi mApi = new SettingApi();
    /**
     * The number the code was requested for, which the code request's cancel call passes on.
     */
    public String mPhoneNumber;
    public String mCode;

    private ProgressDialog mBindDialog;
    private ProgressDialog mGetCodeDialog;

    private boolean needJump = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_phone);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("绑定手机");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Taken from the launching intent's needJump extra, default true. It decides whether a
        // successful bind opens Home before finishing.
        needJump = getIntent().getBooleanExtra("needJump",true);

        mHandler = new Handler(new DelayDisplayTime());

        mGetCodeDialog = new ProgressDialog(this);
        mGetCodeDialog.setOnCancelListener(new CancelGetCodeListener());
        mGetCodeDialog.setTitle("请稍后");

        mBindDialog = new ProgressDialog(this);
        mBindDialog.setOnCancelListener(new CancelBindListener());
        mBindDialog.setTitle("请稍后");

        initViews();
        // Order matters: lastTime must be restored before checkSendState derives the state from
        // it. updateState then shows that state and starts the ticking if a cooldown is still
        // running.
        restoreLastTime();
        checkSendState();
        updateState();
    }

    private void initViews() {
        mPhomeNumberEdit = (EditText) findViewById(R.id.bind_phone_number);
        mSmsCodeEdit = (EditText) findViewById(R.id.bind_sms_code);
        mSmsBtn = (TextView) findViewById(R.id.btn_get_sms_code);
        mBindBtn = findViewById(R.id.btn_bing_phone);
        mSmsBtn.setOnClickListener(this);
        mBindBtn.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In SENDING each call posts one delayed message, and its handler calls updateState again. The
     * countdown therefore ticks once a second until checkSendState finds the cooldown over, and
     * the PENDING branch stops re-posting.
     */
    private void updateState() {
        if (currentState == PENDING) {
            mSmsBtn.setText(R.string.get_sms_code);
            mSmsBtn.setEnabled(true);
        } else {
            updateText();
            mSmsBtn.setEnabled(false);
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * An empty field also fails the regex, so the early return covers both error cases. Only a
     * valid number is remembered, shows the dialog and gets a code request.
     */
    private void verification() {
        String phone = mPhomeNumberEdit.getText().toString().trim();
        boolean isPhoneNumber = isValidPhoneNumber(phone);
        if (TextUtils.isEmpty(mPhomeNumberEdit.getText().toString().trim())) {
            mPhomeNumberEdit.setError(getErrorStringSpanable(getString(R.string.err_empty_phone)));
        } else if (!isPhoneNumber) {
            mPhomeNumberEdit.setError(getErrorStringSpanable(getString(R.string.err_phone_number)));
        }
        if (!isPhoneNumber) {
            return;
        }
        mPhoneNumber = phone;
        mGetCodeDialog.show();
        mApi.getSmsCode(phone,new SendSmsCodeResponse());
        TCAgent.onEvent(this, "bindphone_getyzm");
    }

    private class SendSmsCodeResponse implements BaseApi.ResponseListener<BindResult> {

        @Override
        public void onResponse(Result<BindResult> resp) {
            if (mGetCodeDialog.isShowing()){
                mGetCodeDialog.dismiss();
            }
            if (resp == null || resp.data == null){
                Toast.makeText(BindPhoneActivity.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
            } else if (resp.data.isSuccess()){
                currentState = SENDING;
                lastTime = SystemClock.elapsedRealtime();
                updateState();
                Toast.makeText(BindPhoneActivity.this, R.string.already_send_sms_code, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(BindPhoneActivity.this, resp.data.msg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mGetCodeDialog.isShowing()){
                mGetCodeDialog.dismiss();
            }
            Toast.makeText(BindPhoneActivity.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateText() {
        // Elapsed time is truncated to whole seconds. For example, 30.9 s after sending gives
        // delta 30, so 120 - 30 = 90 seconds is shown.
        long delta = (SystemClock.elapsedRealtime() - lastTime) / 1000;
        long remainTime = VER_TIME_LIMIT / 1000 - delta;
        String tip = getString(R.string.reget_code, remainTime);
        mSmsBtn.setText(tip);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(BindPhoneActivity.this,"bindphone");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Outside a cooldown 0 is stored, which clears the saved send time. During a cooldown the
        // send time is kept, so the next onCreate can resume it.
        long saveTime = 0;
        if (currentState == SENDING) {
            saveTime = lastTime;
        }
        saveTime(saveTime);
        TCAgent.onPageEnd(BindPhoneActivity.this,"bindphone");
    }

    @Override
    public void onClick(View v) {
        if (v == mSmsBtn) {
            verification();
        } else if (v == mBindBtn){
            prepareBindPhone();
        }
    }

    /**
     * Both fields are checked and both errors are shown together, unlike the code request. The
     * bind request starts only when the number is valid and a code has been entered.
     */
    private void prepareBindPhone(){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPhomeNumberEdit.getWindowToken(), 0);

        boolean isPhoneNum = isValidPhoneNumber(mPhomeNumberEdit.getText().toString().trim());
        boolean hasInputCode = !TextUtils.isEmpty(mSmsCodeEdit.getText().toString().trim());
        if (TextUtils.isEmpty(mPhomeNumberEdit.getText().toString().trim())) {
            mPhomeNumberEdit.setError(getErrorStringSpanable(getString(R.string.err_empty_phone)));
        } else if (!isPhoneNum) {
            mPhomeNumberEdit.setError(getErrorStringSpanable(getString(R.string.err_phone_number)));
        }

        if (!hasInputCode){
            mSmsCodeEdit.setError(getErrorStringSpanable(getString(R.string.err_empty_sms_code)));
        }

        if (isPhoneNum && hasInputCode){
            doBind();
        }
    }

    private void doBind(){
        mBindDialog.show();
        String code = mSmsCodeEdit.getText().toString().trim();
        // Only the code is sent; the number is not passed to verify here.
        mApi.verify(code,new BindPhoneResult());
        TCAgent.onEvent(this, "bingphone_bind");
    }

    private class BindPhoneResult implements BaseApi.ResponseListener<BindResult>{

        @Override
        public void onResponse(Result<BindResult> resp) {
            if (mBindDialog.isShowing()){
                mBindDialog.dismiss();
            }
            if (resp == null || resp.data == null){
                Toast.makeText(BindPhoneActivity.this, "绑定手机号失败", Toast.LENGTH_SHORT).show();
            } else if (resp.data.isSuccess()){
                // The stored number is read from the field at this point, not from mPhoneNumber,
                // so it is whatever the field holds when the bind succeeds.
                String phoneNum = mPhomeNumberEdit.getText().toString().trim();
                Preferences.saveUserPhone(phoneNum);
                Toast.makeText(BindPhoneActivity.this, "绑定手机号成功", Toast.LENGTH_SHORT).show();
                if (needJump){
                    Intent i = new Intent(BindPhoneActivity.this, Home.class);
                    i.putExtra(Home.SELECT_PAGE, Home.SELECT_ME);
                    i.putExtra(Home.DISPLAY_MODE, Home.DISPLAY_MODE_SELECT);
                    // With CLEAR_TOP and SINGLE_TOP, an existing Home instance is brought forward
                    // and the activities above it are cleared. The extras select its SELECT_ME
                    // page.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                }
                finish();
            } else {
                Toast.makeText(BindPhoneActivity.this, resp.data.msg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mBindDialog.isShowing()){
                mBindDialog.dismiss();
            }
            Toast.makeText(BindPhoneActivity.this, "绑定手机号失败", Toast.LENGTH_SHORT).show();
        }
    }

    private class CancelGetCodeListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            mApi.cancelBindCode(mPhoneNumber);
        }
    }

    private class CancelBindListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            mApi.cancelBind();
        }
    }

    /**
     * Sets the state to match the cooldown and reports whether it has expired. Both onCreate and
     * every handler tick rely on this.
     */
    private boolean checkSendState() {
        boolean timeout = isOutdate();
        if (timeout) {
            currentState = PENDING;
        } else {
            currentState = SENDING;
        }
        return timeout;
    }

    private boolean isOutdate() {
        // A stored time later than now was taken before a reboot, so its cooldown is over.
        return (SystemClock.elapsedRealtime() - lastTime) >= VER_TIME_LIMIT || SystemClock.elapsedRealtime() < lastTime;
    }

    private Handler mHandler;

    private class DelayDisplayTime implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            checkSendState();
            updateState();
            return true;
        }
    }

    private boolean isValidPhoneNumber(String phone) {
        // Accepts an optional 0, 86 or 17951 prefix, followed by an 11-digit number that starts
        // with one of the listed three-digit groups, for example 13812345678 or 8613812345678.
        // matches() needs the whole string, so spaces or a leading plus sign fail.
        String regex = "^(0|86|17951)?(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$";
        return match(regex, phone);
    }

    private Boolean match(String regex, String str) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    private SpannableStringBuilder getErrorStringSpanable(String errorString) {
        // Colours the whole error message black before it is passed to setError.
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(errorString);
        ssbuilder.setSpan(fgcspan, 0, errorString.length(), 0);
        return ssbuilder;
    }

    private void restoreLastTime() {
        // Defaults to 0 when nothing has been saved yet.
        lastTime = getSharedPreferences(VERIFICATION_SP_NAME, MODE_PRIVATE).getLong(SP_KEY_TIMESTAMP, 0);
    }

    private void saveTime(long sendTime) {
        SharedPreferences settings = getSharedPreferences(VERIFICATION_SP_NAME, MODE_PRIVATE);
        settings.edit()
                .putLong(SP_KEY_TIMESTAMP, sendTime).commit();
    }
}
