/*
 * Shows one user's product records as a paged list. The first page is fetched the first time the
 * fragment becomes visible, and further pages are appended when the list footer asks for more. The
 * "type" argument decides which flags getRecord sends to the record query, and "id" names the
 * user. Page-one replies go to RecordResult, which rebuilds the adapter or shows an empty or
 * failed state. Later pages go to AppendRecordResult, which adds rows to the existing adapter. A
 * row tap opens the product detail screen, and a buy tap opens payment, whose RESULT_OK reloads
 * page one.
 */
package com.ralnevio.lucky.ui.fragment;

import android.app.Activity;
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
import com.ralnevio.lucky.api.ProductApi;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.TreasureResult;
import com.ralnevio.lucky.ui.activity.LuckyDetailActivity;
import com.ralnevio.lucky.ui.activity.PayActivity;
import com.ralnevio.lucky.ui.activity.adapter.UserParticipationAdapter;
import com.ralnevio.lucky.ui.view.CustomAppListView;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.utils.RLog;
import com.tendcloud.tenddata.TCAgent;

import ru.noties.scrollable.CanScrollVerticallyDelegate;

public class UserParticipationRecordFragment extends Fragment implements AdapterView.OnItemClickListener, EmptyView.OnReloadListener,
        CustomAppListView.OnRefreshListener, UserParticipationAdapter.OnBuyClickListener, CanScrollVerticallyDelegate {
    public static final int FULL_STYLE = 0;
    public static final int ONGOING_STYLE = 1;
    public static final int DONE_STYLE = 2;
    /**
     * Values of the "type" argument; getRecord and onItemClick compare mType against these to
     * choose query flags and the analytics event name.
     */
    public static final String TYPE_PARTICIPATION = "participation";
    public static final String TYPE_BINGO = "bingo";
    /**
     * Page size sent with every record request; onRefresh also divides the adapter's row count by
     * it to work out which page comes next.
     */
    private static final int LIMIT = 12;

    private CustomAppListView mListView;
    private UserParticipationAdapter mAdapter;
    private ProductApi mApi = new ProductApi();
    private EmptyView mEmptyView;
    private View emptyRecord;
    private String mType;
    /**
     * Set when the first load starts from setUserVisibleHint, so later visibility hints don't
     * reload, and refresh does nothing until then.
     */
    private boolean isLoadData;
    private String mUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setUserVisibleHint reads "type" again before the first request, so the value read there
        // is the one getRecord uses.
        mType = getArguments().getString("type");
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
        // Only the load-more footer is kept, so onRefresh reacts to LOADING_MORE_INFO alone.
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
        // The hint can arrive many times; only the first call that reports visibility starts a
        // load. The response listeners touch mListView, so the view must exist by the time a reply
        // comes back.
        if (!isLoadData && isVisibleToUser) {
            Bundle arg = getArguments();
            if (arg != null) {
                mType = getArguments().getString("type");
                // A missing "id" becomes an empty string rather than null in the request.
                mUserId = arg.getString("id", "");
            }
            isLoadData = true;
            getRecord(1, new RecordResult());
        }
    }

    /**
     * Reloads page one for outside callers, but only once the first visible load has read the
     * arguments.
     */
    public void refresh() {
        if (isLoadData) {
            getRecord(1, new RecordResult());
        }
    }

    /**
     * Builds a new adapter over the rows rather than appending, so a page-one reply replaces
     * whatever was listed. It is skipped while detached, since the adapter needs the activity as
     * its context.
     */
    private void fillData(TreasureResult result) {
        if (getActivity() != null) {
            mAdapter = new UserParticipationAdapter(getActivity(), result.rows, mUserId);
            mListView.setAdapter(mAdapter);
            mAdapter.setOnBuyClickListener(this);
        }

    }

    private void getRecord(int page, BaseApi.ResponseListener<TreasureResult> listener) {
        // Flags by type: "participation" sends processing, finish and onlyActive all true; "bingo"
        // sends only finish true; any other type sends all three false.
        boolean processing = false, finish = false, onlyActive = false;
        if (TYPE_PARTICIPATION.equals(mType)) {
            processing = true;
            finish = true;
            onlyActive = true;
        }
        if (TYPE_BINGO.equals(mType)) {
            finish = true;
        }
        RLog.d("current type " + mType);
        mApi.getUserReocrd(page, LIMIT, processing, onlyActive, finish, mUserId, listener);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        ProductData data = mAdapter.getItem(pos);
        Intent i = new Intent(getActivity(), LuckyDetailActivity.class);
        i.putExtra("id", data.id);
        startActivity(i);
        if (TYPE_PARTICIPATION.equals(mType)) {
            TCAgent.onEvent(getActivity(), "userinfo_db_product");
        } else {
            TCAgent.onEvent(getActivity(), "userinfo_hj_product");
        }
    }

    @Override
    public void onBuy(ProductData data) {
        Intent i = new Intent(getActivity(), PayActivity.class);
        i.putExtra("instance", data);
        // onActivityResult doesn't check this request code, so any child result with RESULT_OK
        // triggers the reload.
        startActivityForResult(i, 110);
        TCAgent.onEvent(getActivity(), "userinfo_db_buy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Reloads page one after a successful payment so the records reflect the purchase.
            getRecord(1, new RecordResult());
        }
    }

    @Override
    public void onReload() {
        getRecord(1, new RecordResult());
    }

    @Override
    public void onRefresh(int status) {
        if (status == CustomAppListView.LOADING_MORE_INFO) {
            // only a full last page can be followed by another one
            if (mAdapter.getCount() % LIMIT == 0) {
                // Worked example: with 24 rows, 24 % 12 is 0, so page is 24 / 12 = 2, then 3 after
                // the increment. With 30 rows the remainder is 6 and no request is sent.
                int page = mAdapter.getCount() / LIMIT;
                page++;
                getRecord(page, new AppendRecordResult());
                RLog.d("load more page...." + page);
            } else {
                // A load-more must always be completed, or the footer's loading state stays shown.
                mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
            }
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Returns false until onCreateView has created the list.
        return mListView != null && mListView.canScrollVertically(direction);
    }

    private class AppendRecordResult implements BaseApi.ResponseListener<TreasureResult> {
        @Override
        public void onResponse(Result<TreasureResult> resp) {
            // The footer is completed before the body is checked, so it also resets on empty or
            // malformed replies.
            mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
            // An empty page adds nothing, so the row count stays a multiple of LIMIT and the next
            // load-more asks for the same page again.
            if (resp != null && resp.data != null && resp.data.rows != null && resp.data.rows.size() > 0) {
                mAdapter.addAll(resp.data.rows);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
        }
    }

    private class RecordResult implements BaseApi.ResponseListener<TreasureResult> {
        @Override
        public void onResponse(Result<TreasureResult> resp) {
            // LOADING_LATEST_INFO here matches the first-page load, unlike the LOADING_MORE_INFO
            // used for appending.
            mListView.onRefreshComplete(CustomAppListView.LOADING_LATEST_INFO);
            if (resp != null && resp.data != null && resp.data.rows != null) {
                if(resp.data.rows.size() > 0) {
                    fillData(resp.data);
                    // Hides an empty-record view that an earlier empty reply may have left
                    // showing.
                    emptyRecord.setVisibility(View.GONE);
                } else {
                    // An empty list is shown with emptyRecord, distinct from the error state
                    // EMPTY_FAILED for a missing body.
                    emptyRecord.setVisibility(View.VISIBLE);
                }
            } else {
                mEmptyView.switchView(EmptyView.EMPTY_FAILED);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListView.onRefreshComplete(CustomAppListView.LOADING_LATEST_INFO);
            // A network error shows the failed state, whose reload action calls onReload for page
            // one again.
            mEmptyView.switchView(EmptyView.EMPTY_FAILED);
        }
    }
}
