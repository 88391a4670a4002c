/*
 * Bottom sheet collecting a nickname and a party password. The request button validates both
 * fields and, only when both are non-empty, closes the dialog and hands them to the listener.
 */
package com.ralnevio.lucky.ui.weight;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import com.ralnevio.lucky.R;

public class JoinPartyDialog extends Dialog implements View.OnClickListener
{
	private OnJoinRequestListener mListener;
	private EditText mPwd;
	private EditText mNick;

	public JoinPartyDialog(final Activity context, OnJoinRequestListener listener)
	{
		super(context, R.style.transparentDialog);
		// Outside touches are ignored so typed input is not lost by accident.
		setCanceledOnTouchOutside(false);
		mListener = listener;
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		setContentView(R.layout.party_join);
		getWindow().setGravity(Gravity.BOTTOM);
		LayoutParams lp = getWindow().getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		initWidgets();
	}

	private void initWidgets()
	{
		mNick = (EditText) findViewById(R.id.party_person_nick);
		mPwd = (EditText) findViewById(R.id.party_password);
		findViewById(R.id.join_party_request).setOnClickListener(this);
		findViewById(R.id.join_party_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Close dismisses at once; the request dismisses only once its input passes the checks, so
		// a validation toast leaves the dialog open with the input kept.
		if (v.getId() == R.id.join_party_close)
			dismiss();
		if (v.getId() == R.id.join_party_request)
		{
			requestJoinParty();
		}
	}

	private void requestJoinParty()
	{
		// The nickname is trimmed, so a whitespace-only nickname counts as empty, but the password
		// is kept as typed, so one made only of spaces passes the check.
		String nick = mNick.getText().toString().trim();
		String pwd = mPwd.getText().toString();
		// The nickname is checked first and only one toast shows; with both fields empty, only the
		// nickname message appears.
		if (TextUtils.isEmpty(nick))
		{
			Toast.makeText(getContext(), "发起者昵称不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(pwd))
		{
			Toast.makeText(getContext(), "聚会密码不能为空", Toast.LENGTH_SHORT).show();
		} else
		{
			// Dismissing first means the listener runs with the dialog already closed.
			dismiss();
			if (mListener != null)
				mListener.onConfirm(nick, pwd);
		}
	}

	public interface OnJoinRequestListener
	{
		void onConfirm(String nick, String pwd);
	}
}
