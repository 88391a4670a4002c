/*
 * Top-anchored dialog inflated from integral_layout that slides in through the window animation.
 * It keeps its root view so callers can route taps on the whole content to their own handler.
 */
package com.ralnevio.lucky.ui.weight;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralnevio.lucky.R;

public class NewUserDialog extends Dialog {

	private View view;

	public NewUserDialog(Context context) {
		super(context, R.style.transparentDialog);
		setContentView(R.layout.integral_layout);
		// Found once here so setOnClickListener can be called before show; passing null removes
		// the handler.
		view = findViewById(R.id.integral_layout);
		getWindow().setWindowAnimations(R.style.dialogWindowAnimSlide);
		Window window = getWindow();
		WindowManager.LayoutParams wparams = window.getAttributes();
		wparams.gravity = Gravity.TOP;
		window.setAttributes(wparams);
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		view.setOnClickListener(onClickListener);
	}

}
