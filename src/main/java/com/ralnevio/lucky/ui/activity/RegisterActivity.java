/*
 * Collects a user name and a password entered twice, validates them, and registers them through
 * UserApi. On success it saves the account locally and starts Home as a fresh task. A text watcher
 * on all three fields enables the submit button whenever any of them holds text. A progress dialog
 * covers the request: cancelling it asks the API to cancel the registration, and onDestroy stops
 * the API.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.UserData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends AppCompatActivity implements
		View.OnClickListener, DialogInterface.OnCancelListener, TextWatcher {

	private EditText mPass1;

	private EditText mPass2;

	private EditText mUsername;

	private View mSubmitBtn;

	private TextView mUserProtocol;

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
		setContentView(R.layout.register);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("注册");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		initViews();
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

	private void initViews() {
		mPass1 = (EditText) findViewById(R.id.register_pass1);
		mPass2 = (EditText) findViewById(R.id.register_pass2);
		mUsername = (EditText) findViewById(R.id.register_username);
		mSubmitBtn = findViewById(R.id.register_btn);
		mPass1.addTextChangedListener(this);
		mPass2.addTextChangedListener(this);
		mUsername.addTextChangedListener(this);
		mUserProtocol = (TextView) findViewById(R.id.user_protocol);
		// The string resource is parsed as HTML so that its markup shows as styled text.
		mUserProtocol
				.setText(Html.fromHtml(getString(R.string.user_protocol_title)));
		mUserProtocol.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setOnCancelListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mSubmitBtn) {
			prepareRegister();
		} else if (v == mUserProtocol) {
			// Opens the user license page in the in-app web screen.
			Intent i = new Intent(this, DisplayWebActivity.class);
			i.putExtra("url", "http://lucky.example/users/license");
			startActivity(i);
		}
	}

	/**
	 * Checks run in order: empty name, short name, both passwords empty, short password, mismatch,
	 * password pattern, name pattern. The length toasts do not stop the chain, and isValid also
	 * needs 6 characters. For example, name "abc" with valid matching passwords shows
	 * username_limit, then err_username, and sends nothing.
	 */
	private void prepareRegister() {
		String pass1 = mPass1.getText().toString().trim();
		String pass2 = mPass2.getText().toString().trim();
		String uname = mUsername.getText().toString().trim();
		if (TextUtils.isEmpty(uname)) {
			notify(R.string.empty_uname);
		} else {
			if (uname.length() < 6) {
				notify(R.string.username_limit);
			}
			// The empty-password message appears only when both fields are empty. If only one is
			// empty, the mismatch check catches it.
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
						boolean unameValid = isValid(uname);
						if (!unameValid) {
							notify(R.string.err_username);
						} else {
							doRegister();
						}
					}
				}
			}
		}
	}

	private void doRegister() {
		mProgressDialog.show();
		String pass1 = mPass1.getText().toString().trim();
		String uname = mUsername.getText().toString().trim();
		// The local record carries the name and password, which the response does not supply.
		// RegisterResult adds the ids and nickname before saving.
		UserData user = new UserData();
		user.username = uname;
		user.password = pass1;
		mApi.register(uname, pass1, new RegisterResult(user));
	}

	// 6 to 16 letters, digits or underscores
	private boolean isValid(String content) {
		// matches() needs the whole string to fit the pattern: "abc_123" passes, while "abc-123"
		// and any 17-character name fail.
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

	private class RegisterResult implements
			BaseApi.ResponseListener<UserData> {

		private UserData data;

		public RegisterResult(UserData data) {
			this.data = data;
		}

		@Override
		public void onResponse(Result<UserData> resp) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// ids and nickname come from the server response; username and password come from the input.
			if (resp != null && resp.data != null) {
				data.userid = resp.data.userid;
				data.id = resp.data.id;
				data.nickname = resp.data.nickname;
				// The record is saved only after the server's ids are copied in, so stored data
				// always includes them.
				Preferences.saveUserInfo(data);
				Intent intent = new Intent(RegisterActivity.this, Home.class);
				// NEW_TASK with CLEAR_TASK empties the existing back stack, so Home is left alone
				// and Back cannot return to registration.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "注册失败",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Only errors that carry an HTTP response produce a toast.
			if (error != null && error.networkResponse != null) {
				// 409: user name already taken
				if (error.networkResponse.statusCode == 409) {
					Toast.makeText(getApplicationContext(), "此用户名已被注册",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "注册失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the progress dialog cancels the pending register request in the API.
		mApi.cancelRegister();
	}

	@Override
	public void afterTextChanged(Editable s) {
		String pass1 = mPass1.getText().toString().trim();
		String pass2 = mPass2.getText().toString().trim();
		String uname = mUsername.getText().toString().trim();
		// The button is disabled only when all three trimmed fields are empty. A name of only
		// spaces with empty passwords keeps it disabled.
		if (TextUtils.isEmpty(pass1) && TextUtils.isEmpty(pass2)
				&& TextUtils.isEmpty(uname)) {
			mSubmitBtn.setEnabled(false);
		} else {
			mSubmitBtn.setEnabled(true);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
}
