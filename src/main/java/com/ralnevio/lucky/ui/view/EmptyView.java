/*
 * Switches a view inflated from XML among four child panels (loading, failed, no-share and
 * no-record) or hides it entirely, according to the state passed to switchView. The panels are
 * looked up by id among its own children on every call, so the inflating layout must contain all
 * four. The failed panel gets this view as its click listener when the failed state is shown, and
 * a click then forwards to the optional reload listener.
 */
package com.ralnevio.lucky.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnevio.lucky.R;

/**
 * 特殊空视图 当界面list 或一些内容为空时 使用该类显示空状态
 * 
 */
public class EmptyView extends LinearLayout implements View.OnClickListener
{
	/**
	 * These constants are the only values switchView acts on; any other value falls to the default
	 * branch and leaves the current visibility unchanged.
	 */
	public static final int EMPTY_LOADING = 0;
	public static final int EMPTY_FAILED = 1;
	public static final int EMPTY_NON = 2;
	public static final int EMPTY_NO_SHARE = 3;
	public static final int EMPTY_NO_RECORD = 4;
	
	
	/**
	 * Optional; a null listener makes clicks on the failed panel do nothing.
	 */
	private OnReloadListener onReloadListener;
	
	public interface OnReloadListener
	{
		void onReload();
	}

	public void setOnReloadListener(OnReloadListener onReloadListener)
	{
		this.onReloadListener = onReloadListener;
	}

	/**
	 * Only the XML constructors exist, so the child panels come from the inflating layout rather
	 * than being built here.
	 */
	public EmptyView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EmptyView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate()
	{
	}

	/**
	 * Each visible state shows the container and exactly one panel while setting the other three
	 * to GONE, so switching from any state leaves a single panel showing.
	 */
	public void switchView(int which)
	{
		switch (which)
		{
		case EMPTY_FAILED:
			this.setVisibility(View.VISIBLE);
			findViewById(R.id.empty_loading).setVisibility(View.GONE);
			findViewById(R.id.empty_failed).setVisibility(View.VISIBLE);
			// The click handler is attached only here, so reload callbacks start only after the
			// failed state has been shown at least once.
			findViewById(R.id.empty_failed).setOnClickListener(this);
			findViewById(R.id.empty_no_share_order).setVisibility(View.GONE);
			findViewById(R.id.empty_record).setVisibility(View.GONE);
			break;
		case EMPTY_LOADING:
			this.setVisibility(View.VISIBLE);
			findViewById(R.id.empty_loading).setVisibility(View.VISIBLE);
			findViewById(R.id.empty_failed).setVisibility(View.GONE);
			findViewById(R.id.empty_no_share_order).setVisibility(View.GONE);
			findViewById(R.id.empty_record).setVisibility(View.GONE);
			break;
		case EMPTY_NON:
			// Only the container is hidden; the children keep whatever visibility the last state
			// gave them.
			this.setVisibility(View.GONE);
			break;
		case EMPTY_NO_SHARE:
			this.setVisibility(View.VISIBLE);			
			findViewById(R.id.empty_failed).setVisibility(View.GONE);
			findViewById(R.id.empty_loading).setVisibility(View.GONE);
			findViewById(R.id.empty_no_share_order).setVisibility(View.VISIBLE);
			findViewById(R.id.empty_record).setVisibility(View.GONE);
			break;
		case EMPTY_NO_RECORD:
			this.setVisibility(View.VISIBLE);
			findViewById(R.id.empty_failed).setVisibility(View.GONE);
			findViewById(R.id.empty_loading).setVisibility(View.GONE);
			findViewById(R.id.empty_no_share_order).setVisibility(View.GONE);
			findViewById(R.id.empty_record).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v)
	{
		if (onReloadListener != null)
			onReloadListener.onReload();
	}
}
