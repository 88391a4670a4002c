/*
 * Bottom sheet showing how many bonuses can be taken, with a share button and a cancel button. A
 * SharedDialog is built up front from the given ShareInfo. Share shows that dialog on top, while
 * cancel closes this one.
 */
package com.ralnevio.lucky.ui.weight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.shared.ShareInfo;
import com.ralnevio.lucky.shared.SharedDialog;

public class BonusDialog extends Dialog implements View.OnClickListener {

	private TextView mTakeBonusCount;
	private View mShareTo;
	private View mSharedCancel;
	
	private SharedDialog mSharedDialog;
	
	public BonusDialog(Activity context, int count, ShareInfo info) {
		super(context, R.style.transparentDialog);
		// Created once per bonus dialog with its share info set before any show, so repeated share
		// taps reuse the same instance.
		mSharedDialog=new SharedDialog(context, null);
		mSharedDialog.setShareInfo(info);
		// Outside touches do not close the dialog; only the cancel button does.
		setCanceledOnTouchOutside(false);
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		setContentView(R.layout.share_redpack_dialog);
		getWindow().setGravity(Gravity.BOTTOM);
		LayoutParams lp = getWindow().getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		initWidgets(context, count);
	}

	private void initWidgets(Context ctx, int count) {
		mTakeBonusCount = (TextView) findViewById(R.id.free_bonus_count);
		mShareTo = findViewById(R.id.share_to);
		mSharedCancel = findViewById(R.id.share_cancel);
		mShareTo.setOnClickListener(this);
		mSharedCancel.setOnClickListener(this);
		// The count is passed as the format argument of many_bonus, so a count of 3 fills the
		// resource's placeholder with 3.
		mTakeBonusCount.setText(ctx.getString(R.string.many_bonus, count));
	}

	@Override
	public void onClick(View v) {
		if (v == mShareTo) {
			// Sharing leaves this dialog open underneath.
			mSharedDialog.show();
		} else if (v == mSharedCancel) {
			BonusDialog.this.dismiss();
		}
	}

	@Override
	public void dismiss() {
		
		super.dismiss();
	}
	
}
