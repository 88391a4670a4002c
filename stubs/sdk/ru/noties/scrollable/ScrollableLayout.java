// Replacement for ru.noties.scrollable (not served): its one child is laid out as tall as this layout
// plus the part above the draggable view. A drag up scrolls that part away before the content
// scrolls; a drag down brings it back once the content is at its top.
package ru.noties.scrollable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class ScrollableLayout extends FrameLayout {
    private final int mTouchSlop;
    private View mDraggableView;
    private OnScrollChangedListener mScrollChangedListener;
    private CanScrollVerticallyDelegate mCanScrollDelegate;
    private int mMaxScrollY;
    private float mLastY;
    private boolean mDragging;

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDraggableView(View view) {
        mDraggableView = view;
        requestLayout();
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mScrollChangedListener = listener;
    }

    public void setCanScrollVerticallyDelegate(CanScrollVerticallyDelegate delegate) {
        mCanScrollDelegate = delegate;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mDraggableView == null || getChildCount() == 0) {
            return;
        }
        View child = getChildAt(0);
        int top = 0;
        for (View v = mDraggableView; v != child; v = (View) v.getParent()) {
            top += v.getTop();
        }
        mMaxScrollY = top;
        child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(b - t + top, MeasureSpec.EXACTLY));
        child.layout(0, 0, r - l, b - t + top);
        scrollTo(0, Math.min(getScrollY(), mMaxScrollY));
    }

    private boolean canScrollSelf(float dy) {
        if (dy > 0) {
            return getScrollY() < mMaxScrollY;
        }
        return getScrollY() > 0 && (mCanScrollDelegate == null || !mCanScrollDelegate.canScrollVertically(-1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastY = ev.getY();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging) {
            float dy = mLastY - ev.getY();
            if (Math.abs(dy) > mTouchSlop && canScrollSelf(dy)) {
                mDragging = true;
                mLastY = ev.getY();
            }
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only drags move the scroll: on release it stops where it is, without the fling that the
        // library's ScrollableLayout runs after a fast swipe.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int y = (int) (getScrollY() + mLastY - ev.getY());
            scrollTo(0, Math.max(0, Math.min(mMaxScrollY, y)));
        }
        mLastY = ev.getY();
        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollChangedListener != null) {
            mScrollChangedListener.onScrollChanged(t, oldt, mMaxScrollY);
        }
    }
}
