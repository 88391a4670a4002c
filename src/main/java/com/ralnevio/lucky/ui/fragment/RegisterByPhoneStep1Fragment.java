/*
 * Collects a phone number on the first registration screen, checks it locally, and asks the server
 * through UserApi to send a registration SMS code. A click passes a one-second debounce, then
 * prepareGetCode trims and validates the input, and doGet shows a cancellable progress dialog and
 * sends the request. SendSmsCodeResponse closes the dialog and hands the number to the
 * OnSubmitListener only when the server reports success; every other outcome shows a toast.
 * Cancelling the dialog cancels the pending request, and destroying the fragment stops the API.
 */
package com.ralnevio.lucky.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.BindResult;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.ui.activity.RegisterByPhoneActivity;
import com.tendcloud.tenddata.TCAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterByPhoneStep1Fragment extends Fragment implements
		View.OnClickListener, DialogInterface.OnCancelListener {
	private UserApi mApi = new UserApi();
	private View mSubmit;
	private RegisterByPhoneActivity.OnSubmitListener mListener;
	private EditText mPhoneNumberEdit;
	private String mPhoneNumber;
	private ProgressDialog mProgressDialog;
	private long lastCkick;
	private static final int MIN_CLICK = 1000;

	public void setOnSubmitListener(RegisterByPhoneActivity.OnSubmitListener listener) {
		mListener = listener;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mApi.stop();
	}

	public String getPhone() {
		return mPhoneNumber;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage("请稍后");
		mProgressDialog.setOnCancelListener(this);
		View root = inflater.inflate(R.layout.register_by_phone_step_1, null);
		mPhoneNumberEdit = (EditText) root.findViewById(R.id.edit_phone);
		mSubmit = root.findViewById(R.id.step_1_get_sms_code);
		mSubmit.setOnClickListener(this);
		return root;
	}

	@Override
	public void onClick(View v) {
		// Ignore repeated clicks within MIN_CLICK milliseconds
		long currentTime = System.currentTimeMillis();
		// Each ignored click also moves lastCkick forward, so clicks that keep coming less than a
		// second apart are all ignored until a full second passes. For example, with clicks at 0,
		// 600 and 1200 ms, only the first one runs.
		if (currentTime - lastCkick < MIN_CLICK) {
			lastCkick = currentTime;
			return;
		}
		lastCkick = currentTime;
		prepareGetCode();
	}

	private void prepareGetCode() {
		mPhoneNumber = mPhoneNumberEdit.getText().toString().trim();
		if (TextUtils.isEmpty(mPhoneNumber)) {
			mPhoneNumberEdit.setError(getErrorStringSpanable(getString(R.string.err_empty_phone)));
			return;
		}
		boolean phomeNumberValid = isValidPhoneNumber(mPhoneNumber);
		if (!phomeNumberValid) {
			mPhoneNumberEdit
					.setError(getErrorStringSpanable(getString(R.string.err_phone_number)));
			return;
		}
		doGet();
	}

	private void doGet() {
		mProgressDialog.show();
		mApi.getRegisterByPhoneCode2(mPhoneNumber,
				new SendSmsCodeResponse());
		TCAgent.onEvent(getActivity(), "register_getyzm");
	}

	/**
	 * Wraps the message in a black foreground span so the error popup draws its text in black.
	 */
	private SpannableStringBuilder getErrorStringSpanable(String errorString) {
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(
				errorString);
		ssbuilder.setSpan(fgcspan, 0, errorString.length(), 0);
		return ssbuilder;
	}

	/**
	 * Accepts an optional prefix of 0, 86 or 17951, then one of the listed three-digit starts,
	 * then exactly eight more digits, across the whole string. So 13812345678 and 8613812345678
	 * pass, while 12812345678 and the ten-digit 1381234567 fail.
	 */
	private boolean isValidPhoneNumber(String number) {
		return match(
				"^(0|86|17951)?(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$",
				number);
	}

	private Boolean match(String regex, String str) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mApi.cancelRegisterByPhoneCode(mPhoneNumber);
	}

	private class SendSmsCodeResponse implements
			BaseApi.ResponseListener<BindResult> {
		@Override
		public void onResponse(Result<BindResult> resp) {
			// A cancel may already have closed the dialog, hence the check before dismissing.
			if (mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			// A missing result body is handled like a refusal from the server: a toast and a
			// failure event, with no hand-off to the listener.
			if (resp == null || resp.data == null) {
				Toast.makeText(getActivity(), "获取验证码失败",
						Toast.LENGTH_SHORT).show();
				TCAgent.onEvent(getActivity(), "register_getyzm_fail");
			} else {
				if (resp.data.isSuccess()) {
					if (mListener != null) {
						mListener.onSubmitFinish(mPhoneNumber);
					}
					TCAgent.onEvent(getActivity(),
							"register_getyzm_success");
				} else {
					Toast.makeText(getActivity(), resp.data.msg,
							Toast.LENGTH_SHORT).show();
					TCAgent.onEvent(getActivity(), "register_getyzm_fail");
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			// Returns without a toast when the fragment is detached and getActivity() is null.
			if (getActivity() == null)
				return;
			Toast.makeText(getActivity(), "获取验证码失败", Toast.LENGTH_SHORT)
					.show();
			TCAgent.onEvent(getActivity(), "register_getyzm_fail");
		}
	}
}
