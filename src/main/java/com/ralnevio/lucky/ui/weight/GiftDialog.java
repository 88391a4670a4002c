/*
 * Centred dialog that an outside touch cannot close; tapping its gift view closes it and opens the
 * login screen from the host activity.
 */
package com.ralnevio.lucky.ui.weight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.ui.activity.LoginActivity;

public class GiftDialog extends Dialog implements View.OnClickListener
{
	private Activity mActivity;
	
	public GiftDialog(Activity context) {
		super(context,R.style.transparentDialog);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.new_user_dialog);
		getWindow().setGravity(Gravity.CENTER);
		initWidgets();
		// Assigned after initWidgets, which works because mActivity is read only in onClick, after
		// construction.
		mActivity=context;
	}
	
	private void initWidgets(){
		View v = findViewById(R.id.get_gift_view);
		v.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		// Any tap on the gift view both closes the dialog and starts login; there is no separate
		// close path.
		dismiss();
		mActivity.startActivity(new Intent(mActivity,LoginActivity.class));
	}

	@Override
	public void dismiss()
	{		
		super.dismiss();
	}

}
