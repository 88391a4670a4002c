/*
 * Runs the change-password screen, where the user types an old password and a new one twice, and
 * sends the change to the server through a single UserApi. A submit tap runs prepareModify, which
 * checks all three fields locally and only then calls doModify. doModify shows a progress dialog
 * and sends the request. ModifyResult hides the dialog; on success it saves the new password, logs
 * in again with the stored credentials, and LoginResult keeps the session cookie and closes the
 * screen.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.UserData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifyPassActivity extends AppCompatActivity implements View.OnClickListener,
        DialogInterface.OnCancelListener, TextWatcher {
    private EditText mPass1;
    private EditText mPass2;
    /**
     * Holds the old password, although it is bound to the register_username view id.
     */
    private EditText mOPass;
    private View mSubmitBtn;

    private ProgressDialog mProgressDialog;

    private UserApi mApi;

    /**
     * The api object exists before onCreate and serves both the password change and the follow-up
     * login; onDestroy stops it.
     */
    public ModifyPassActivity() {
        mApi = new UserApi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mApi.stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_pass);
        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        bar.setTitle("修改密码");
        setSupportActionBar(bar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        mPass1 = (EditText) findViewById(R.id.register_pass1);
        mPass2 = (EditText) findViewById(R.id.register_pass2);
        mOPass = (EditText) findViewById(R.id.register_username);
        mSubmitBtn = findViewById(R.id.register_btn);

        mPass1.addTextChangedListener(this);
        mPass2.addTextChangedListener(this);
        mOPass.addTextChangedListener(this);

        mSubmitBtn.setOnClickListener(this);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setOnCancelListener(this);
        // Not cancelable, so the user cannot dismiss the dialog while a request runs; it closes
        // only from ModifyResult.
        mProgressDialog.setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmitBtn) {
            prepareModify();
        }
    }

    /**
     * doModify runs only when the new entries are equal, old and new each pass isValid, and the
     * old differs from the new. For example, old "xyz789" with new "abc123" twice is sent; old
     * "abc123" with new "abc123" shows opass_match.
     */
    private void prepareModify() {
        String pass1 = mPass1.getText().toString().trim();
        String pass2 = mPass2.getText().toString().trim();
        String opass = mOPass.getText().toString().trim();

        if (TextUtils.isEmpty(opass)) {
            notify(R.string.empty_o_pass);
        } else {
            if (opass.length() < 6) {
                notify(R.string.pass_limit);
            }
            // This branch is taken only when both new fields are empty; with one filled, the match
            // check below reports dont_pass_match.
            if (TextUtils.isEmpty(pass1) && TextUtils.isEmpty(pass2)) {
                notify(R.string.empty_pass);
            } else {
                if (pass1.length() < 6) {
                    notify(R.string.pass_limit);
                }

                if (!pass1.equals(pass2)) {
                    notify(R.string.dont_pass_match);
                } else {
                    boolean validPass = isValid(pass1);
                    if (!validPass) {
                        notify(R.string.err_pass);
                    } else {
                        boolean opassValid = isValid(opass);
                        if (!opassValid) {
                            notify(R.string.err_pass);
                        } else {
                            if (opass.equals(pass1)) {
                                notify(R.string.opass_match);
                            } else {
                                doModify();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fields are read and trimmed again here, so the sent values are those on screen at submit
     * time. The dialog stays up until ModifyResult dismisses it.
     */
    private void doModify() {
        mProgressDialog.show();
        String opass = mOPass.getText().toString().trim();
        String pass1 = mPass1.getText().toString().trim();
        mApi.modifyPassowrd(opass, pass1, new ModifyResult(pass1));
    }

    /**
     * The whole string must match, so 6 to 16 letters, digits or underscores: "abc_12" passes,
     * while "abc-12" or a 17-character string fails.
     */
    private boolean isValid(String content) {
        return match("[0-9a-zA-Z_]{6,16}", content);
    }

    private Boolean match(String regex, String str) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    private void notify(int res) {
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    /**
     * Turns the submit button off only when all three fields are empty after trimming; any text in
     * one of them turns it on.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String pass1 = mPass1.getText().toString().trim();
        String pass2 = mPass2.getText().toString().trim();
        String opass = mOPass.getText().toString().trim();
        if (TextUtils.isEmpty(pass1) && TextUtils.isEmpty(pass2)
                && TextUtils.isEmpty(opass)) {
            mSubmitBtn.setEnabled(false);
        } else {
            mSubmitBtn.setEnabled(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Handles the re-login after a password change and closes the screen whether the login works
     * or fails.
     */
    private class LoginResult implements BaseApi.ResponseListener<UserData> {
        @Override
        public void onResponse(Result<UserData> resp) {
            if (resp != null && resp.data != null && resp.data.status == 1) {
                // Only the part before the first ';' is stored, so "sid=abc; Path=/" is saved as
                // "sid=abc".
                String cookie = resp.header.get("set-cookie");
                if (!TextUtils.isEmpty(cookie)) {
                    Preferences.setCookie(cookie.split(";")[0]);
                }
            }
            finish();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            finish();
        }
    }

    /**
     * Carries the new password so it can be saved once the server accepts the change.
     */
    private class ModifyResult implements BaseApi.ResponseListener<Void> {

        private String newPass;

        public ModifyResult(String newPass) {
            this.newPass = newPass;
        }

        @Override
        public void onResponse(Result<Void> resp) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // The stored user info is read after savePassword, so the login uses the new password.
            if (resp != null && resp.data != null) {
                Preferences.savePassword(newPass);
                UserData user = Preferences.getUserInfo();
                mApi.login(user.username, user.password, new LoginResult());
            } else {
                Toast.makeText(getApplicationContext(), "修改密码失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Without a network response, such as a timeout, no message is shown and the screen
            // stays open.
            if (error != null && error.networkResponse != null) { // 406 原始密码错误
                if (error.networkResponse.statusCode == 406) {
                    Toast.makeText(getApplicationContext(), "原始密码错误", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "修改密码失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
