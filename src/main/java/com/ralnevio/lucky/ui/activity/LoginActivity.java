package com.ralnevio.lucky.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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

/**
 * Login by user name (or phone) and password; on success the user and cookie are stored and Home
 * logs in again with them.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener,
		DialogInterface.OnCancelListener {

	private EditText mUsername;

	private EditText mPassword;

	private View mLoginBtn;

	private View mRegister;

	private View mForget;

	private ProgressDialog mProgressDialog;

	private UserApi mApi = new UserApi();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApi.stop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("登录");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		mUsername = (EditText) findViewById(R.id.login_username);
		mPassword = (EditText) findViewById(R.id.login_password);
		mLoginBtn = findViewById(R.id.login_btn);
		mRegister = findViewById(R.id.login_register);
		mForget = findViewById(R.id.login_forget);
		mLoginBtn.setOnClickListener(this);
		mRegister.setOnClickListener(this);
		mForget.setOnClickListener(this);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setOnCancelListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v == mLoginBtn) {
			String uname = mUsername.getText().toString().trim();
			String pass = mPassword.getText().toString().trim();
			if (TextUtils.isEmpty(uname)) {
				Toast.makeText(this, R.string.empty_uname, Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(pass)) {
				Toast.makeText(this, R.string.empty_pass, Toast.LENGTH_SHORT).show();
			} else {
				mProgressDialog.show();
				mApi.login(uname, pass, new LoginResult(pass));
			}
		} else if (v == mRegister) {
			startActivity(new Intent(this, RegisterActivity.class));
		} else if (v == mForget) {
			startActivity(new Intent(this, ResetPasswordActivity.class));
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mApi.cancelLogin();
	}

	private class LoginResult implements BaseApi.ResponseListener<UserData> {

		private String password;

		public LoginResult(String password) {
			this.password = password;
		}

		@Override
		public void onResponse(Result<UserData> resp) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (resp == null || resp.data == null || resp.data.status != 1) {
				String msg = resp == null || resp.data == null ? null : resp.data.msg;
				Toast.makeText(LoginActivity.this, TextUtils.isEmpty(msg) ? "登录失败" : msg,
						Toast.LENGTH_SHORT).show();
				return;
			}
			UserData old = Preferences.getUserInfo();
			Preferences.clearUserInfo();
			String cookie = resp.header.get("set-cookie");
			if (!TextUtils.isEmpty(cookie)) {
				Preferences.setCookie(cookie.split(";")[0]);
			}
			resp.data.password = password;
			resp.data.isAnonymous = false;
			Preferences.saveUserInfo(resp.data);
			Intent i = new Intent(LoginActivity.this, Home.class);
			i.putExtra(Home.DISPLAY_MODE, Home.DISPLAY_MODE_REFRESH);
			i.putExtra(Home.SHOW_TIPS, old != null && old.isAnonymous);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
		}
	}
}
