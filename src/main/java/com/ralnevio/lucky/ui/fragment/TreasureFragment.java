/*
 * Shows one tab of the user's draw records, chosen by the type argument, in a CustomAppListView
 * backed by TreasureAdapter. Data loads lazily: setUserVisibleHint fetches page 1 the first time
 * the tab becomes visible. Refresh, reload and a successful return from payment fetch page 1
 * again. Pages of 12 come from ProductApi; MyRecordResult replaces the adapter with page 1, while
 * AppendRecordResult adds later pages on pull-up. Buy taps from the adapter open the payment
 * screen for the tapped product.
 */
package com.ralnevio.lucky.ui.fragment;

import android.annotation.SuppressLint;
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
import com.ralnevio.lucky.ui.view.CustomAppListView;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.utils.RLog;
import com.tendcloud.tenddata.TCAgent;

@SuppressLint("InflateParams")
public class TreasureFragment extends Fragment implements AdapterView.OnItemClickListener,
        TreasureAdapter.OnBuyClickListener, EmptyView.OnReloadListener, CustomAppListView.OnRefreshListener {

    public static final String TYPE_ALL = "all";
    public static final String TYPE_PROGRESS = "progress";
    public static final String TYPE_BINGO = "bingo";

    public static final int FULL_STYLE = 0;

    public static final int ONGOING_STYLE = 1;

    public static final int DONE_STYLE = 2;

    private String mType;
    private CustomAppListView mListView;
    private TreasureAdapter mAdapter;
    private ProductApi mApi = new ProductApi();
    private EmptyView mEmptyView;
    private View emptyRecord;
    /**
     * Set once the first load has been requested. refresh does nothing until then, so a tab that
     * was never shown never fetches.
     */
    private boolean isLoadData;
    private static final int LIMIT = 12;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle; a fragment created without one fails here on the null
        // bundle.
        mType = getArguments().getString("type");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mApi.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.treasure_list, null);
        mListView = (CustomAppListView) root.findViewById(R.id.list);
        // The pull-down header is removed. onRefresh acts only on load-more, and page 1 reloads
        // come from refresh, reload and the payment result.
        mListView.removeRefreshHeaderView();
        emptyRecord = root.findViewById(R.id.treasure_empty_record);
        mListView.setOnItemClickListener(this);
        mListView.SetOnRefreshListener(this);
        mEmptyView = (EmptyView) root.findViewById(android.R.id.empty);
        mEmptyView.setOnReloadListener(this);
        mListView.setEmptyView(mEmptyView);
        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Loads only the first time the tab becomes visible; later visibility changes keep the
        // rows already shown.
        if(!isLoadData && isVisibleToUser) {
            mType = getArguments().getString("type");
            isLoadData = true;
            getMyRecord(1, new MyRecordResult());
        }
    }

    public void refresh() {
        if(isLoadData) {
            getMyRecord(1, new MyRecordResult());
        }
    }

    /**
     * Builds a new adapter for page 1 and replaces any earlier rows. It is skipped if the fragment
     * has no activity.
     */
    private void fillData(TreasureResult result) {
        if(getActivity() != null) {
            mAdapter = new TreasureAdapter(getActivity(), result.rows);
            mAdapter.setOnBuyClickListener(this);
            mListView.setAdapter(mAdapter);
        }
    }

    /**
     * Maps the tab type to API flags. all sets processing, finish and onlyActive; progress sets
     * only processing; bingo sets only finish. Any other type sends all three as false.
     */
    private void getMyRecord(int page, BaseApi.ResponseListener<TreasureResult> listener) {
        boolean processing = false;
        boolean finish = false;
        boolean onlyActive = false;
        if(TYPE_ALL.equals(mType)) {
            processing = true;
            finish = true;
            onlyActive = true;
        }
        if(TYPE_PROGRESS.equals(mType)) {
            processing = true;
        }
        if(TYPE_BINGO.equals(mType)) {
            finish = true;
        }
        RLog.d("current type " + mType);
        mApi.getUserReocrd(page, LIMIT,
                processing, onlyActive, finish, "", listener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        ProductData data = mAdapter.getItem(pos);
        Intent i = new Intent(getActivity(), LuckyDetailActivity.class);
        i.putExtra("id", data.id);
        startActivity(i);
        TCAgent.onEvent(getActivity(), "duobaolist_product_img");
    }

    @Override
    public void onBuy(ProductData data) {
        Intent i = new Intent(getActivity(), PayActivity.class);
        i.putExtra("instance", data);
        // onActivityResult does not check request code 110; any RESULT_OK reloads page 1.
        startActivityForResult(i, 110);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            getMyRecord(1, new MyRecordResult());
        }
    }

    @Override
    public void onReload() {
        getMyRecord(1, new MyRecordResult());
    }

    @Override
    public void onRefresh(int status) {
        // Only full pages can have more. 24 rows give page 3, while 30 rows (not a multiple of 12)
        // just end the load-more footer.
        if(status == CustomAppListView.LOADING_MORE_INFO) {
            if((mAdapter.getCount() % LIMIT) == 0) {
                final int page = (mAdapter.getCount() / LIMIT) + 1;
                getMyRecord(page, new AppendRecordResult());
                RLog.d("load more page...." + page);
            } else {
                mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
            }
        }
    }

    private class AppendRecordResult implements BaseApi.ResponseListener<TreasureResult> {

        @Override
        public void onResponse(Result<TreasureResult> resp) {
            mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
            // A failed or empty page only ends the footer; rows are added only when some came
            // back.
            if(resp == null || resp.data == null || resp.data.rows == null || resp.data.rows.size() <= 0) {
                return;
            }
            mAdapter.addAll(resp.data.rows);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
        }
    }

    private class MyRecordResult implements BaseApi.ResponseListener<TreasureResult> {

        @Override
        public void onResponse(Result<TreasureResult> resp) {
            mListView.onRefreshComplete(CustomAppListView.LOADING_LATEST_INFO);
            // A missing body shows the failed state. An empty list shows the empty-record view and
            // keeps the current adapter. Returned rows replace the adapter and hide that view.
            if(resp == null || resp.data == null || resp.data.rows == null) {
                mEmptyView.switchView(EmptyView.EMPTY_FAILED);
            } else {
                if(resp.data.rows.size() > 0) {
                    fillData(resp.data);
                    TreasureFragment.this.emptyRecord.setVisibility(View.GONE);
                } else {
                    TreasureFragment.this.emptyRecord.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListView.onRefreshComplete(CustomAppListView.LOADING_LATEST_INFO);
            mEmptyView.switchView(EmptyView.EMPTY_FAILED);
        }
    }
}
