/*
 * Shows one user's won prizes as a paged list from the user API, starting the first time the
 * fragment becomes visible. GetDeliveryResult builds the adapter from page one or shows the
 * empty-record view or the failed state. When the footer asks for more, onRefresh works out the
 * next page from the row count and AppendResult adds its rows to the adapter. Tapping a row opens
 * the detail screen for that prize's product.
 */
package com.ralnevio.lucky.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.PrizeListData;
import com.ralnevio.lucky.api.data.PrizeResult;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.ui.activity.LuckyDetailActivity;
import com.ralnevio.lucky.ui.activity.adapter.UserPrizeDeliveryAdapter;
import com.ralnevio.lucky.ui.view.CustomAppListView;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.utils.RLog;

import ru.noties.scrollable.CanScrollVerticallyDelegate;

public class UserPrizeDeliveryFragment extends Fragment implements AdapterView.OnItemClickListener, EmptyView.OnReloadListener,
        CustomAppListView.OnRefreshListener, CanScrollVerticallyDelegate {
    /**
     * Page size for every request; onRefresh derives the next page number from the adapter's count
     * divided by it.
     */
    private static final int LIMIT = 12;

    private CustomAppListView mListView;
    private UserPrizeDeliveryAdapter mAdapter;
    private UserApi mApi = new UserApi();
    private EmptyView mEmptyView;
    private View emptyRecord;
    /**
     * Becomes true on the first visible hint so the initial request is sent only once.
     */
    private boolean isLoadData;
    private String mUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mApi.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.user_participation_list, null);
        mListView = (CustomAppListView) root.findViewById(R.id.list);
        // With the pull header removed, the footer's load-more is the only refresh this fragment
        // handles.
        mListView.removeRefreshHeaderView();
        emptyRecord =  root.findViewById(R.id.treasure_empty_record);
        mListView.setOnItemClickListener(this);
        mListView.SetOnRefreshListener(this);
        mEmptyView = (EmptyView) root.findViewById(android.R.id.empty);
        mEmptyView.setOnReloadListener(this);
        mListView.setEmptyView(mEmptyView);
        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Repeated visibility hints are ignored after the first visible one, because isLoadData
        // stays true.
        if (!isLoadData && isVisibleToUser) {
            Bundle arg = getArguments();
            if (arg != null) {
                // Defaults to an empty string when the argument has no "id".
                mUserId = arg.getString("id", "");
            }
            isLoadData = true;
            getRecord(1, new GetDeliveryResult());
        }
    }

    private void getRecord(int page, BaseApi.ResponseListener<PrizeListData> listener) {
        // Pages are 1-based: callers pass 1 for the first page and count / LIMIT + 1 for later
        // ones.
        mApi.getUserPrizeList(mUserId, page, LIMIT, listener);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        PrizeResult data = mAdapter.getItem(pos);
        Intent i = new Intent(getActivity(), LuckyDetailActivity.class);
        // The detail screen is opened with the prize's productId, not an id of the prize row
        // itself.
        i.putExtra("id", data.productId);
        startActivity(i);
    }

    @Override
    public void onReload() {
        // Called from the failed state's reload action; it rebuilds the list from page one.
        getRecord(1, new GetDeliveryResult());
    }

    @Override
    public void onRefresh(int status) {
        if (status == CustomAppListView.LOADING_MORE_INFO) {
            if (mAdapter.getCount() % LIMIT == 0) {
                // Worked example: 12 rows give 12 % 12 = 0 and request page 12 / 12 + 1 = 2; 15
                // rows leave a remainder of 3, so no request is sent.
                int page = mAdapter.getCount() / LIMIT;
                page++;
                getRecord(page, new AppendResult());
                RLog.d("load more page...." + page);
            } else {
                // Footer must be completed on every load-more path, including when no request is
                // sent.
                mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
            }
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return mListView != null && mListView.canScrollVertically(direction);
    }

    private class AppendResult implements BaseApi.ResponseListener<PrizeListData> {
        @Override
        public void onResponse(Result<PrizeListData> resp) {
            // Completing the footer first lets it reset whatever the reply holds.
            mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
            if (resp != null && resp.data != null && resp.data.rows != null) {
                mAdapter.addAll(resp.data.rows);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
        }
    }

    private class GetDeliveryResult implements BaseApi.ResponseListener<PrizeListData> {
        @Override
        public void onResponse(Result<PrizeListData> resp) {
            // Without an activity the adapter can't be built, so a detached fragment falls through
            // to the failed state even on a good reply.
            if (resp != null && resp.data != null && resp.data.rows != null && getActivity() != null) {
                if(resp.data.rows.size() > 0) {
                    mAdapter = new UserPrizeDeliveryAdapter(getActivity(), resp.data.rows, mUserId);
                    mListView.setAdapter(mAdapter);
                } else {
                    // This listener doesn't complete the footer, since page one is never requested
                    // through the footer.
                    emptyRecord.setVisibility(View.VISIBLE);
                }
            } else {
                mEmptyView.switchView(EmptyView.EMPTY_FAILED);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A network error switches to the failed state, whose reload calls onReload.
            mEmptyView.switchView(EmptyView.EMPTY_FAILED);
        }
    }
}
