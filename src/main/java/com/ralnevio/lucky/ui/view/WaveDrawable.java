/*
 * Keeps one float, mWave, cycling from 0 to 1 every 1500 ms through a repeating ValueAnimator;
 * each update stores it and invalidates, and draw turns it into the wave's radius and alpha.
 * Nothing moves until startAnimation is called, and setWaveInterpolator shapes how mWave runs
 * through each cycle.
 */
package com.ralnevio.lucky.ui.view;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

/**
 * A filled circle in the middle of the bounds with a wave of the same colour that keeps growing
 * out of it to the given radius and fading.
 */
public class WaveDrawable extends Drawable
{
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mRadius;
	private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0f, 1f);
	private float mWave;

	public WaveDrawable(int color, int radius)
	{
		mPaint.setColor(color);
		mRadius = radius;
		mAnimator.setDuration(1500);
		mAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				mWave = (Float) animation.getAnimatedValue();
				invalidateSelf();
			}
		});
	}

	public void setWaveInterpolator(Interpolator interpolator)
	{
		mAnimator.setInterpolator(interpolator);
	}

	public void startAnimation()
	{
		mAnimator.start();
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect b = getBounds();
		// The core is 70% of mRadius: with mRadius 100 and mWave 0.5 the wave's radius is 70 + 30
		// × 0.5 = 85 and its alpha (int)(255 × 0.5) = 127.
		float core = mRadius * 0.7f;
		mPaint.setAlpha((int) (255 * (1 - mWave)));
		canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), core + (mRadius - core) * mWave, mPaint);
		// The wave is drawn first so the opaque core covers its inner part; alpha goes back to 255
		// because mPaint is shared.
		mPaint.setAlpha(255);
		canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), core, mPaint);
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
		mPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
