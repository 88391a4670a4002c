/*
 * Finishes phone registration: it takes the phone and SMS code given through setPhoneAndCode, asks
 * for a password, and registers the account through UserApi. A submit click trims the password and
 * rejects empty or shorter-than-six input with a toast. Then doRegister hides the keyboard, shows
 * a cancellable progress dialog and sends the request. On a response with status 1,
 * RegisterByPhoneResult stores the session cookie and user data in Preferences and restarts Home;
 * other outcomes show a toast.
 */
package com.ralnevio.lucky.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.ralnevio.lucky.ui.activity.DisplayWebActivity;
import com.ralnevio.lucky.ui.activity.Home;
import com.tendcloud.tenddata.TCAgent;

public class RegisterByPhoneStep3Fragment extends Fragment implements
		View.OnClickListener, DialogInterface.OnCancelListener {

	private ProgressDialog mProgressDialog;
	private View mSubmit;
	private TextView mUserProtocol;
	private UserApi mApi = new UserApi();
	private EditText mPassEdit;
	/**
	 * vcode and phone must be set through setPhoneAndCode before submit, because doRegister sends
	 * them as they are.
	 */
	private String vcode;
	private String phone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mApi.stop();
	}

	public void setPhoneAndCode(String phone, String code) {
		vcode = code;
		this.phone = phone;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.register_by_phone_step_3, null);
		initViews(root);
		return root;
	}

	private void initViews(View root) {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage("请稍后");
		mProgressDialog.setOnCancelListener(this);
		mPassEdit = (EditText) root.findViewById(R.id.edit_set_password);
		mSubmit = root.findViewById(R.id.finish_register);
		mUserProtocol = (TextView) root.findViewById(R.id.user_protocol);
		mUserProtocol.setText(Html.fromHtml(getString(R.string.user_protocol_title)));
		mUserProtocol.setOnClickListener(this);
		mSubmit.setOnClickListener(this);
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		mApi.cancelRegisterByPhone();

	}

	@Override
	public void onClick(View v) {
		if (v == mSubmit) {
			prepareRegister();
		}
		if(v == mUserProtocol){
			Intent i = new Intent(getActivity(),DisplayWebActivity.class);
            i.putExtra("url", "http://lucky.example/users/license");
            startActivity(i);
		}

	}

	private void prepareRegister() {
		String pass = mPassEdit.getText().toString().trim();
		if (TextUtils.isEmpty(pass)) {
			Toast.makeText(getActivity(), R.string.err_empty_password,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Length is counted after trimming, so "  abc12  " counts as 5 characters and is rejected.
		if (pass.length() < 6) {
			Toast.makeText(getActivity(), R.string.err_length_password,
					Toast.LENGTH_SHORT).show();
			return;
		}
		doRegister(pass);
	}

	private void doRegister(String pass) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPassEdit.getWindowToken(), 0);
		mProgressDialog.show();
		mApi.registerByPhone(phone, vcode, pass,
				new RegisterByPhoneResult(phone, pass));
		TCAgent.onEvent(getActivity(), "register_enter");
	}

	private class RegisterByPhoneResult implements
			BaseApi.ResponseListener<UserData> {

		private String phone;
		private String password;

		public RegisterByPhoneResult(String phone, String password) {
			this.phone = phone;
			this.password = password;
		}

		@Override
		public void onResponse(Result<UserData> resp) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			
			if (resp == null || resp.data == null) {
				Toast.makeText(getActivity(), "注册失败,请稍后再试", Toast.LENGTH_SHORT).show();
			} else {
				if (resp.data.status == 1) {
					// Stored user info is cleared before the new session is written.
					Preferences.clearUserInfo();
					String cookie = resp.header.get("set-cookie");
					if (!TextUtils.isEmpty(cookie)) {
						// Keeps only the part before the first semicolon; for example, "sid=abc;
						// Path=/" becomes "sid=abc".
						Preferences.setCookie(cookie.split(";")[0]);
					}

					resp.data.phone = this.phone;
					resp.data.password = this.password;
					resp.data.isAnonymous = false;
					Preferences.saveUserInfo(resp.data);
					Intent i = new Intent(getActivity(), Home.class);
					i.putExtra(Home.DISPLAY_MODE, Home.DISPLAY_MODE_REFRESH);
					// CLEAR_TOP with SINGLE_TOP brings an existing Home forward with the
					// activities above it removed, and finish() then closes this registration
					// screen.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
					getActivity().finish();
				} else {
					// On a status other than 1, the toast shows resp.message rather than
					// resp.data.msg, which the other two steps use.
					Toast.makeText(getActivity(), resp.message,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(getActivity(), "注册失败", Toast.LENGTH_SHORT).show();
		}
	}
}
