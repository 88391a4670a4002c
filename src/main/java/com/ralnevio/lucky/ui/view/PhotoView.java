package com.ralnevio.lucky.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Zoomable image view of the gallery screen.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView
{
	/**
	 * Only the attrs constructor exists, so this view is made from layouts.
	 */
	public PhotoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
