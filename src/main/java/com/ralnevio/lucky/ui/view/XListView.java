/*
 * Touch moves go through onTouchEvent. With the first row in view, pulling down grows the header
 * container's height; with the last row in view, pulling up grows the footer's bottom margin. On
 * release, a header at full content height starts a refresh and stays open, a shorter one
 * collapses, and a footer margin past 50 starts a load. mPullRefreshing and mPullLoading block
 * repeats until the caller calls stopRefresh or stopLoadMore. The list is its own scroll listener,
 * used for auto load, and it forwards every event to the caller's.
 */
package com.ralnevio.lucky.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevio.lucky.R;

/**
 * ListView with pull-to-refresh and load-more. It adds one header of its own (the refresh header),
 * so list positions of the caller's rows start at 1; the footer is an XFooterView.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener
{
	public interface IXListViewListener
	{
		void onRefresh();

		void onLoadMore();
	}

	// a pull moves the header or footer by the finger distance divided by this
	private static final float OFFSET_RADIO = 1.8f;
	/**
	 * Footer margin, in pixels, past which a release starts a load.
	 */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	private IXListViewListener mListener;
	private OnScrollListener mScrollListener;
	private View mHeaderContainer;
	private View mHeaderContent;
	private View mHeaderArrow;
	private View mHeaderProgress;
	private TextView mHeaderHint;
	/**
	 * Full content height from the layout params; the container reaching it marks the pull as
	 * ready, so header_content needs a fixed height there.
	 */
	private int mHeaderHeight;
	private XFooterView mFooterView;

	/**
	 * -1 means no down event since the last release, and the next move then counts as zero
	 * distance.
	 */
	private float mLastY = -1;
	private int mScrollDirection;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mEnableAutoLoad;

	public XListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		View header = LayoutInflater.from(context).inflate(R.layout.vw_header, this, false);
		mHeaderContainer = header.findViewById(R.id.header_container);
		mHeaderContent = header.findViewById(R.id.header_content);
		mHeaderArrow = header.findViewById(R.id.header_arrow);
		mHeaderProgress = header.findViewById(R.id.header_progressbar);
		mHeaderHint = (TextView) header.findViewById(R.id.header_hint_text);
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		addHeaderView(header, null, false);

		mFooterView = new XFooterView(context);
		// The footer stays hidden until setPullLoadEnable(true).
		mFooterView.hide();
		addFooterView(mFooterView, null, false);
		// Registered through super because the override below only stores the caller's listener,
		// which gets events forwarded from here.
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener)
	{
		mListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l)
	{
		mScrollListener = l;
	}

	public void setPullRefreshEnable(boolean enable)
	{
		mEnablePullRefresh = enable;
		// INVISIBLE rather than GONE keeps the content's space inside the container.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable)
	{
		mEnablePullLoad = enable;
		if (enable)
		{
			mFooterView.show();
			mFooterView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startLoadMore();
				}
			});
		} else
		{
			mFooterView.hide();
			mFooterView.setOnClickListener(null);
		}
	}

	public void setAutoLoadEnable(boolean enable)
	{
		mEnableAutoLoad = enable;
	}

	/**
	 * Footer hints for the normal, ready and loading states; an empty text keeps the default.
	 */
	public void setLoadText(String normal, String ready, String loading)
	{
		mFooterView.setHintReadyText(ready);
		mFooterView.setHintLoadingText(loading);
		mFooterView.setHintNormalText(normal);
	}

	/**
	 * 1 while the finger moves down the screen, -1 while it moves up.
	 */
	public int getScrollDirection()
	{
		return mScrollDirection;
	}

	/**
	 * Shows the refresh header and calls onRefresh, as if the user had pulled.
	 */
	public void autoRefresh()
	{
		// A refresh already running is left alone, so onRefresh isn't called twice.
		if (!mPullRefreshing)
		{
			startRefresh();
		}
	}

	public void stopRefresh()
	{
		if (mPullRefreshing)
		{
			mPullRefreshing = false;
			// setHeaderHeight reads mPullRefreshing, so clearing it first puts the arrow and the
			// pull hint back.
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore()
	{
		if (mPullLoading)
		{
			mPullLoading = false;
			mFooterView.setState(XFooterView.STATE_NORMAL);
		}
	}

	private void startRefresh()
	{
		mPullRefreshing = true;
		// The flag is set before the height so the header shows the progress bar and the
		// refreshing text.
		setHeaderHeight(mHeaderHeight);
		if (mListener != null)
			mListener.onRefresh();
	}

	private void startLoadMore()
	{
		// Clicks, pulls and idle scrolls during a load are dropped until stopLoadMore.
		if (mPullLoading)
			return;
		mPullLoading = true;
		mFooterView.setState(XFooterView.STATE_LOADING);
		if (mListener != null)
			mListener.onLoadMore();
	}

	private int getHeaderHeight()
	{
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderHeight(int height)
	{
		// Negative heights clamp to 0, but readiness is judged from the height asked for.
		mHeaderContainer.getLayoutParams().height = Math.max(height, 0);
		mHeaderContainer.requestLayout();
		boolean ready = height >= mHeaderHeight;
		mHeaderArrow.setVisibility(mPullRefreshing ? View.INVISIBLE : View.VISIBLE);
		// With a 60 px content height, a 70 px pull flips the arrow and shows release_to_refresh,
		// while a 40 px pull shows pull_to_refresh.
		mHeaderArrow.setRotation(ready ? 180 : 0);
		mHeaderProgress.setVisibility(mPullRefreshing ? View.VISIBLE : View.INVISIBLE);
		mHeaderHint.setText(mPullRefreshing ? R.string.refreshing
				: ready ? R.string.release_to_refresh : R.string.pull_to_refresh);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// a row that takes the touch keeps the down event from onTouchEvent
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			mLastY = ev.getRawY();
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen coordinates, so the list's own scrolling or resizing doesn't change the
			// distance.
			float deltaY = mLastY == -1 ? 0 : ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// A zero delta counts as upward (-1).
			mScrollDirection = deltaY > 0 ? 1 : -1;
			// The header is checked first; once open it follows the finger both ways, so pushing
			// up shrinks it again. With 1.8, a 90 px drag changes it by 50 px.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0))
			{
				setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
				// Keeps the list at the top while the header grows.
				setSelection(0);
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0))
			{
				// An upward move gives a negative deltaY, so subtracting adds margin (90 px up
				// adds 50). The state is picked from the unclamped margin.
				int margin = (int) (mFooterView.getBottomMargin() - deltaY / OFFSET_RADIO);
				mFooterView.setBottomMargin(Math.max(margin, 0));
				mFooterView.setState(margin > PULL_LOAD_MORE_DELTA ? XFooterView.STATE_READY
						: XFooterView.STATE_NORMAL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// A running refresh is left as it is; otherwise the header either starts one or
			// collapses.
			if (!mPullRefreshing && getHeaderHeight() > 0)
			{
				if (mEnablePullRefresh && getHeaderHeight() >= mHeaderHeight)
					startRefresh();
				else
					setHeaderHeight(0);
			}
			if (mFooterView.getBottomMargin() > 0)
			{
				// The footer always springs back; a pull past 50 px starts the load first.
				if (mEnablePullLoad && mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA)
					startLoadMore();
				mFooterView.setBottomMargin(0);
			}
			break;
		}
		// ListView still gets every event, so normal scrolling and row clicks work alongside the
		// pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// auto load when a scroll stops with the footer in view
		if (scrollState == SCROLL_STATE_IDLE && mEnableAutoLoad && mEnablePullLoad && !mPullRefreshing
				&& getLastVisiblePosition() == getCount() - 1)
			startLoadMore();
		// The caller's listener gets each event after the list's own handling.
		if (mScrollListener != null)
			mScrollListener.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (mScrollListener != null)
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}
}
