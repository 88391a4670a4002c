package com.ralnevio.lucky.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The amount choices of the top-up screen; the listener is RadioGroup's.
 */
public class MyRadioGroup extends RadioGroup
{
	/**
	 * Only the attrs constructor exists, so this view is made from layouts.
	 */
	public MyRadioGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
