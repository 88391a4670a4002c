/*
 * Shows a full-width sheet anchored to the bottom with camera, gallery and cancel choices. The
 * constructor styles the window, inflates the layout and wires the three buttons. onClick then
 * reports the chosen source to the pick listener before dismissing.
 */
package com.ralnevio.lucky.ui.view;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.ralnevio.lucky.R;

public class ImageDialog extends AppCompatDialog implements View.OnClickListener
{
	public interface OnPickListener
	{
		/**
		 * Interface fields are implicitly static and final; these are the values handed to onPick.
		 */
		public int FROM_CAMERA = 1;
		public int FROM_GALLERY = 2;
		
		void onPick(int from);
	}
	
	private View mFromCamera;
	private View mFromGallery;
	private View mCancel;
	
	public OnPickListener onPickListener;
	
	public void setOnPickListener(OnPickListener onPickListener)
	{
		this.onPickListener = onPickListener;
	}
	
	public ImageDialog(Context context)
	{
		super(context,R.style.transparentDialog);
		// A touch outside closes the dialog without any onPick call, just like cancel.
		setCanceledOnTouchOutside(true);
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		setContentView(R.layout.dialog_avatar);
		getWindow().setGravity(Gravity.BOTTOM);
		// The window attributes are read, changed and written back so the sheet spans the screen
		// width and wraps its height.
		LayoutParams lp = getWindow().getAttributes();
		lp.width=LayoutParams.MATCH_PARENT;
		lp.height=LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		// This must come after setContentView, because findViewById searches the content set
		// there.
		initWidgets();
	}
	
	private void initWidgets()
	{
		mFromCamera=findViewById(R.id.from_camera);
		mFromGallery=findViewById(R.id.from_gallery);
		mCancel=findViewById(R.id.cancel);
		mFromGallery.setOnClickListener(this);
		mFromCamera.setOnClickListener(this);
		mCancel.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		// Matches by reference against the stored views; the listener is optional, and every
		// branch dismisses.
		if(v==mFromCamera){
			if(onPickListener!=null)onPickListener.onPick(OnPickListener.FROM_CAMERA);
			ImageDialog.this.dismiss();
		}else if(v==mFromGallery){
			if(onPickListener!=null)onPickListener.onPick(OnPickListener.FROM_GALLERY);
			ImageDialog.this.dismiss();
		}else if(v==mCancel){
			ImageDialog.this.dismiss();
		}
	}
	
}
