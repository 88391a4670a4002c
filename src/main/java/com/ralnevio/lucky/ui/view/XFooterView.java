/*
 * Footer for a load-more list that inflates its own layout (arrow image, progress view, gear view
 * and hint text) and moves them through normal, ready and loading states via setState. The hint
 * for each state comes from the string given to the matching setter when it is non-empty,
 * otherwise from a string resource. Bottom margin and height on the inner layout let callers
 * stretch or collapse the footer.
 */
package com.ralnevio.lucky.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevio.lucky.R;

public class XFooterView extends LinearLayout
{
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;

	private View mLayout;
	private View mProgressBar;
	private View mGear;
	private TextView mHintView;
	private ImageView mHintImage;

	private Animation mRotateUpAnim;
	private Animation mRotateDownAnim;
	private Animation mGrarAnim;

	/**
	 * Duration in milliseconds of each arrow flip.
	 */
	private final int ROTATE_ANIM_DURATION = 180;

	private int mState = STATE_NORMAL;

	private String hintReadyRes;
	private String hintNormalRes;
	private String hintLoadingRes;
	
	public XFooterView(Context context)
	{
		super(context);
		initView(context);
	}

	public XFooterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	@SuppressLint("InflateParams")
	private void initView(Context context)
	{
		// The layout is inflated with no root, so it is given explicit params here;
		// setBottomMargin, hide and show cast these params to LinearLayout.LayoutParams, which
		// holds because they are set here.
		mLayout = LayoutInflater.from(context).inflate(R.layout.vw_footer,
				null);
		mLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		addView(mLayout);

		mProgressBar = mLayout.findViewById(R.id.footer_progressbar);
		mGear = mLayout.findViewById(R.id.footer_bar);
		mHintView = (TextView) mLayout.findViewById(R.id.footer_hint_text);
		mHintImage = (ImageView) mLayout.findViewById(R.id.footer_arrow);

		// Turns the arrow from 0 to 180 degrees about its centre, and fillAfter keeps it flipped;
		// mRotateDownAnim turns it back.
		mRotateUpAnim = new RotateAnimation(0.0f, 180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateUpAnim.setFillAfter(true);
		mRotateDownAnim = new RotateAnimation(180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateDownAnim.setFillAfter(true);

		// gear
		mGrarAnim = new RotateAnimation(0.0f, -360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		// Linear timing with an effectively endless repeat gives a steady counter-clockwise spin
		// of one turn every 1200 ms.
		mGrarAnim.setInterpolator(new LinearInterpolator());
		mGrarAnim.setDuration(1200);
		mGrarAnim.setFillAfter(true);
		mGrarAnim.setRepeatCount(Integer.MAX_VALUE); // unlimit
	}

	public void setState(int state)
	{
		// Repeating the current state returns early, so running animations are not restarted.
		if (state == mState)
			return;

		// Loading clears the arrow's animation before hiding it, so the fillAfter rotation does
		// not linger; every other state shows the arrow, hides the progress view and stops the
		// gear.
		if (state == STATE_LOADING)
		{
			mHintImage.clearAnimation();
			mHintImage.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mHintView.setVisibility(View.VISIBLE);			
			String s = TextUtils.isEmpty(hintLoadingRes)?getContext().getString(R.string.footer_hint_load_loading):hintLoadingRes;
			mHintView.setText(s);
		} else
		{
			mHintView.setVisibility(View.VISIBLE);
			mHintImage.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mGear.clearAnimation();
		}

		switch (state)
		{
		case STATE_NORMAL:
			// Coming from ready rotates the arrow back down, while coming from loading just clears
			// it so the arrow reappears at rest.
			if (mState == STATE_READY)
			{
				mHintImage.startAnimation(mRotateDownAnim);
			}
			if (mState == STATE_LOADING)
			{
				mHintImage.clearAnimation();
			}
			String s = TextUtils.isEmpty(hintNormalRes)?getContext().getString(R.string.footer_hint_load_normal):hintNormalRes;
			mHintView.setText(s);
			break;
		case STATE_READY:
			if (mState != STATE_READY)
			{
				mHintImage.clearAnimation();
				// Clearing first drops any rotation still held by fillAfter before the flip
				// starts.
				mHintImage.startAnimation(mRotateUpAnim);
				String hint = TextUtils.isEmpty(hintReadyRes)?getContext().getString(R.string.footer_hint_load_ready):hintReadyRes;
				mHintView.setText(hint);
			}
			break;
		case STATE_LOADING:
			break;
		}

		// Updated last so the branches above can compare against the previous state.
		mState = state;
	}

	public void setBottomMargin(int height)
	{
		// Negative values are ignored, so this method never sets a margin below zero.
		if (height < 0)
			return;
		LayoutParams lp = (LayoutParams) mLayout.getLayoutParams();
		lp.bottomMargin = height;
		mLayout.setLayoutParams(lp);
	}

	/**
	 * return bottom margin
	 */
	public int getBottomMargin()
	{
		LayoutParams lp = (LayoutParams) mLayout.getLayoutParams();
		return lp.bottomMargin;
	}

	/**
	 * normal status
	 */
	public void normal()
	{
		// Only visibility changes here; mState is untouched, so a later setState still compares
		// against the earlier state.
		mHintView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
	}

	/**
	 * loading status
	 */
	public void loading()
	{
		mHintView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	// hide
	public void hide()
	{
		LayoutParams lp = (LayoutParams) mLayout.getLayoutParams();
		// A height of 0 collapses the footer while keeping it attached; show restores
		// WRAP_CONTENT.
		lp.height = 0;
		mLayout.setLayoutParams(lp);
	}

	// show
	public void show()
	{
		LayoutParams lp = (LayoutParams) mLayout.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		mLayout.setLayoutParams(lp);
	}


	public void setHintReadyText(String hintReadyText)
	{
		hintReadyRes=hintReadyText;
		// Null or empty text clears the override, so setState falls back to the resource, but the
		// text currently shown is left as it is.
		if(!TextUtils.isEmpty(hintReadyText))mHintView.setText(hintReadyText);
	}

	public void setHintNormalText(String hintNormalText)
	{	
		hintNormalRes=hintNormalText;
		if(!TextUtils.isEmpty(hintNormalText))mHintView.setText(hintNormalText);
	}

	public void setHintLoadingText(String hintLoadingText)
	{
		hintLoadingRes=hintLoadingText;
		if(!TextUtils.isEmpty(hintLoadingText))mHintView.setText(hintLoadingText);
	}
}
