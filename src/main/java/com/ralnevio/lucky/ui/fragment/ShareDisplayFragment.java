/*
 * Shows a paged list of shared orders in an XListView and fetches 15 rows per page through
 * ProductApi. Pull-to-refresh, the initial auto refresh and the empty view's reload all request
 * page 1 and hand the rows to GetOrderListResult, which rebuilds the adapter. Pull-up loading
 * requests the next page, and AppendOrderListResult adds those rows to the existing adapter.
 * onLoadMore and the append callbacks share lastPage to block a second request for the same page
 * while one is pending. The first successful fill also plays a one-time entry animation for the
 * button that opens a new share.
 */
package com.ralnevio.lucky.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.ProductApi;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.ShareItemData;
import com.ralnevio.lucky.api.data.ShareOrdersResult;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.ui.activity.LoginActivity;
import com.ralnevio.lucky.ui.activity.PrizeDeliveryActivity;
import com.ralnevio.lucky.ui.activity.adapter.ShareItemAdapter;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.ui.view.XListView;
import com.ralnevio.lucky.utils.RLog;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

public class ShareDisplayFragment extends StatedFragment implements
		XListView.IXListViewListener, EmptyView.OnReloadListener, View.OnClickListener {

	private XListView mListView;
	private EmptyView mEmptyView;
	private ShareItemAdapter mAdapter;

	private View shareOrder;

	private View mCamrea;

	private View mShareBtn;

	private Animation mCaleAnim;

	private ProductApi mApi = new ProductApi();

	private static final int PAGE_SIZE_LIMIT = 15;

	private Animation mSideAnim;

	/**
	 * Set on the first successful fill so the entry animation plays only once per fragment
	 * instance, even after later refreshes.
	 */
	private boolean isPlayed;

	/**
	 * Page number (adapter count / 15) last used by onLoadMore; 0 means no load-more request is
	 * pending. onRefresh and both append callbacks reset it to 0.
	 */
	private int lastPage = 0;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.display_share_xlist, null);
		initViews(root);
		mListView.autoRefresh();
		TCAgent.onPageStart(getActivity(), "saidan");
		return root;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(hidden) {
			TCAgent.onPageEnd(getActivity(), "saidan");
		} else {
			TCAgent.onPageStart(getActivity(), "saidan");
		}
	}

	private void initViews(View v) {
		mListView = (XListView) v.findViewById(R.id.list);
		mEmptyView = (EmptyView) v.findViewById(android.R.id.empty);
		mListView.setEmptyView(mEmptyView);
		shareOrder = v.findViewById(R.id.shandan_layout);
		mCamrea = v.findViewById(R.id.shandan_camrea);
		mShareBtn = v.findViewById(R.id.shandan_bg);
		mCaleAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.wave_scale);
		mSideAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_bottom_in);
		// Load-more starts enabled; fillData and onLoadMore turn it off once a short page shows
		// there is no more data.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setAutoLoadEnable(true);
		mListView.setXListViewListener(this);
		mEmptyView.setOnReloadListener(this);
		shareOrder.setOnClickListener(this);
		mCaleAnim.setAnimationListener(new OnCaleAnimListner());
	}

	/**
	 * Replaces the whole adapter, so it serves only page 1 results. A page under 15 rows, for
	 * example 9, disables pull-up loading because no next page can exist. Rows are dropped if the
	 * fragment has no activity.
	 */
	private void fillData(List<ShareItemData> list) {
		if((list != null) && (getActivity() != null)) {
			mAdapter = new ShareItemAdapter(getActivity(), list);
			mListView.setAdapter(mAdapter);
			if(list.size() < PAGE_SIZE_LIMIT) {
				mListView.setPullLoadEnable(false);
			}
			if(!isPlayed) {
				isPlayed = true;
				shareOrder.setVisibility(View.VISIBLE);
				// The scale animation's end listener slides in the camera view, so this one call
				// starts both steps.
				mShareBtn.startAnimation(mCaleAnim);
			}
		}
	}

	/**
	 * Adds a later page to the adapter that fillData built. It relies on fillData having run,
	 * which onLoadMore checks before requesting more.
	 */
	private void append(List<ShareItemData> list) {
		if(list != null) {
			mAdapter.addAll(list);
		}
	}

	public void refresh() {
		// Calls made before onCreateView has set up the list are ignored.
		if(mListView != null) {
			onRefresh();
		}
	}

	@Override
	public void onRefresh() {
		// Refresh starts again from page 1, so it stops any pending load-more and clears the page
		// guard. It also re-enables pull-up loading in case a short page had disabled it.
		lastPage = 0;
		mListView.stopLoadMore();
		mListView.setPullLoadEnable(true);
		mApi.getShareOrders(1, PAGE_SIZE_LIMIT, new GetOrderListResult());
	}

	@Override
	public void onLoadMore() {
		mListView.stopRefresh();
		if(mAdapter == null) {
			mListView.stopLoadMore();
			return;
		}
		// Number of full pages already shown: 15 rows give 1, 30 give 2, 20 give 1.
		int page = mAdapter.getCount() / PAGE_SIZE_LIMIT;
		// nothing to do while the request for this page is still out
		if(lastPage == page) {
			lastPage = page;
			return;
		}
		lastPage = page;
		// Only a full multiple of 15 can have a next page. With 30 rows and lastPage 0, lastPage
		// becomes 2 and page 3 is requested. With 20 rows the last page was short, so loading
		// stays off until a refresh.
		if((mAdapter.getCount() % PAGE_SIZE_LIMIT) == 0) {
			int nextPage = page + 1;
			RLog.d("load more page...." + page);
			mApi.getShareOrders(nextPage, PAGE_SIZE_LIMIT,
					new AppendOrderListResult());
		} else {
			mListView.stopRefresh();
			mListView.setPullLoadEnable(false);
		}
	}

	@Override
	protected void onSaveState(Bundle outState) {
		super.onSaveState(outState);
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		getView();
		super.onRestoreState(savedInstanceState);
	}

	@Override
	public void onReload() {
		// Shows the loading state while page 1 is fetched again after a failure.
		mEmptyView.switchView(EmptyView.EMPTY_LOADING);
		mApi.getShareOrders(1, PAGE_SIZE_LIMIT, new GetOrderListResult());
	}

	@Override
	public void onClick(View v) {
		// With no stored user, the tap opens login instead of the delivery screen.
		UserData user = Preferences.getUserInfo();
		if(user == null) {
			Intent i = new Intent(getActivity(), LoginActivity.class);
			startActivity(i);
		} else {
			Intent bingo = new Intent(getActivity(), PrizeDeliveryActivity.class);
			startActivity(bingo);
			TCAgent.onEvent(getActivity(), "saidan_addnew");
		}
	}

	private class AppendOrderListResult implements
			BaseApi.ResponseListener<ShareOrdersResult> {

		@Override
		public void onResponse(Result<ShareOrdersResult> resp) {
			mListView.stopLoadMore();
			// The request is over, so a next pull may ask for a page that did not come.
			lastPage = 0;
			if(resp == null || resp.data == null || resp.data.rows == null) {
				return;
			}
			append(resp.data.rows);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mListView.stopLoadMore();
			lastPage = 0;
		}

	}

	/**
	 * Handles page 1 from refresh and reload; a missing body or error shows the empty view's failed
	 * state.
	 */
	private class GetOrderListResult implements
			BaseApi.ResponseListener<ShareOrdersResult> {

		@Override
		public void onResponse(Result<ShareOrdersResult> resp) {
			mListView.stopRefresh();
			if(resp == null || resp.data == null || resp.data.rows == null) {
				mEmptyView.switchView(EmptyView.EMPTY_FAILED);
				return;
			}
			fillData(resp.data.rows);

		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mListView.stopRefresh();
			mEmptyView.switchView(EmptyView.EMPTY_FAILED);
		}
	}

	/**
	 * Chains the two entry animations: when the button's scale ends, the camera view slides in and
	 * becomes visible.
	 */
	private class OnCaleAnimListner implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			mCamrea.startAnimation(mSideAnim);
			mCamrea.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
}
