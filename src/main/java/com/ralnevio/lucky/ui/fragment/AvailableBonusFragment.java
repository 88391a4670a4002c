/*
 * Shows the user's available bonuses in a paged XListView, either just to look at or to pick one
 * to apply. The first page is requested when the fragment becomes visible, and fillData builds a
 * new BonusAdapter from it. Each pull-up goes to onLoadMore, which works out the next page from
 * loadedCount and passes the reply to appendBonus. In use mode both paths mark the row matching
 * the preselected id and drop USED and AFTER rows before they reach the adapter. Clicks go to the
 * OnItemSelectListener in use mode; otherwise they show a toast saying why the bonus can't be
 * used.
 */
package com.ralnevio.lucky.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.BonusData;
import com.ralnevio.lucky.api.data.BonusResult;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.ui.activity.adapter.BonusAdapter;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.ui.view.XListView;
import com.ralnevio.lucky.utils.RLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 可用红包
 */
public class AvailableBonusFragment extends Fragment implements EmptyView.OnReloadListener,
        XListView.IXListViewListener, AdapterView.OnItemClickListener {

    /**
     * Argument keys read in onCreateView; the preselected id is read under the literal key "id"
     * instead.
     */
    public static final String MONEY = "money";
    public static final String PRODUCT_ID = "productId";
    public static final String MODE = "mode";

    /**
     * Values for the MODE argument; VIEW is the default when the argument is missing.
     */
    public static final int DISPLAY_MODE_VIEW = 0;
    public static final int DISPLAY_MODE_USE = 1;

    /**
     * Rows asked for per request; a reply shorter than this is taken as the last page.
     */
    public static final int PAGE_SIZE_LIMIT = 15;

    private UserApi mApi = new UserApi();

    private XListView mListView;

    private EmptyView mEmptyView;

    private BonusAdapter mAdapter;

    /**
     * Checked before the first load in setUserVisibleHint.
     */
    private boolean isLoadData;

    /**
     * Id of the bonus already chosen, 0 when not passed; in use mode its row is marked checked as
     * pages arrive.
     */
    private int selectId = 0;

    /**
     * Amount handed to every BonusAdapter built in fillData.
     */
    private int money;

    private String productId = "";

    private int mode;

    /**
     * Receives select and cancel events; while it is null, every click only shows a toast.
     */
    private OnItemSelectListener mListener;

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mApi.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.xlist, null);
        mListView = (XListView) root.findViewById(android.R.id.list);
        mEmptyView = (EmptyView) root.findViewById(android.R.id.empty);
        mListView.setPullLoadEnable(true);
        // Paging is by pull-up only; refresh pulling is switched off.
        mListView.setPullRefreshEnable(false);
        mListView.setAutoLoadEnable(true);
        mListView.setXListViewListener(this);
        mListView.setEmptyView(mEmptyView);
        mEmptyView.setOnReloadListener(this);
        mListView.setOnItemClickListener(this);
        // Without arguments the fragment runs in view mode, with no product filter and no
        // preselected bonus.
        Bundle args = getArguments();
        if (args != null) {
            selectId = args.getInt("id", 0);
            money = args.getInt(MONEY, 0);
            productId = args.getString(PRODUCT_ID, "");
            mode = args.getInt(MODE, DISPLAY_MODE_VIEW);
        }
        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Each time the fragment is shown while isLoadData is false, page one is requested again
        // and a new adapter replaces the old one.
        if (isVisibleToUser && !isLoadData) {
            loadData();
        }
    }

    private void loadData() {
        mApi.getAvailBonus(1, PAGE_SIZE_LIMIT, productId, new BonusResultListener());
    }

    private void loadMore(int page) {
        mApi.getAvailBonus(page, PAGE_SIZE_LIMIT, productId,new AppendBonus());
    }

    private void fillData(List<BonusData> datas) {
        List<BonusData> bonus = new ArrayList<BonusData>();
        // Resets the count to this page's raw size, so after a reload, paging starts again from
        // page one.
        loadedCount = datas.size();
        if (DISPLAY_MODE_USE == mode) {
            for (BonusData data : datas) {
                if (data.id == selectId) {
                    data.checked = true;
                }
                // The checked mark is set before this filter, so it is applied even to a row that
                // is then hidden.
                if ("USED".equals(data.status) || "AFTER".equals(data.status)) {
                    continue;
                }
                bonus.add(data);
            }
        } else {
            bonus = datas;
        }
        // A reply can arrive after the fragment has detached; then no adapter is built, and
        // onLoadMore only stops the spinner while mAdapter is null.
        if (getActivity() != null) {
            boolean ignoreNeed = mode == DISPLAY_MODE_VIEW;
            mAdapter = new BonusAdapter(getActivity(), bonus, money, ignoreNeed);
            mListView.setAdapter(mAdapter);
            // Compares the raw count, not the filtered list, so hidden rows still count toward a
            // full page.
            if (datas.size() < PAGE_SIZE_LIMIT) {
                mListView.setPullLoadEnable(false);
            }
        }
    }

    @Override
    public void onReload() {
        mEmptyView.switchView(EmptyView.EMPTY_LOADING);
        loadData();
    }

    private int lastPage = 0;

    // rows the server sent, before use mode drops the used and expired ones; pages count on it
    private int loadedCount;

    @Override
    public void onRefresh() {
        // Clears the page guard so the next onLoadMore may request again.
        lastPage = 0;
    }

    @Override
    public void onLoadMore() {
        mListView.stopRefresh();
        if (mAdapter == null) {
            mListView.stopLoadMore();
        } else {
            // Pages come from rows received. With 30 rows, page is 2 and page 3 is requested. With
            // 37 rows, page is 2 with 7 left over, which marks the end and turns loading off.
            int page = loadedCount / PAGE_SIZE_LIMIT;
            // A page equal to lastPage means a request for it is still out (AppendBonus sets
            // lastPage back to 0 when it ends), so this pull is dropped.
            if (lastPage == page) {
                lastPage = page;
            } else {
                lastPage = page;
                if (loadedCount % PAGE_SIZE_LIMIT == 0) {
                    int nextPage = page + 1;
                    RLog.d("load more page...." + page);
                    loadMore(nextPage);
                } else {
                    mListView.stopRefresh();
                    mListView.setPullLoadEnable(false);
                }
            }
        }
    }

    /**
     * Adds the raw page size before filtering, so the next page number stays in step with the
     * server's pages even when rows are hidden.
     */
    private void appendBonus(List<BonusData> datas) {
        List<BonusData> bonus = new ArrayList<BonusData>();
        loadedCount += datas.size();
        if (DISPLAY_MODE_USE == mode) {
            for (BonusData data : datas) {
                if (data.id == selectId) {
                    data.checked = true;
                }
                if ("USED".equals(data.status) || "AFTER".equals(data.status)) {
                    continue;
                }
                bonus.add(data);
            }
        } else {
            bonus = datas;
        }
        mAdapter.addAll(bonus);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The adapter index is the list position minus one; the same index is read again for
        // onSelect.
        BonusData data = mAdapter.getItem(pos - 1);
        RLog.d("select redpack id " + data.id);
        // Selecting needs use mode, a listener and data.available; clicking the row that is
        // already checked cancels instead.
        if (mode != DISPLAY_MODE_VIEW && mListener != null && data.available) {
            if (data.checked) {
                mListener.onCancel();
            } else
                mListener.onSelect(mAdapter.getItem(pos - 1));
        } else {
            // Every click in view mode also lands here, so even usable bonuses show a toast there;
            // any status other than BEFORE is reported as a minimum spend of data.need yuan.
            if ("BEFORE".equals(data.status)) {
                Toast.makeText(getActivity(), "还未到使用时间", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "这张抵用券须满" + data.need + "元可用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public interface OnItemSelectListener {
        void onSelect(BonusData data);

        void onCancel();
    }

    private class BonusResultListener implements BaseApi.ResponseListener<BonusResult> {

        @Override
        public void onResponse(Result<BonusResult> resp) {
            // A reply missing any layer counts as a failure. An empty list still goes through
            // fillData, which replaces the adapter and turns loading off before the no-record
            // state shows.
            if (resp != null && resp.data != null && resp.data.bonusDatas != null) {
                fillData(resp.data.bonusDatas);
                if (resp.data.bonusDatas.size() == 0) {
                    mEmptyView.switchView(EmptyView.EMPTY_NO_RECORD);
                }
            } else {
                mEmptyView.switchView(EmptyView.EMPTY_FAILED);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mEmptyView.switchView(EmptyView.EMPTY_FAILED);
        }

    }

    private class AppendBonus implements BaseApi.ResponseListener<BonusResult> {

        @Override
        public void onResponse(Result<BonusResult> resp) {
            mListView.stopLoadMore();
            // The request is over, so a next pull may ask for a page that did not come.
            lastPage = 0;
            if (resp != null && resp.data != null && resp.data.bonusDatas != null) {
                // An empty page ends paging. A non-empty one is appended only if the first page
                // built an adapter. A reply with missing data just ends the spinner.
                if (resp.data.bonusDatas.size() == 0) {
                    mListView.setPullLoadEnable(false);
                } else {
                    if (mAdapter != null) {
                        appendBonus(resp.data.bonusDatas);
                    }
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Resetting lastPage lets the next pull retry the same page.
            mListView.stopLoadMore();
            lastPage = 0;
        }
    }
}
