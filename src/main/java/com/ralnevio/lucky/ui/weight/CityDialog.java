/*
 * Bottom sheet wrapping a CityPicker, where cancel only closes the dialog. Confirm joins the
 * picker's province, city and area names with single spaces, trims the ends, passes the result to
 * the listener and closes.
 */
package com.ralnevio.lucky.ui.weight;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.ui.view.CityPicker;

public class CityDialog extends Dialog implements View.OnClickListener
{
	private CityPicker mPicker;
	private View mConfirm;
	private View mCancel;
	private OnCitySelectListener mListener;
	public interface OnCitySelectListener
	{
		void onSelect(String city);
	}
	
	public CityDialog(Activity context,OnCitySelectListener listener) {
		super(context,R.style.transparentDialog);
		// Only the two buttons close this dialog.
		setCanceledOnTouchOutside(false);
		mListener=listener;
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		setContentView(R.layout.citys);
		getWindow().setGravity(Gravity.BOTTOM);
		LayoutParams lp = getWindow().getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		initWidgets();
	}
	
	private void initWidgets(){
		mPicker=(CityPicker) findViewById(R.id.citypicker);
		mConfirm=findViewById(R.id.city_confrim);
		mCancel=findViewById(R.id.city_cancel);
		mConfirm.setOnClickListener(this);
		mCancel.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		if(v==mCancel){
			dismiss();
		}
		if(v==mConfirm){
			// Trimming removes only the outer spaces; for example province "P", empty city and
			// area "A" give "P  A", with a double space inside.
			StringBuilder sb=new StringBuilder();
			sb.append(mPicker.getProvinceName());
			sb.append(" ");
			sb.append(mPicker.getCityName());
			sb.append(" ");
			sb.append(mPicker.getAreaName());
			// The listener is optional; with none, confirm just closes.
			if(mListener!=null)mListener.onSelect(sb.toString().trim());
			dismiss();
		}
	}
}
