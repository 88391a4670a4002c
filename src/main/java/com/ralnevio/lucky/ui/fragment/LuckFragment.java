/*
 * Shows the products still waiting for a draw as a pull-to-refresh, load-more list of two-product
 * rows, requesting pages of PAGE_LIMIT items from ProductApi.getWaitingProductList. A first-page
 * request is sent when the view is created, on pull-to-refresh, on reload from the empty view,
 * when a countdown ends and when a launched screen returns RESULT_OK. ProductListResult rebuilds
 * the adapter through fillData, and AppendListResult adds later pages through appendData. Both
 * replies share pageCount, totalCount and lastPage, which onLoadMore reads to pick the next page
 * number or turn load-more off. Page start and end events go to TCAgent on creation and when the
 * fragment is hidden or shown.
 */
package com.ralnevio.lucky.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.ProductApi;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.api.data.ProductResult;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.ui.view.CountDownView;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.ui.view.XListView;
import com.ralnevio.lucky.utils.RLog;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class LuckFragment extends StatedFragment implements CountDownView.OnCountDownFinishedListener,
		EmptyView.OnReloadListener, XListView.IXListViewListener {
	private static final int PAGE_LIMIT = 12;

	private EmptyView mEmptyView;
	private LuckyPairAdapter mAdapter;
	private XListView mListView;
	private ProductApi mApi = new ProductApi();

	/**
	 * When false, a failed first-page reply keeps whatever the list already shows instead of
	 * clearing it and switching to the error view. It becomes false after a RESULT_OK return.
	 */
	private boolean needShowErrorView = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.list, null);
		initViews(root);
		mApi.getWaitingProductList(1, PAGE_LIMIT, new ProductListResult());
		TCAgent.onPageStart(getActivity(), "jiexiao");
		return root;
	}

	private void initViews(View root) {
		mListView = (XListView) root.findViewById(R.id.list);
		mEmptyView = (EmptyView) root.findViewById(android.R.id.empty);
		mEmptyView.setOnReloadListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setAutoLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setEmptyView(mEmptyView);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			TCAgent.onPageEnd(getActivity(), "jiexiao");
		} else {
			TCAgent.onPageStart(getActivity(), "jiexiao");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mApi.stop();
	}

	/**
	 * totalCount is the server's item count from the last first-page reply. pageCount is how many
	 * items are loaded so far. Load-more is turned off when the two are equal.
	 */
	private int totalCount;
	private int pageCount;

	/**
	 * Resets the paging state before asking for page 1, so onLoadMore counts from zero again. No
	 * new request is sent while mApi.isRequestWaitingUrl returns true for this page size.
	 */
	private void refresh() {
		pageCount = 0;
		lastPage = 0;
		mListView.setPullLoadEnable(true);
		if (!mApi.isRequestWaitingUrl(PAGE_LIMIT)) {
			mApi.getWaitingProductList(1, PAGE_LIMIT, new ProductListResult());
		}
	}

	/**
	 * Safe to call before onCreateView, since mListView is still null then and the call does
	 * nothing.
	 */
	public void refreshList() {
		if (mListView != null)
			refresh();
	}

	private void append(int pageNumber) {
		mApi.getWaitingProductList(pageNumber, PAGE_LIMIT, new AppendListResult());
	}

	/**
	 * Groups items two per row. For 5 items the loop runs i = 0..2 and makes rows (0,1), (2,3) and
	 * (4,null). For 4 items the third pass finds both cells null and breaks, which leaves 2 rows.
	 * pageCount is reset to this page's size.
	 */
	private void fillData(List<ProductData> result, long countdown) {
		List<Pair<ProductData, ProductData>> productDatas = new ArrayList<Pair<ProductData, ProductData>>();
		pageCount = result.size();
		int pos = 0;
		ProductData prod1;
		ProductData prod2;
		for (int i = 0; i <= result.size() / 2; i++) {
			prod1 = null;
			prod2 = null;
			if (pos < result.size()) {
				prod1 = result.get(pos++);
			}
			if (pos < result.size()) {
				prod2 = result.get(pos++);
			}
			if (prod1 == null && prod2 == null) {
				break;
			}
			productDatas.add(Pair.create(prod1, prod2));
		}
		// Without an activity no adapter can be built, so the error view is shown instead.
		// pageCount has already been set to this page.
		if (getActivity() == null) {
			mEmptyView.switchView(EmptyView.EMPTY_FAILED);
		} else {
			mAdapter = new LuckyPairAdapter(getActivity(), countdown, productDatas);
			mAdapter.setOnCountDownFinishedListener(this);
			mListView.setAdapter(mAdapter);
			mEmptyView.switchView(EmptyView.EMPTY_NON);
			mEmptyView.setOnReloadListener(this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			refresh();
			needShowErrorView = false;
		}
	}

	/**
	 * Pairs the next page the same way as fillData and adds the rows to the existing adapter. It
	 * needs mAdapter, which only fillData creates.
	 */
	private void appendData(List<ProductData> result) {
		List<Pair<ProductData, ProductData>> productDatas = new ArrayList<Pair<ProductData, ProductData>>();
		pageCount += result.size();
		int pos = 0;
		ProductData prod1;
		ProductData prod2;
		for (int i = 0; i <= result.size() / 2; i++) {
			prod1 = null;
			prod2 = null;
			if (pos < result.size()) {
				prod1 = result.get(pos++);
			}
			if (pos < result.size()) {
				prod2 = result.get(pos++);
			}
			if (prod1 == null && prod2 == null) {
				break;
			}
			productDatas.add(Pair.create(prod1, prod2));
		}
		mAdapter.addAll(productDatas);
	}

	private class AppendListResult implements BaseApi.ResponseListener<ProductResult> {

		@Override
		public void onResponse(Result<ProductResult> resp) {
			mListView.stopLoadMore();
			// The request is over, so a next pull may ask for a page that did not come.
			lastPage = 0;
			if (resp != null && resp.data != null && resp.data.rows != null) {
				appendData(resp.data.rows);
				// totalCount comes only from the first-page reply, so a full list is detected when
				// the appended pages reach that count.
				if (pageCount == totalCount) {
					mListView.stopLoadMore();
					mListView.setPullLoadEnable(false);
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mListView.stopLoadMore();
			lastPage = 0;
		}

	}

	private class ProductListResult implements BaseApi.ResponseListener<ProductResult> {

		@Override
		public void onResponse(Result<ProductResult> resp) {
			mListView.stopRefresh();
			if (resp != null && resp.data != null && resp.data.rows != null) {
				totalCount = resp.data.count;
				fillData(resp.data.rows, resp.data.countdown);
				if (pageCount == totalCount) {
					mListView.stopLoadMore();
					mListView.setPullLoadEnable(false);
				}
			} else {
				// The flag is set right after the refresh request is sent, and it is read only
				// when the reply arrives.
				if (needShowErrorView) {
					if (mAdapter != null)
						mAdapter.clear();
					mEmptyView.switchView(EmptyView.EMPTY_FAILED);
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mListView.stopRefresh();
			if (needShowErrorView) {
				if (mAdapter != null)
					mAdapter.clear();
				mEmptyView.switchView(EmptyView.EMPTY_FAILED);
			}
		}

	}

	@Override
	public void onCountDownFinished() {
		refresh();
	}

	@Override
	public void onReload() {
		mEmptyView.switchView(EmptyView.EMPTY_LOADING);
		mApi.getWaitingProductList(1, PAGE_LIMIT, new ProductListResult());
	}

	@Override
	public void onRefresh() {
		mListView.stopLoadMore();
		refresh();
	}

	/**
	 * The page index seen on the previous load-more. It stops a second request for the same page
	 * while that request is out; its reply resets it.
	 */
	private int lastPage = 0;

	@Override
	synchronized public void onLoadMore() {
		mListView.stopRefresh();
		// With PAGE_LIMIT 12 and pageCount 24, currentPage is 2 and page 3 is asked for. With
		// pageCount 0, currentPage equals the reset lastPage of 0, so nothing is requested.
		int currentPage = pageCount / PAGE_LIMIT;
		RLog.d(" pagecount " + pageCount + " currentPage " + (pageCount / PAGE_LIMIT));

		// Reached again before the previous page has arrived. A partial page here also means there
		// is nothing more to load.
		if (lastPage == currentPage) {
			// Example: pageCount 17 gives 17 % 12 = 5, so the last page was short and no further
			// page exists.
			if (pageCount % PAGE_LIMIT != 0) {
				RLog.d("disable pull load more");
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
			}
			lastPage = currentPage;
			return;
		}
		// 保存上次页数
		lastPage = currentPage;

		// Only a multiple of PAGE_LIMIT can have a further page. For 12, page 12 / 12 + 1 = 2 is
		// requested.
		if (pageCount % PAGE_LIMIT == 0) {
			int nextPageNum = pageCount / PAGE_LIMIT + 1;
			append(nextPageNum);
			RLog.d(" next page number " + nextPageNum);
		} else {
			mListView.stopLoadMore();
			mListView.setPullLoadEnable(false);
		}

	}

	@Override
	protected void onSaveState(Bundle outState) {
		super.onSaveState(outState);
	}

	/**
	 * Rebinds the list and empty views and reloads page 1 only when the view already exists.
	 */
	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		if (getView() != null) {
			initViews(getView());
			mApi.getWaitingProductList(1, PAGE_LIMIT, new ProductListResult());
		}
		super.onRestoreState(savedInstanceState);
	}
}
