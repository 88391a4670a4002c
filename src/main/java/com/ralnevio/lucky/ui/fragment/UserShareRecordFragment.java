/*
 * Shows one user's shared orders in an XListView with pull-to-refresh off and automatic load-more
 * on, in pages of PAGE_SIZE_LIMIT. The first load starts on first visibility, while refresh,
 * onRefresh and onReload request page one again. onLoadMore works out the next page from the
 * adapter's row count and uses lastPage to stop asking for the same page twice. GetOrderListResult
 * replaces the adapter and turns off load-more after a short first page, and AppendOrderListResult
 * adds rows. The first load and onRefresh call getOtherUserShareOrders, while onReload and
 * onLoadMore call getUserShareOrders.
 */
package com.ralnevio.lucky.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.ProductApi;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.ShareItemData;
import com.ralnevio.lucky.api.data.ShareOrdersResult;
import com.ralnevio.lucky.ui.activity.adapter.UserShareAdapter;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.ui.view.XListView;
import com.ralnevio.lucky.utils.RLog;

import java.util.List;

import ru.noties.scrollable.CanScrollVerticallyDelegate;

public class UserShareRecordFragment extends Fragment implements EmptyView.OnReloadListener,
        XListView.IXListViewListener, CanScrollVerticallyDelegate {
    private XListView mListView;
    private ProductApi mApi = new ProductApi();
    private UserShareAdapter mAdapter;
    private EmptyView mEmptyView;
    private boolean isLoadData;
    /**
     * Full-page count, as row count / PAGE_SIZE_LIMIT, recorded by the last onLoadMore; onRefresh
     * resets it to 0.
     */
    private int lastPage = 0;
    private String mUserId;
    /**
     * Rows per page; a first page with fewer rows turns off load-more in fillData.
     */
    private final static int PAGE_SIZE_LIMIT = 15;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.simple_xlist, null);
        initViews(root);
        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the first visible hint starts a load, because isLoadData then stays true.
        if (isVisibleToUser && !isLoadData) {
            Bundle arg = getArguments();
            if (arg != null) {
                mUserId = arg.getString("id", "");
            }
            isLoadData = true;
            // Page one of the first load goes to GetOrderListResult, which builds the adapter.
            mApi.getOtherUserShareOrders(mUserId, 1, PAGE_SIZE_LIMIT, new GetOrderListResult());
        }
    }

    private void initViews(View v) {
        mListView = (XListView)v.findViewById(R.id.list);
        mEmptyView = (EmptyView) v.findViewById(android.R.id.empty);
        mListView.setEmptyView(mEmptyView);
        mListView.setPullLoadEnable(true);
        // With pull-refresh off, onRefresh is reached through refresh() rather than a pull
        // gesture.
        mListView.setPullRefreshEnable(false);
        // Load-more fires on its own when the list nears its end, calling onLoadMore.
        mListView.setAutoLoadEnable(true);
        mListView.setXListViewListener(this);
        mEmptyView.setOnReloadListener(this);
    }

    private void fillData(List<ShareItemData> list) {
        if (list != null) {
            mAdapter = new UserShareAdapter(getActivity(), list);
            mListView.setAdapter(mAdapter);
            // Example: a first page of 9 rows is under 15, so load-more is switched off because no
            // further page can follow.
            if (list.size() < PAGE_SIZE_LIMIT) mListView.setPullLoadEnable(false);
        }
    }

    /**
     * Requires mAdapter to exist; the append path is only reached after onLoadMore has checked
     * that.
     */
    private void append(List<ShareItemData> list) {
        if (list != null) {
            mAdapter.addAll(list);
        }
    }

    /**
     * Does nothing before onCreateView, because onRefresh touches mListView.
     */
    public void refresh() {
        if (mListView != null) {
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // Resetting lastPage keeps a stale value from making the next onLoadMore stop early.
        // Load-more is also re-enabled in case fillData or onLoadMore turned it off.
        lastPage = 0;
        mListView.stopLoadMore();
        mListView.setPullLoadEnable(true);
        mApi.getOtherUserShareOrders(mUserId, 1, PAGE_SIZE_LIMIT, new GetOrderListResult());
    }

    @Override
    public void onLoadMore() {
        mListView.stopRefresh();
        // With no adapter yet there is no row count to page from.
        if (mAdapter == null) {
            mListView.stopRefresh();
            return;
        } else {
            // Worked example: 15 rows give nextPage 1. If lastPage is 0, page 2 is requested. If
            // page 2 comes back empty, the count is still 15, nextPage equals lastPage, and no
            // request is sent. With 30 rows, page 3 is requested.
            int nextPage = mAdapter.getCount() / PAGE_SIZE_LIMIT;
            if (lastPage == nextPage) {
                //获取当前应该展示的页码，如果与上次获取的页码一致，可认为已经没有新的数据
                lastPage = nextPage;
                return;
            }
            lastPage = nextPage;
            if (mAdapter.getCount() % PAGE_SIZE_LIMIT == 0) {
                RLog.d("load more page...." + nextPage);
                nextPage++;
                mApi.getUserShareOrders(mUserId, nextPage, PAGE_SIZE_LIMIT, new AppendOrderListResult());
            } else {
                // A partial last page means no more data, so load-more is turned off.
                mListView.stopRefresh();
                mListView.setPullLoadEnable(false);
            }
        }
    }

    @Override
    public void onReload() {
        // Shows the loading state while page one is fetched again.
        mEmptyView.switchView(EmptyView.EMPTY_LOADING);
        mApi.getUserShareOrders(mUserId, 1, PAGE_SIZE_LIMIT, new GetOrderListResult());
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return mListView != null && mListView.canScrollVertically(direction);
    }

    private class AppendOrderListResult implements BaseApi.ResponseListener<ShareOrdersResult> {
        @Override
        public void onResponse(Result<ShareOrdersResult> resp) {
            // The load-more indicator is stopped before the body is checked, so it also stops on
            // empty or malformed replies.
            mListView.stopLoadMore();
            if (resp != null && resp.data != null && resp.data.rows != null) {
                append(resp.data.rows);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListView.stopLoadMore();
        }
    }

    private class GetOrderListResult implements BaseApi.ResponseListener<ShareOrdersResult> {
        @Override
        public void onResponse(Result<ShareOrdersResult> resp) {
            // Stops any refresh indicator left by onRefresh before the reply is handled.
            mListView.stopRefresh();
            if (resp != null && resp.data != null) {
                if (resp.data.rows != null && resp.data.rows.size() != 0) {
                    // Replaces the list with page one; fillData may also turn off load-more.
                    fillData(resp.data.rows);
                } else {
                    // EMPTY_NO_SHARE marks an empty list, EMPTY_FAILED a missing body or network
                    // error.
                    mEmptyView.switchView(EmptyView.EMPTY_NO_SHARE);
                }
            } else {
                mEmptyView.switchView(EmptyView.EMPTY_FAILED);
            }

        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListView.stopRefresh();
            // A network error stops the indicator and shows the failed state, whose reload calls
            // onReload.
            mEmptyView.switchView(EmptyView.EMPTY_FAILED);
        }
    }


}
