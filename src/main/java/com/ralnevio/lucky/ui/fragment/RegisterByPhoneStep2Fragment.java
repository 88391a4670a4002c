/*
 * Drives the second registration screen: it shows the target number, runs a 120-second countdown
 * that blocks resending the SMS code, and submits the entered code for checking. The countdown
 * lives in lastTime, a SystemClock.elapsedRealtime() stamp, together with currentState (PENDING or
 * SENDING). While SENDING, updateState shows the remaining seconds and posts a one-second Handler
 * message, and the message's callback re-evaluates the state, so ticks continue until the limit
 * passes. onDestroyView writes the stamp to SharedPreferences and onCreateView reads it back, so a
 * recreated view resumes the same countdown. Each request has its own cancellable progress dialog
 * that cancels its own call.
 */
package com.ralnevio.lucky.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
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

public class RegisterByPhoneStep2Fragment extends Fragment implements
		View.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * SENDING means a code was requested less than VER_TIME_LIMIT ago and resend stays disabled;
	 * PENDING means resend is allowed.
	 */
	private static final int SENDING = 2;
	private static final int PENDING = 1;
	private int currentState = PENDING;
	private static final String VERIFICATION_SP_NAME = "verification_info";
	private static final String SP_KEY_TIMESTAMP = "register_timestamp";
	private UserApi mApi = new UserApi();
	private EditText mCodeEdit;
	private TextView mPhoneText;
	private TextView mCountDownText;
	private RegisterByPhoneActivity.OnSubmitListener mListener;
	private ProgressDialog mBindProgressDialog;
	private ProgressDialog mGetCodeDialog;
	private String mPhoneNumber = "";
	private String mCode = "";
	private View mResendCodeBtn;
	private View mSubmit;
	private Handler mHandler;
	private static final int VER_TIME_LIMIT = 120 * 1000;
	private long lastTime;

	public void setOnSubmitListener(RegisterByPhoneActivity.OnSubmitListener listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public String getCode() {
		return mCode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.register_by_phone_step_2, null);
		mGetCodeDialog = new ProgressDialog(getActivity());
		mGetCodeDialog.setOnCancelListener(this);
		mGetCodeDialog.setMessage("请稍后");
		mBindProgressDialog = new ProgressDialog(getActivity());
		mBindProgressDialog.setOnCancelListener(new BindCancelListener());
		mBindProgressDialog.setMessage("请稍后");
		mHandler = new Handler(new DelayDisplayTime());
		initViews(root);
		// Order matters here: the saved stamp is loaded first, then checkSendState derives the
		// state from it, then updateState applies that state to the views.
		restoreLastTime();
		checkSendState();
		updateState();
		return root;
	}

	/**
	 * Shows the number and starts a fresh countdown from now, as getSmsCode does, but sends no
	 * request itself. The text is set only once the views exist.
	 */
	public void setPhoneNumber(String phone) {
		mPhoneNumber = phone;
		if (mPhoneText != null) {
			mPhoneText.setText(Html.fromHtml(getString(
					R.string.receiver_phone_number, mPhoneNumber)));
		}
		currentState = SENDING;
		lastTime = SystemClock.elapsedRealtime();
		updateState();
	}

	private void initViews(View root) {
		mPhoneText = (TextView) root.findViewById(R.id.step_2_phone_text);
		// The countdown text and resend button are looked up in the host activity's view
		// hierarchy, not in this fragment's layout. The activity layout must therefore contain
		// them, and the fragment must be attached at this point.
		mCountDownText = (TextView) getActivity().findViewById(
				R.id.sms_code_countdown);
		mResendCodeBtn = getActivity().findViewById(R.id.sms_code_text);
		mCodeEdit = (EditText) root.findViewById(R.id.eidt_verification_code);
		mSubmit = root.findViewById(R.id.submit_verification_code);
		mResendCodeBtn.setOnClickListener(this);
		mSubmit.setOnClickListener(this);
	}

	private void updateState() {
		if (currentState == PENDING) {
			mCountDownText.setVisibility(View.GONE);
			mResendCodeBtn.setEnabled(true);
		} else {
			updateText();
			mCountDownText.setVisibility(View.VISIBLE);
			mResendCodeBtn.setEnabled(false);
			// Posts the next tick one second ahead. DelayDisplayTime calls back into updateState,
			// which posts again while the state is still SENDING, so the ticks stop once the state
			// flips to PENDING.
			mHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	private void getSmsCode() {
		if (TextUtils.isEmpty(mPhoneNumber)) {
			return;
		}
		mGetCodeDialog.show();
		// The countdown starts when the request is sent, not when it succeeds. Neither response
		// callback resets it, so a failed send still waits out the limit.
		currentState = SENDING;
		lastTime = SystemClock.elapsedRealtime();
		updateState();
		mApi.getRegisterByPhoneCode(mPhoneNumber,
				new SendSmsCodeResponse());
	}

	private void updateText() {
		// Remaining seconds of the resend countdown
		long time = VER_TIME_LIMIT / 1000
				- (SystemClock.elapsedRealtime() - lastTime) / 1000;
		mCountDownText.setText(String.valueOf(time));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only a running countdown is persisted; otherwise 0 is stored.
		long time = 0;
		if (currentState == SENDING) {
			time = lastTime;
		}
		saveTime(time);
	}

	@Override
	public void onClick(View v) {
		if (v == mSubmit) {
			verifyCode();
		} else if (v == mResendCodeBtn) {
			getSmsCode();
		}
	}

	private void verifyCode() {
		mCode = mCodeEdit.getText().toString().trim();
		if (TextUtils.isEmpty(mCode)) {
			mCodeEdit.setError(getErrorStringSpanable(getString(R.string.err_empty_sms_code)));
			return;
		}

		mBindProgressDialog.show();
		mApi.registerVerify(mPhoneNumber, mCode, new VerifyCodeResult());
		TCAgent.onEvent(getActivity(), "register_enteryzm");
	}

	private boolean checkSendState() {
		boolean isOut = isOutdate();
		if (isOut) {
			currentState = PENDING;
		} else {
			currentState = SENDING;
		}
		return isOut;
	}

	private boolean isOutdate() {
		// a time after now was saved before the device restarted
		return SystemClock.elapsedRealtime() - lastTime >= VER_TIME_LIMIT || SystemClock.elapsedRealtime() < lastTime;
	}

	@SuppressWarnings("unused")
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

	private SpannableStringBuilder getErrorStringSpanable(String errorString) {
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(
				errorString);
		ssbuilder.setSpan(fgcspan, 0, errorString.length(), 0);
		return ssbuilder;
	}

	private void restoreLastTime() {
		lastTime = getActivity().getSharedPreferences(VERIFICATION_SP_NAME, Context.MODE_PRIVATE)
				.getLong(SP_KEY_TIMESTAMP, 0);
	}

	private void saveTime(long time) {
		SharedPreferences settings = getActivity().getSharedPreferences(
				VERIFICATION_SP_NAME, Context.MODE_PRIVATE);
		settings.edit().putLong(SP_KEY_TIMESTAMP, time).commit();
	}

	private class VerifyCodeResult implements BaseApi.ResponseListener<BindResult> {

		@Override
		public void onResponse(Result<BindResult> resp) {
			if (mBindProgressDialog.isShowing())
				mBindProgressDialog.dismiss();
			if (resp == null || resp.data == null) {
				Toast.makeText(getActivity(), "提交验证码失败", Toast.LENGTH_SHORT).show();
			} else {
				if (resp.data.isSuccess()) {
					if (mListener != null) {
						mListener.onSubmitFinish(mCode);
					}
				} else {
					Toast.makeText(getActivity(), resp.data.msg,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	
		@Override
		public void onErrorResponse(VolleyError error) {
			if (mBindProgressDialog.isShowing())
				mBindProgressDialog.dismiss();
			Toast.makeText(getActivity(), "提交验证码失败", Toast.LENGTH_SHORT).show();
		}
		
	}

	

	private class SendSmsCodeResponse implements
			BaseApi.ResponseListener<BindResult> {
		@Override
		public void onResponse(Result<BindResult> resp) {
			// Success is silent here, since the countdown already started in getSmsCode; only
			// failures produce a toast.
			mGetCodeDialog.dismiss();
			if (resp == null || resp.data == null) {
				Toast.makeText(getActivity(), "提交验证失败",
						Toast.LENGTH_SHORT).show();
			} else {
				if (!resp.data.isSuccess()) {
					Toast.makeText(getActivity(), resp.data.msg,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mGetCodeDialog.dismiss();
			Toast.makeText(getActivity(), "提交验证失败", Toast.LENGTH_SHORT)
					.show();
		}
	}

	private class DelayDisplayTime implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			checkSendState();
			updateState();
			return true;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the send-code dialog cancels the code request for this number. The verify
		// dialog uses BindCancelListener instead, which cancels the verify call.
		mApi.cancelRegisterByPhoneCode(mPhoneNumber);
	}

	private class BindCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			mApi.cancelRegisterVerify(mPhoneNumber, mCode);
		}

	}
}
