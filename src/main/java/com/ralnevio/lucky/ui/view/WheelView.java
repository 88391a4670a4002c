/*
 * mPos is the centre item as a fractional index. A drag shifts it by the finger distance over the
 * row height, and on release a Scroller carries on in pixels (mPos times row height), either
 * flinging or gliding to the nearest row. FlingRunnable copies the scroller back into mPos each
 * frame and reports endSelect when it stops. setPos clamps mPos and raises selecting when the
 * rounded index changes, and onDraw lays the rows out around mPos.
 */
package com.ralnevio.lucky.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.ralnevio.lucky.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel showing a few items with the selected one in the middle. Dragging reports
 * selecting, and the item it snaps to (or the one given to setDefault) is reported by endSelect.
 */
public class WheelView extends View {

    private static final int SHOW_COUNT = 5;

    private List<String> mData = new ArrayList<String>();
    /**
     * 2.4 puts item 2 at 0.4 row heights above the centre line.
     */
    private float mPos;
    private int mSelected;
    private float mLastY;
    private float mTextSize;
    private int mMinFling;
    private int mMaxFling;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Scroller mScroller;
    private VelocityTracker mTracker;
    private FlingRunnable mFling = new FlingRunnable();
    private OnSelectListener mListener;

    public interface OnSelectListener {
        void endSelect(int id, String text);

        void selecting(int id, String text);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mMinFling = vc.getScaledMinimumFlingVelocity();
        mMaxFling = vc.getScaledMaximumFlingVelocity();
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mListener = listener;
    }

    public void setData(List<String> data) {
        // Stops a running fling so it can't move mPos over the new list; no listener is called.
        mScroller.forceFinished(true);
        removeCallbacks(mFling);
        mData = data;
        mPos = 0;
        mSelected = 0;
        invalidate();
    }

    public void setDefault(int index) {
        // An out-of-range index is ignored; a valid one jumps without animation and reports
        // endSelect at once, never selecting.
        if (index < 0 || index >= mData.size()) {
            return;
        }
        mScroller.forceFinished(true);
        removeCallbacks(mFling);
        mPos = index;
        mSelected = index;
        invalidate();
        if (mListener != null) {
            mListener.endSelect(index, mData.get(index));
        }
    }

    public int getListSize() {
        return mData.size();
    }

    private int itemHeight() {
        // Five rows fill the height; the floor of 1 keeps the divisions by it off zero before
        // layout.
        return Math.max(1, getHeight() / SHOW_COUNT);
    }

    private void setPos(float pos) {
        // The ends are hard stops; selecting fires only when the rounded index changes, e.g. 1.4
        // to 1.6 moves it from 1 to 2.
        mPos = Math.max(0, Math.min(pos, mData.size() - 1));
        int index = Math.round(mPos);
        if (index != mSelected) {
            mSelected = index;
            if (mListener != null) {
                mListener.selecting(index, mData.get(index));
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData.isEmpty()) {
            return false;
        }
        if (mTracker == null) {
            mTracker = VelocityTracker.obtain();
        }
        mTracker.addMovement(event);
        int h = itemHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                removeCallbacks(mFling);
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up raises mPos: 30 px with 60 px rows adds 0.5.
                setPos(mPos + (mLastY - event.getY()) / h);
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracker.computeCurrentVelocity(1000, mMaxFling);
                int vy = (int) mTracker.getYVelocity();
                mTracker.recycle();
                mTracker = null;
                int y = Math.round(mPos * h);
                if (Math.abs(vy) > mMinFling) {
                    // Velocity is negated since a downward fling lowers the position; the range is
                    // the list's pixel span and the end is rounded to a whole row, e.g. 250 with
                    // 60 px rows becomes 240.
                    mScroller.fling(0, y, 0, -vy, 0, 0, 0, (mData.size() - 1) * h);
                    mScroller.setFinalY(Math.round((float) mScroller.getFinalY() / h) * h);
                } else {
                    // A slow release glides to the nearest row: mPos 2.4 with 60 px rows scrolls
                    // from 144 to 120.
                    mScroller.startScroll(0, y, 0, Math.round(mPos) * h - y);
                }
                // Posted on both branches, so endSelect fires even when the release is already on
                // a row.
                ViewCompat.postOnAnimation(this, mFling);
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = itemHeight();
        float cy = getHeight() / 2f;
        mPaint.setColor(getResources().getColor(R.color.divider_light));
        canvas.drawLine(0, cy - h / 2f, getWidth(), cy - h / 2f, mPaint);
        canvas.drawLine(0, cy + h / 2f, getWidth(), cy + h / 2f, mPaint);
        // One extra row past the five on each side keeps partly visible edge rows drawn while
        // scrolling.
        int first = Math.max(0, (int) mPos - SHOW_COUNT / 2 - 1);
        int last = Math.min(mData.size() - 1, (int) mPos + SHOW_COUNT / 2 + 1);
        for (int i = first; i <= last; i++) {
            String text = mData.get(i);
            mPaint.setTextSize(mTextSize);
            float w = mPaint.measureText(text);
            if (w > getWidth()) {
                mPaint.setTextSize(mTextSize * getWidth() / w);
            }
            mPaint.setColor(getResources().getColor(i == mSelected ? R.color.acc_text : R.color.acc_text_light));
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs on
            // the row's middle.
            float y = cy + (i - mPos) * h - (fm.ascent + fm.descent) / 2;
            canvas.drawText(text, getWidth() / 2f, y, mPaint);
        }
    }

    private class FlingRunnable implements Runnable {
        @Override
        public void run() {
            // While the scroll runs, its y over the row height becomes mPos again; once it
            // finishes, the settled row is reported.
            if (mScroller.computeScrollOffset()) {
                setPos((float) mScroller.getCurrY() / itemHeight());
                ViewCompat.postOnAnimation(WheelView.this, this);
            } else if (mListener != null) {
                mListener.endSelect(mSelected, mData.get(mSelected));
            }
        }
    }
}
