package com.ralnevio.lucky.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A full-height empty view that tells the soft keyboard opening or closing from its own height
 * changes; a width change (rotation) is not a keyboard.
 */
public class SoftKeyBoardSatusView extends View
{
	public interface SoftkeyBoardListener
	{
		void keyBoardStatus(int w, int h, int oldw, int oldh);

		void keyBoardVisable(int move);

		void keyBoardInvisable(int move);
	}

	private SoftkeyBoardListener mListener;

	public SoftKeyBoardSatusView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setSoftKeyBoardListener(SoftkeyBoardListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Skipped are calls with no listener, width changes, and the first layout, where oldh is
		// 0.
		if (mListener == null || oldw != w || oldh == 0)
			return;
		mListener.keyBoardStatus(w, h, oldw, oldh);
		// A shrinking view means the keyboard opened; for example 800 to 500 reports
		// keyBoardVisable(300). Equal heights report only keyBoardStatus.
		if (h < oldh)
			mListener.keyBoardVisable(oldh - h);
		else if (h > oldh)
			mListener.keyBoardInvisable(h - oldh);
	}
}
