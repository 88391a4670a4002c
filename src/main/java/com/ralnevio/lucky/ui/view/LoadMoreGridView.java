package com.ralnevio.lucky.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * gridview 加载更多 gridview到底监听
 * 
 */
public class LoadMoreGridView extends GridView implements AbsListView.OnScrollListener
{

	public interface OnLoadMoreListener
	{
		void onLoadMore();
	}

	private OnLoadMoreListener mListener;
	private int lastVisiblePosition = 0;
	private int lastVisiblePositionY = 0;

	public void setOnLoadMoreListener(OnLoadMoreListener mListener)
	{
		this.mListener = mListener;
	}

	public LoadMoreGridView(Context context)
	{
		super(context);
	}

	public LoadMoreGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public LoadMoreGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate()
	{
		// The grid registers itself here, so a scroll listener set before inflation finishes gets
		// replaced.
		this.setOnScrollListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		switch (scrollState)
		{
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 拖动
			break;
		case OnScrollListener.SCROLL_STATE_FLING:// 滑屏状态
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:// 滑屏停止状态
			// 最底部
			if (this.getLastVisiblePosition() == (this.getCount() - 1))
			{
				View v = this.getChildAt(this.getChildCount() - 1);
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				int y = location[1];
				// Stopping again at the same bottom (same last position and screen Y as the previous
				// trigger) does not request another page. After new items load, the position changes
				// and the next trigger is allowed, even where the last row stops at the same Y.
				if (this.getLastVisiblePosition() != lastVisiblePosition || lastVisiblePositionY != y)
				{
					if (mListener != null)
						mListener.onLoadMore();
					lastVisiblePosition = this.getLastVisiblePosition();
					lastVisiblePositionY = y;
				} else if (this.getLastVisiblePosition() == lastVisiblePosition)
				{

				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}
}
