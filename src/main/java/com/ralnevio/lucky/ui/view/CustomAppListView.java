/*
 * Extends ListView with a pull-down refresh header and a load-more footer that share a single
 * refresh state machine. Touch events grow the header while the list sits at its top; releasing
 * past a height threshold enters REFRESHING and, after a delay, asks the OnRefreshListener for
 * LOADING_LATEST_INFO. Scrolling onto the last row sets a flag that, once scrolling goes idle,
 * shows the footer and asks for LOADING_MORE_INFO the same way. The caller must answer each
 * request with onRefreshComplete(type) to leave REFRESHING; the header path also stores the
 * refresh time in SharedPreferences and shows it as a relative label on the next touch. It can
 * also measure every adapter row to turn the first visible position into an absolute scroll
 * offset.
 */
package com.ralnevio.lucky.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.utils.RLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("NewApi")
public class CustomAppListView extends ListView implements
		AbsListView.OnScrollListener {
	private static final String TAG = "CustomAppListView";
	public static final int LOADING_LATEST_INFO = 0; //获取最新信息
	public static final int LOADING_MORE_INFO = 1; //获取更多信息
	/**
	 * Reported by getScrollDirection: ACTION_MOVE sets TOUCH_UP when y grows past the down point
	 * and TOUCH_DOWN otherwise, a zero delta included.
	 */
	public static final int TOUCH_NON 	  = 0;  		//未滚动
	public static final int TOUCH_DOWN 	  = -1;	 	//向下滚动
	public static final int TOUCH_UP      = 1;			//向上继续
	/**
	 * Remembers which arrow and title the header shows during a drag, so each flip animation
	 * starts once per crossing of mHeaderViewHeight rather than on every move event.
	 */
	private boolean mIsChanged = false;
	/**
	 * Scaled by screen density into mHeaderViewHeight, for example 60 at density 2.0 gives 120
	 * pixels; measureView uses the raw 60 as a height when the header has no layout params.
	 */
	private static final int DEFAULT_HEADER_HEIGHT = 60;
	/**
	 * The numeric order matters: applyHeaderPadding and ACTION_UP treat any state up to
	 * RELEASE_TO_REFRESH as a pull in progress, so REFRESHING and SCROLL_RESET must stay above 2.
	 */
	private static final int REFRESHING = 3;	//刷新列表中
	private static final int RELEASE_TO_REFRESH = 2; //移动列表释放刷新列表
	private static final int PULL_TO_REFRESH = 1;   //移动列表后刷新列表
	/**
	 * Set while resetHeader's smooth scroll runs; ACTION_MOVE ignores pulls in this state until
	 * hideRefreshHeaderView returns it to PULL_TO_REFRESH.
	 */
	private static final int SCROLL_RESET = 4;
	/**
	 * Delay in milliseconds before either load runnable fires.
	 */
	private static final int DEFAULT_DELAY_TIMER = 1500;
	/**
	 * One state for both header and footer, so a load-more in progress blocks pull refresh and a
	 * pull refresh blocks load-more detection in onScroll.
	 */
	private int mRefreshState;
	private boolean mHaveRefreshHeaderView = false;
	private Handler mLatestHandler = new Handler();
	private LayoutInflater mInflater = null;		//布局填充器
	private RelativeLayout mFooterView = null;		//列表底部布局
	private RelativeLayout mHeaderView = null;		//列表头部布局
	private ProgressBar mMoreProgress = null;		//列表读取中
	/**
	 * Last row position that triggered load-more; the same bottom position cannot trigger again
	 * until resetLastVisibleIndex sets it back to -1.
	 */
	private int mSavedLastVisibleIndex = -1;
	private int mCurrentScrollState;
	private Handler mMoreHandler = new Handler();
	private OnScrollListener mOnScrollListener = null;
	private OnRefreshListener mRefreshListener = null;
	/**
	 * Set by onScroll on reaching the bottom, acted on when scrolling goes idle, and cleared only
	 * by the footer branch of onRefreshComplete.
	 */
	private boolean needLoadMore = false;
	private boolean isError = false;
	/**
	 * When true, ACTION_MOVE still updates mScrollDirection but skips all header dragging.
	 */
	private boolean mDisallowPullRefresh = false;
	/**
	 * Once set by removeRefreshHeaderView, resetHeader does nothing.
	 */
	private boolean mIsRefreshHeaderRemoved = false;
	/**
	 * Gates only the forwarding of scroll-state changes to the outer listener; onScroll forwarding
	 * and load-more detection do not check it.
	 */
	private boolean mEnableRefreshMore = true;
	private int mScrollDirection = TOUCH_NON;
	
	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;
	
	private RelativeLayout mRefreshHeaderView;	//刷新布局
	private ImageView mRefreshImage;
	private ProgressBar mRefreshProgress;
	private int mHeaderViewHeight;		//头部布局高度
	/**
	 * The y of ACTION_DOWN, recorded by both touch overrides; every move delta in the gesture is
	 * measured from it, not from the previous move.
	 */
	private int mLastMotionY;
	private TextView mRefreshTitle;	//刷新标题
	private TextView mRefreshTime;	//刷新时间
	private View mRefreshTitleLayout; //标题布局
	/**
	 * Posted when scrolling goes idle at the bottom; RefreshListView cancels both pending
	 * runnables before calling the listener.
	 */
	private final Runnable mLoadMore = new Runnable()
	{
		public void run()
		  {
		    /*
		     * Provide a hook to update view
			 */
		    RefreshListView(LOADING_MORE_INFO);
		}
	};
	
	private final Runnable mLoadLatest = new Runnable()
	{
		public void run()
		  {
			/*
			 * Provide a hook to update view
			 */
			RefreshListView(LOADING_LATEST_INFO);
		}
	};
	
	/**
	 * The only constructor takes an AttributeSet, as used when inflating from a layout.
	 */
	public CustomAppListView(Context context, AttributeSet attr)
	{
		super(context, attr);
		init(context, attr);
	}
	
	public interface OnRefreshListener
	{
		/**
		 * Receives LOADING_LATEST_INFO or LOADING_MORE_INFO; the state stays REFRESHING until
		 * onRefreshComplete is called.
		 */
		public void onRefresh(int type);
	}
	
	public void enableRefreshMore(boolean enable)
	{
		mEnableRefreshMore = enable;
	}
	
	public int getScrollDirection()
	{
		return mScrollDirection;
	}
	
	/**
	 * Passing false removes the footer entirely through hideFooterView; passing true only blocks
	 * header dragging.
	 */
	public void disallowPullRefresh(boolean disallow) {
		mDisallowPullRefresh = disallow; 
		
		if (!disallow) {
			hideFooterView();
		}
	}
	
	/**
	 * 检测是否需要继续加载刷新信息
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// When scrolling stops, the adapter is told to redraw; once header or footer views are
		// added the list holds a HeaderViewListAdapter, whose wrapped adapter must be a
		// BaseAdapter for the cast to hold.
		if(scrollState == SCROLL_STATE_IDLE && getAdapter() != null) {
			if (getAdapter() instanceof BaseAdapter) {
				((BaseAdapter) getAdapter()).notifyDataSetChanged();
			}
			else if (getAdapter() instanceof HeaderViewListAdapter) {
				((BaseAdapter) ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
		}
		
		// ACTION_MOVE reads this and animates the header only during SCROLL_STATE_TOUCH_SCROLL.
		mCurrentScrollState = scrollState;
		if((null != mOnScrollListener) && (mEnableRefreshMore)) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
		switch(scrollState) {
			case SCROLL_STATE_IDLE: {
				//当滚动完成的时候刷新列表，首先检测是否需要继续移动
				RLog.d("need load more  " + needLoadMore);
				
				// Entering REFRESHING here stops onScroll from re-arming and blocks pulls; 1500 ms
				// later mLoadMore calls the listener with LOADING_MORE_INFO.
				if(needLoadMore == true && mRefreshState != REFRESHING) {
					//如果需要继续移动页面新列表，则刷新列表
					showLoadMoreContent();
					mRefreshState = REFRESHING;
					mMoreHandler.postDelayed(mLoadMore, DEFAULT_DELAY_TIMER);
				}
			
			}break;
			
			default:
				break;
		}
	}
	
	/**
	 * Arms load-more when the last visible row is the last adapter row. Example: 20 rows, last
	 * visible 19, saved index -1, not all visible, not refreshing: the index is saved and the flag
	 * set. Lists that fit on one screen never arm it.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		
		/**
		 * 判断可见列表最后一个数据项是否等于列表项的总数-1，则认为移动到底部
		 * 因为索引从0开始，所以最后一个数据项=列表项总数-1
		 */
		if(visibleItemCount > 0
				&& getLastVisiblePosition() == totalItemCount -1
				&& getLastVisiblePosition() != mSavedLastVisibleIndex
				&& mRefreshState != REFRESHING
				&& visibleItemCount != totalItemCount
				&& getLastVisiblePosition() > 1) {
			//判断如果底部且状态为非刷新，保存当前可见列表的数据项
			mSavedLastVisibleIndex = getLastVisiblePosition();
			// Only arms the flag; the request itself waits for onScrollStateChanged to see
			// SCROLL_STATE_IDLE.
			needLoadMore = true;
		}
		
		if(mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	
	/**
	 * Not passed to super, because the base listener must stay this view for refresh detection to
	 * work.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener onScrollListener) 
	{
		mOnScrollListener = onScrollListener;
	}
	
	public void SetOnRefreshListener(OnRefreshListener refreshListener)
	{
		mRefreshListener = refreshListener;
	}
	
	/**
	 * Switches stack-from-bottom on and then leaves it off, then calls onRefreshError to clear the
	 * saved bottom index.
	 */
	public void scrollToTop()
	{
		if(!isStackFromBottom()) {
			setStackFromBottom(true);
		}
			setStackFromBottom(false);
			onRefreshError();
	}
	
	/**
	 * Cancelling both runnables first means one trigger gives one callback even if a pull and a
	 * load-more were both posted.
	 */
	public void RefreshListView(int type)
	{
		if(mLatestHandler != null) {
			mLatestHandler.removeCallbacks(mLoadLatest);
		}
		if(mMoreHandler != null) {
			mMoreHandler.removeCallbacks(mLoadMore);
		}
		if(mRefreshListener != null) {
			mRefreshListener.onRefresh(type);
		}
	}
	
	private void showLoadMoreContent() {
		setFooterDividersEnabled(true);
		mFooterView.setVisibility(View.VISIBLE);
		mMoreProgress.setVisibility(View.VISIBLE);
		mRefreshState = REFRESHING;
	}
	
	/**
	 * Does nothing unless the state is REFRESHING. The LOADING_LATEST_INFO type takes the header
	 * branch; any other completion takes the footer branch, which hides the progress and clears
	 * needLoadMore.
	 */
	public void onRefreshComplete(int type) {
		if(mRefreshHeaderView != null
				&& mRefreshState == REFRESHING
				&& type == LOADING_LATEST_INFO) {
			
			mRefreshState = PULL_TO_REFRESH;
			resetHeader();
			resetLastVisibleIndex();
			if(mRefreshHeaderView != null) {
				mRefreshHeaderView.getBottom();
			}
			
			// Also updates mLastTime, so the next ACTION_DOWN shows the new relative time.
			saveLastRefreshTime();
		} else if(mFooterView != null && mRefreshState == REFRESHING){
			mRefreshState = PULL_TO_REFRESH;
			mMoreProgress.setVisibility(View.GONE);
			setFooterDividersEnabled(false);
			mFooterView.setVisibility(View.INVISIBLE);
			needLoadMore = false;
		}
	}
	
	/**
	 * Leaves mRefreshState untouched; only onRefreshComplete leaves REFRESHING.
	 */
	public void onRefreshError() {
		resetLastVisibleIndex();
		isError = true;
	}
	
	public void resetLastVisibleIndex() {
		mSavedLastVisibleIndex = -1;
	}
	
	/**
	 * Checks for any header, not specifically the refresh header, before removing it and disabling
	 * resetHeader.
	 */
	public void removeRefreshHeaderView() {
		if (getHeaderViewsCount() > 0) {
		mIsRefreshHeaderRemoved = true;
		removeHeaderView(mRefreshHeaderView);
		}
	}

	/**
	 * Registers this as the base scroll listener, then builds the footer and the refresh header;
	 * both are added in the constructor, before any adapter is set.
	 */
	private void init(Context context, AttributeSet attr) {
		mRefreshState = PULL_TO_REFRESH;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		super.setOnScrollListener(this);
		mFooterView = (RelativeLayout) mInflater.inflate(R.layout.list_footer_view, this, false);
		mMoreProgress = (ProgressBar) mFooterView.findViewById(R.id.more_process);
		mHaveRefreshHeaderView = true;
		initRefreshHeaderView();
		
		addFooterView(mFooterView, null, false);
		setHeaderDividersEnabled(false);
		setFooterDividersEnabled(false);
		// INVISIBLE rather than GONE keeps the footer row's space in the list.
		mFooterView.setVisibility(View.INVISIBLE);
	}
	
	public void hideHeaderView() {
		if(null != mHeaderView) {
			// Measures with unspecified specs so the full height is known, then a negative top
			// padding of that height pulls the content up before hiding it.
			int measureWidth = (View.MeasureSpec.makeMeasureSpec(20, MeasureSpec.UNSPECIFIED));
			int measureHeight = (View.MeasureSpec.makeMeasureSpec(20, MeasureSpec.UNSPECIFIED));
			
			mHeaderView.measure(measureWidth, measureHeight);
			mHeaderView.setPadding(0, (mHeaderView.getMeasuredHeight() * -1), 0, 0);
			mHeaderView.setVisibility(View.GONE);
		}
	}
	
	public View getSpecialHeaderView() {
		return mHeaderView;
	}
	
	public View getSpecialFooterView() {
		return mFooterView;
	}
	
	/**
	 * When true, both touch overrides hand events straight to ListView, skipping header dragging
	 * and time-label updates.
	 */
	private boolean locked;//forbidden  touch or not

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (locked)
			return super.onTouchEvent(event);
		
		checkBannerBottomBtnPostion();
		final int y = (int) event.getY();
		if (null == mRefreshHeaderView) {
			return super.onTouchEvent(event);
		}
		
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionY = y;
				break;
			case MotionEvent.ACTION_UP:
			{
				if(mRefreshHeaderView.getVisibility() == View.VISIBLE
						&& mRefreshState <= RELEASE_TO_REFRESH) {
					// Only a pull (states 1 and 2) is decided here; a refresh under way stays REFRESHING.
					// Bottom plus top grows as the header is pulled down. Past mHeaderViewHeight,
					// lifting the finger starts a refresh; below it the header slides back.
					if(mRefreshHeaderView.getBottom() + mRefreshHeaderView.getTop() > mHeaderViewHeight) {
						mRefreshState = RELEASE_TO_REFRESH;
					} else {
						mRefreshState = PULL_TO_REFRESH;
					}
				}
				// Position 0 is the refresh header and 1 the first row, so a release only acts
				// while the list is at its top.
				if((getFirstVisiblePosition() == 0 || getFirstVisiblePosition() == 1)
					&& mRefreshState != REFRESHING) {
					if(mRefreshState == RELEASE_TO_REFRESH) {
						prepareForRefresh();
						// On newer platforms prepareForRefresh enters REFRESHING after 200 ms,
						// well before this 1500 ms callback asks for the latest data.
						mLatestHandler.postDelayed(mLoadLatest, DEFAULT_DELAY_TIMER);
					} else if(mRefreshHeaderView.getVisibility() == View.VISIBLE
							&& mRefreshState == PULL_TO_REFRESH) {
						resetHeader();
						}
					}
				// Lets the first move of the next drag lay the header out directly in
				// applyHeaderPadding.
				mIsFirst = true;
			}break;
				
			case MotionEvent.ACTION_MOVE:
			{
				int deltaY = y - mLastMotionY;
				mScrollDirection = (deltaY > 0 ? TOUCH_UP : TOUCH_DOWN);
				if(mDisallowPullRefresh == true) {
					break;
				}
				// A pull needs the finger below its down point, the list at its top, and no
				// refresh or reset running.
				if(mHaveRefreshHeaderView == true
						&& y > mLastMotionY
						&& getFirstVisiblePosition() <= 1
						 && mRefreshState != REFRESHING
						 && mRefreshState != SCROLL_RESET) {
					if (mHaveRefreshHeaderView && mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL
							&& mRefreshState != REFRESHING) {
						if (getFirstVisiblePosition() == 1 || getFirstVisiblePosition() == 0) {
							
						if(mRefreshHeaderView.getVisibility() != View.VISIBLE) {
							mRefreshHeaderView.setVisibility(View.VISIBLE);
							mRefreshImage.setVisibility(View.VISIBLE);
							mRefreshTitleLayout.setVisibility(View.VISIBLE);
						}
						// Bottom plus top measures how far the header is shown: with
						// mHeaderViewHeight 120, top 0 and bottom 100 sum to 100, below the
						// threshold, so the pull arrow and title are shown.
						if((mRefreshHeaderView.getBottom() + mRefreshHeaderView.getTop()) < mHeaderViewHeight
								&& mIsChanged == false) {
							mRefreshImage.clearAnimation();
							mRefreshImage.setImageResource(R.drawable.ic_release_refresh);
							mRefreshProgress.setVisibility(View.GONE);
							mRefreshImage.startAnimation(mReverseFlipAnimation);
							mRefreshState = PULL_TO_REFRESH;
							mIsChanged = true;
							mRefreshTitle.setText(R.string.pull_to_refresh);
						} else if(mIsChanged == true
								&& (mRefreshHeaderView.getBottom() + mRefreshHeaderView.getTop()) > mHeaderViewHeight) {
							mIsChanged = false;
							mRefreshImage.clearAnimation();
							mRefreshImage.startAnimation(mFlipAnimation);
							mRefreshState = RELEASE_TO_REFRESH;
							mRefreshTitle.setText(R.string.release_to_refresh);
						}
						} else {
							mRefreshImage.setVisibility(View.GONE);
							resetHeader();
						}
					}
					// Uses the total drag distance since ACTION_DOWN, not the delta since the
					// previous move.
					applyHeaderPadding(y - mLastMotionY);
					mIsFirst = false;
				}
			}
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (locked)
			return super.onInterceptTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastMotionY = (int) ev.getY();
			// A zero cache means either not yet read or never refreshed, so in the latter case the
			// preferences are read again on each touch.
			if (mLastTime == 0)
				mLastTime = getLastRefreshTime();
			// Refreshed on every ACTION_DOWN, so the relative label is current when the header
			// appears.
			mRefreshTime.setText(formatTimeStamp(mLastTime,
					System.currentTimeMillis()));
		}
		checkBannerBottomBtnPostion();
		return super.onInterceptTouchEvent(ev);
	}

	private String updateTimeString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.getDefault());
		return new String(sdf.format(new Date()));
	}

	
	private void checkBannerBottomBtnPostion() {
	}

	public void lock() {
		locked = true;
	}

	public void unlock() {
		locked = false;
	}
	
	///////////////////////////////刷新布局///////////////////////////////////
	/**
	 * 初始化刷新视图
	 */
	private boolean mIsFirst = true;
	/**
	 * Milliseconds of the last stored refresh; 0 until read from preferences or saved.
	 */
	private long mLastTime;
	/**
	 * Both arrow rotations turn 180 degrees about the image centre in 250 ms and keep their end
	 * pose. The threshold comes from density, not from the measured header, and the header starts
	 * GONE.
	 */
	private void initRefreshHeaderView() {		
		mFlipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		mReverseFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		mRefreshHeaderView = (RelativeLayout) mInflater.inflate(R.layout.refresh_header, this, false);
		mRefreshImage = (ImageView) mRefreshHeaderView.findViewById(R.id.refresh_image);
		mRefreshProgress = (ProgressBar) mRefreshHeaderView.findViewById(R.id.refresh_process);
		mRefreshTitle = (TextView) mRefreshHeaderView.findViewById(R.id.refresh_title);
		mRefreshTime = (TextView) mRefreshHeaderView.findViewById(R.id.refresh_time);
		mRefreshTitleLayout = mRefreshHeaderView.findViewById(R.id.refresh_title_layout);
		mRefreshImage.setMinimumHeight(50);
		mRefreshState = PULL_TO_REFRESH;
		addHeaderView(mRefreshHeaderView);
		measureView(mRefreshHeaderView);
		mHeaderViewHeight = (int) (DEFAULT_HEADER_HEIGHT * getResources().getDisplayMetrics().density);
		mRefreshHeaderView.setVisibility(View.GONE);
	}

	/**
	 * A positive layout height measures exactly; zero, MATCH_PARENT or WRAP_CONTENT measure
	 * unspecified.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					DEFAULT_HEADER_HEIGHT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Drag is damped by 5 and offset by the threshold: with a threshold of 120, a 720 pixel drag
	 * gives 120 padding and a 300 pixel drag 36. A 100 pixel drag gives -4, so on the first move
	 * the header is laid out from -100 to 20 instead.
	 */
	private void applyHeaderPadding(int deltaY) {
		if (mRefreshState <= RELEASE_TO_REFRESH) {
			int paddingTop = (int) ((deltaY - mHeaderViewHeight) / 5.0f);
			if (paddingTop > 0) {
				mRefreshHeaderView.setPadding(
						mRefreshHeaderView.getPaddingLeft(), paddingTop,
						mRefreshHeaderView.getPaddingRight(),
						mRefreshHeaderView.getPaddingBottom());
			} else  if(mIsFirst) {
				mRefreshHeaderView.layout(0, (int) ((deltaY / 5.0f)
						- mHeaderViewHeight),
						mRefreshHeaderView.getRight(), (int) (deltaY / 5.0f));
				mRefreshHeaderView.requestLayout();
			}
		}
	}

	/**
	 * Clears the top padding and lays the header out at a fixed 90 pixels high.
	 */
	private void resetHeaderPadding() {
		mRefreshHeaderView.setPadding(mRefreshHeaderView.getPaddingLeft(), 0,
				mRefreshHeaderView.getPaddingRight(),
				mRefreshHeaderView.getPaddingBottom());
		mRefreshHeaderView.layout(0, 0, mRefreshHeaderView.getRight(), 90);
	}

	/**
	 * Every header path ends here, back at PULL_TO_REFRESH with the header and its parts GONE.
	 */
	private void hideRefreshHeaderView() {
		mRefreshState = PULL_TO_REFRESH;
		resetHeaderPadding();
		mRefreshImage.setImageResource(R.drawable.ic_release_refresh);
		mRefreshImage.clearAnimation();
		mRefreshImage.setVisibility(View.GONE);
		mRefreshProgress.setVisibility(View.GONE);
		mRefreshHeaderView.setVisibility(View.GONE);
		mRefreshTitleLayout.setVisibility(View.GONE);
	}

	/**
	 * On newer platforms it smooth-scrolls row 0 up by the header height in 300 ms and hides the
	 * header 600 ms later, with SCROLL_RESET in between. On older platforms the whole list slides
	 * up by the header's bottom and hides the header when the slide ends.
	 */
	private void resetHeader() {
		if (!mIsRefreshHeaderRemoved && null != mRefreshHeaderView) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						hideRefreshHeaderView();
					}
				}, 600);
				mRefreshState = SCROLL_RESET;
				smoothScrollToPositionFromTop(0, -mHeaderViewHeight, 300);
			} else {
				TranslateAnimation slideUp = new TranslateAnimation(
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE,
						-mRefreshHeaderView.getBottom());
				slideUp.setInterpolator(AnimationUtils.loadInterpolator(
						getContext(), android.R.anim.linear_interpolator));
				slideUp.setDuration(300);
				slideUp.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						hideRefreshHeaderView();
						clearAnimation();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

				});
				startAnimation(slideUp);
			}
		}
	}

	/**
	 * Shows the spinner in place of the arrow and enters REFRESHING.
	 */
	private void scrollToRefreshPosition() {
		resetHeaderPadding();
		mRefreshImage.setVisibility(View.INVISIBLE);
		mRefreshImage.setImageDrawable(null);
		mRefreshProgress.setVisibility(View.VISIBLE);
		mRefreshState = REFRESHING;
		mRefreshTitle.setText(R.string.refreshing);
	}

	/**
	 * Only changes the header; it does not post mLoadLatest. The scroll leaves the header showing
	 * at the threshold height: bottom 180 and threshold 120 place row 0 at -60.
	 */
	public void prepareForRefresh() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollToRefreshPosition();
				}
			}, 200);
			smoothScrollToPositionFromTop(0, -(mRefreshHeaderView.getBottom()
					- mHeaderViewHeight), 200);
		} else {
			scrollToRefreshPosition();
		}
	}

	/**
	 * Removes the footer from the list, not just from view.
	 */
	public void hideFooterView() {
		setFooterDividersEnabled(false);
		mFooterView.setVisibility(View.GONE);
		removeFooterView(mFooterView);
	}
	
	public void hideFooterViewOnly(){
		setFooterDividersEnabled(false);
		mFooterView.setVisibility(View.INVISIBLE);
	}
	///////////////////////////////刷新布局结束///////////////////////////////////
	
	private int mHeight;
	private int mItemCount;
	/**
	 * Top offset of each adapter row as a running sum of measured row heights.
	 */
	private int[] mItemOffsetY;
	private boolean scrollIsComputed = false;
	
	public int getListHeight()
	{
		return mHeight;
	}
	
	/**
	 * Builds each row with no recycled view and measures it unspecified. Heights 50, 80 and 60
	 * give offsets 0, 50 and 130 and a total of 190. Counts cover header and footer rows, and it
	 * must run again after the data changes.
	 */
	public void computeScrollY() {
		mHeight = 0;
		mItemCount = getAdapter().getCount();
		mItemOffsetY = new int[mItemCount];
		for(int i = 0; i < mItemCount; ++i) {
			View view = getAdapter().getView(i, null, this);
			view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
						 MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mItemOffsetY[i] = mHeight;
			mHeight += view.getMeasuredHeight();
		}
		scrollIsComputed = true;
	}
	
	public boolean scrollYIsComputed() {
		return scrollIsComputed;
	}
	
	/**
	 * Needs computeScrollY first and at least one child. Example: first visible position 2 at
	 * offset 130 with its top at -20 gives 150.
	 */
	public int getComputedScrollY() {
		int pos, nScrollY, nItemY;
		View view = null;
		pos = getFirstVisiblePosition();
		view = getChildAt(0);
		nItemY = view.getTop();
		
		nScrollY = mItemOffsetY[pos] - nItemY;
		return nScrollY;
	}
	
	public int getItemOffsetY(int index) {
		return mItemOffsetY[index];
	}
	
	/**
	 * Values of zero or less give the never-refreshed label. Otherwise the elapsed seconds are
	 * bucketed: under a minute, minimum 1; minutes; hours; days under 7; else the full date. 7500
	 * seconds gives 2 hours.
	 */
	private String formatTimeStamp(long lastTime, long curTime) {
		String timeStamp;
		if (lastTime <= 0) {
			timeStamp = "从未刷新";
			return timeStamp;
		} else {
			int diffTime = (int) ((curTime - lastTime) / 1000);
			if (diffTime < 60) {
				if (diffTime <= 0)
					diffTime = 1;
				timeStamp = diffTime + "秒前";
			} else if (diffTime >= 60 && diffTime < 60 * 60) {
				int minutes = diffTime / 60;
				timeStamp = minutes + "分钟前";
			} else if (diffTime >= 60 * 60 && diffTime < 60 * 60 * 24) {
				int hours = diffTime / 3600;
				timeStamp = hours + "小时前";
			} else if (diffTime >= 60 * 60 * 24
					&& diffTime < 60 * 60 * 24 * 7) {
				int day = diffTime / (60 * 60 * 24);
				timeStamp = day + "天前";
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				Date lastDate = new Date(lastTime);
				timeStamp = formatter.format(lastDate) + " ";
			}
		}
		return timeStamp + "更新";
	}

	private static final String SP_KEY_REFRESH = "last_time";
	private static final String SP_NAME_REFRESH = "refresh_time";

	/**
	 * The file name is the view's tag plus "refresh_time", so lists with different tags keep
	 * separate times; a tag that is not a String fails the cast.
	 */
	private long getLastRefreshTime() {
		String tagName = getTag() != null ? (String) getTag() : "";
		SharedPreferences preferences = getContext().getSharedPreferences(
				tagName + SP_NAME_REFRESH, Context.MODE_PRIVATE);
		return preferences.getLong(SP_KEY_REFRESH, 0);
	}

	/**
	 * apply() writes in the background, while mLastTime updates at once for the label.
	 */
	private void saveLastRefreshTime() {
		mLastTime = System.currentTimeMillis();
		String tagName = getTag() != null ? (String) getTag() : "";
		SharedPreferences preferences = getContext().getSharedPreferences(
				tagName + SP_NAME_REFRESH, Context.MODE_PRIVATE);
		preferences.edit().putLong(SP_KEY_REFRESH, mLastTime).apply();
	}
}
