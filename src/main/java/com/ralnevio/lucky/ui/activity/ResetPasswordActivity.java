/*
 * Lets a user reset a password by phone: request an SMS code, then submit phone, code and new
 * password through UserApi. A two-minute resend lock is kept in currentState and lastTime, where
 * lastTime is the elapsedRealtime stamp of the last successful code request. onCreate restores the
 * stamp from shared preferences, derives the state, and starts a Handler tick that rewrites the
 * button text once a second until the lock ends. onPause writes the stamp back, or 0 when no lock
 * is running. Each network call shows a progress dialog whose cancel listener cancels the matching
 * request, and the response listeners dismiss it.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.BindResult;
import com.ralnevio.lucky.api.data.Result;
import com.tendcloud.tenddata.TCAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Preferences file and key under which the resend stamp survives the activity being recreated.
     */
    private static final String VERIFICATION_SP_NAME = "verification_info";
    private static final String SP_KEY_TIMESTAMP = "reset_timestamp";
    /**
     * Resend lock of 120,000 ms, that is 120 seconds after a successful code request.
     */
    private static final int VER_TIME_LIMIT = 2 * 60 * 1000;

    /**
     * Values for currentState: PENDING lets a code be requested, and SENDING means the resend lock
     * is running.
     */
    private static final int PENDING = 0x01;
    private static final int SENDING = 0x02;
    private EditText mPhoneNumberEdit;
    private EditText mSmsCodeEdit;
    private EditText mNewPasswordEdit;
    private View mSubmit;
    private TextView mGetSmsCode;
    private ProgressDialog mGetCodeDialog;
    private ProgressDialog mResetDialog;

    private int currentState;
    /**
     * SystemClock.elapsedRealtime() at the moment the last code was sent, or whatever
     * restoreLastTime loaded (0 when nothing was saved).
     */
    private long lastTime;

    private String mPhone;
    private String mCode;
    private String mNewPassword;
    private Handler mHandler;

    private UserApi mApi = new UserApi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("忘记密码");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The callback runs on the looper of the thread creating this Handler, here the one
        // running onCreate, so tick messages update the button on that same thread.
        mHandler = new Handler(new DelayDisplayTime());
        initViews();
        // The stamp must be loaded before checkSendState, which compares it with the current
        // clock.
        restoreLastTime();
        checkSendState();
        updateState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(this,"password");
    }

    private void initViews() {
        mGetCodeDialog = new ProgressDialog(this);
        mGetCodeDialog.setOnCancelListener(new GetCodeCancelListener());
        mGetCodeDialog.setTitle("请稍后");
        mResetDialog = new ProgressDialog(this);
        mResetDialog.setOnCancelListener(new ResetPassCancelListener());
        mResetDialog.setTitle("请稍后");

        mPhoneNumberEdit = (EditText) findViewById(R.id.phone_number);
        mSmsCodeEdit = (EditText) findViewById(R.id.sms_code);
        mNewPasswordEdit = (EditText) findViewById(R.id.reset_password);

        mGetSmsCode = (TextView) findViewById(R.id.get_sms_code);
        mSubmit = findViewById(R.id.modify_btn);
        mGetSmsCode.setOnClickListener(this);
        mSubmit.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                done = super.onOptionsItemSelected(item);
                break;
        }
        return done;
    }

    /**
     * In SENDING the button is disabled, shows the countdown, and a tick is queued.
     * DelayDisplayTime re-runs checkSendState and this method, so ticks repeat until the lock
     * expires and the PENDING branch stops queuing them.
     */
    private void updateState() {
        if (currentState == PENDING) {
            mGetSmsCode.setText(R.string.get_sms_code);
            mGetSmsCode.setEnabled(true);
        } else {
            updateText();
            mGetSmsCode.setEnabled(false);
            // Tick once a second until the resend wait is over
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * Validates the phone field before requesting a code: an empty field gets one error and a
     * non-matching number another. Only a valid number opens the dialog and calls the API, and
     * mPhone keeps the value used later when cancelling.
     */
    private void verification() {
        mPhone = mPhoneNumberEdit.getText().toString().trim();
        boolean phomeNumberValid = isValidPhoneNumber(mPhone);
        if (TextUtils.isEmpty(mPhoneNumberEdit.getText().toString().trim())) {
            mPhoneNumberEdit.setError(getErrorStringSpanable(getString(R.string.err_empty_phone)));
        } else if (!phomeNumberValid) {
            mPhoneNumberEdit.setError(getErrorStringSpanable(getString(R.string.err_phone_number)));
        } else {
            mGetCodeDialog.show();
            mApi.getResetCode(mPhone, new SendSmsCodeResponse());
        }
    }

    /**
     * Whole seconds left are 120 minus the elapsed whole seconds, using integer division; for
     * example, 45.9 s elapsed counts as 45, so the button shows 75.
     */
    private void updateText() {
        long remainingTime = VER_TIME_LIMIT / 1000 - (SystemClock.elapsedRealtime() - lastTime) / 1000;
        String btnText = getString(R.string.reget_code, remainingTime);
        mGetSmsCode.setText(btnText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only an active lock keeps its stamp; otherwise 0 is saved, replacing any older stamp.
        long time = 0;
        if (currentState == SENDING) {
            time = lastTime;
        }
        saveTime(time);
        TCAgent.onPageEnd(this, "password");
    }

    /**
     * Sets currentState from the stamp and returns whether the lock has expired.
     */
    private boolean checkSendState() {
        boolean isOutdate = isOutdate();
        if (isOutdate) {
            currentState = PENDING;
        } else {
            currentState = SENDING;
        }
        return isOutdate;
    }

    /**
     * True once at least VER_TIME_LIMIT ms of elapsedRealtime have passed since lastTime.
     */
    private boolean isOutdate() {
        return SystemClock.elapsedRealtime() - lastTime >= VER_TIME_LIMIT;
    }

    /**
     * Accepts an optional 0, 86 or 17951 prefix, then one of the listed three-digit leads, then
     * exactly eight more digits. For example, 13812345678 and 8613812345678 match, while
     * 12812345678 does not.
     */
    private boolean isValidPhoneNumber(String number) {
        return match("^(0|86|17951)?(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$", number);
    }

    /**
     * matches() requires the whole string to match, and the pattern is compiled again on every
     * call.
     */
    private Boolean match(String regex, String str) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * Wraps the message in a span that colors the whole text black; every setError call in this
     * activity goes through it.
     */
    private SpannableStringBuilder getErrorStringSpanable(String errorString) {
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(errorString);
        ssbuilder.setSpan(fgcspan, 0, errorString.length(), 0);
        return ssbuilder;
    }

    private void restoreLastTime() {
        SharedPreferences settings = getSharedPreferences(VERIFICATION_SP_NAME, MODE_PRIVATE);
        lastTime = settings.getLong(SP_KEY_TIMESTAMP, 0);
    }

    private void saveTime(long time) {
        SharedPreferences settings = getSharedPreferences(VERIFICATION_SP_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit() writes synchronously, before onPause returns.
        editor.putLong(SP_KEY_TIMESTAMP, time).commit();
    }

    @Override
    public void onClick(View v) {
        if (v == mGetSmsCode) {
            verification();
        } else if (v == mSubmit) {
            resetPassword();
        }
    }

    /**
     * Checks fields in order and reports only the first failure: empty phone, phone format, empty
     * code, empty password, then a password under 6 characters. Values are trimmed first, so a
     * field holding only spaces counts as empty.
     */
    private void resetPassword() {
        mPhone = mPhoneNumberEdit.getText().toString().trim();
        mCode = mSmsCodeEdit.getText().toString().trim();
        mNewPassword = mNewPasswordEdit.getText().toString().trim();
        boolean phomeNumberValid = isValidPhoneNumber(mPhone);
        if (TextUtils.isEmpty(mPhone)) {
            mPhoneNumberEdit.setError(getErrorStringSpanable(getString(R.string.err_empty_phone)));
        } else if (!phomeNumberValid) {
            mPhoneNumberEdit.setError(getErrorStringSpanable(getString(R.string.err_phone_number)));
        } else if (TextUtils.isEmpty(mCode)) {
            mSmsCodeEdit.setError(getErrorStringSpanable(getString(R.string.err_empty_sms_code)));
        } else if (TextUtils.isEmpty(mNewPassword)) {
            mNewPasswordEdit.setError(getErrorStringSpanable(getString(R.string.err_empty_password)));
        } else if (mNewPassword.length() < 6) {
            mNewPasswordEdit.setError(getErrorStringSpanable(getString(R.string.err_length_password)));
        } else {
            mResetDialog.show();
            mApi.resetPassword(mPhone, mNewPassword, mCode, new ResetPassword());
        }
    }

    /**
     * Each tick re-derives the state from lastTime; once the lock has run out, updateState shows
     * the normal text and stops scheduling.
     */
    private class DelayDisplayTime implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            checkSendState();
            updateState();
            return true;
        }
    }

    private class GetCodeCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            // Uses mPhone as stored by the last verification call.
            mApi.cancelResetCode(mPhone);
        }
    }

    private class ResetPassCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            mApi.cancelResetPassword();
        }
    }

    /**
     * On success the lock starts from now and the countdown begins. A null response or null data
     * shows a failure toast, and a refused request shows the server's msg.
     */
    private class SendSmsCodeResponse implements BaseApi.ResponseListener<BindResult> {

        @Override
        public void onResponse(Result<BindResult> response) {
            if (mGetCodeDialog.isShowing()) {
                mGetCodeDialog.dismiss();
            }
            if (response == null|| response.data == null) {
                Toast.makeText(ResetPasswordActivity.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
            }else {
                if (response.data.isSuccess()) {
                    currentState = SENDING;
                    lastTime = SystemClock.elapsedRealtime();
                    updateState();
                    Toast.makeText(ResetPasswordActivity.this, R.string.already_send_sms_code, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ResetPasswordActivity.this, response.data.msg, Toast.LENGTH_SHORT).show();
                }
            }

        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mGetCodeDialog.isShowing()) {
                mGetCodeDialog.dismiss();
            }
            Toast.makeText(ResetPasswordActivity.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success the new password is stored through Preferences and the activity closes; a refused
     * request shows the server's msg.
     */
    private class ResetPassword implements BaseApi.ResponseListener<BindResult> {

        @Override
        public void onResponse(Result<BindResult> response) {
            if (mResetDialog.isShowing()) {
                mResetDialog.dismiss();
            }
            if (response != null && response.data != null) {
                if (response.data.isSuccess()) {
                    Preferences.savePassword(mNewPassword);
                    Toast.makeText(ResetPasswordActivity.this, "密码重设成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(ResetPasswordActivity.this, response.data.msg, Toast.LENGTH_SHORT).show();
                }
            }

        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mResetDialog.isShowing()) {
                mResetDialog.dismiss();
            }
        }
    }
}
