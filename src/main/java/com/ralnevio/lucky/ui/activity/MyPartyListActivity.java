/*
 * Shows the user's own parties as a paged list that loads more pages automatically, each page
 * holding up to PAGE_LIMIT items from PartyApi. GetMyPartyResult handles a first-page fetch: it
 * builds a new adapter or switches the empty view to no-data or failed. GetMoreMyPartyResult
 * appends the next page to the existing adapter. Tapping a row opens PartyDetailActivity for a
 * result. When that returns RESULT_OK, the list reloads from the start and passes RESULT_OK on to
 * this screen's own caller.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.PartyApi;
import com.ralnevio.lucky.api.data.PartyListResult;
import com.ralnevio.lucky.api.data.PartyProduct;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.ui.view.XListView;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.ralnevio.lucky.utils.RLog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyPartyListActivity extends AppCompatActivity implements EmptyView.OnReloadListener,
        XListView.IXListViewListener, AdapterView.OnItemClickListener {
    /**
     * Sets the request size and the rule for when more pages may exist: a full adapter count means
     * more may follow.
     */
    private static final int PAGE_LIMIT = 15;
    private EmptyView mEmptyView;
    private XListView mListView;
    private PartyListAdapter mAdapter;
    private ImageLoader mLoader;
    private PartyApi mApi;

    public MyPartyListActivity() {
        mLoader = ImageLoaderCreateor.getUniversalIimageLoader();
        mApi = new PartyApi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mApi.stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_xlist_actionbar);
        mListView = (XListView) findViewById(R.id.list);
        mEmptyView = (EmptyView) findViewById(android.R.id.empty);

        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(true);
        mListView.setAutoLoadEnable(true);
        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(mEmptyView);
        mEmptyView.setOnReloadListener(this);
        mListView.setXListViewListener(this);

        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        bar.setTitle("我的聚会");
        setSupportActionBar(bar);
        bar.setBackgroundResource(R.color.pink);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getMyParty(0, new GetMyPartyResult());
    }

    /**
     * Any other result code is ignored, so returning from the detail screen without RESULT_OK
     * keeps the current list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            getMyParty(0, new GetMyPartyResult());
            setResult(Activity.RESULT_OK);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void getMyParty(int page, BaseApi.ResponseListener<PartyListResult> listener) {
        mApi.getMyPartyList(page, PAGE_LIMIT, listener);
    }

    /**
     * Builds a fresh adapter each time, so a reload replaces the rows instead of adding to them.
     */
    private void fillData(List<PartyProduct> list) {
        mAdapter = new PartyListAdapter(this, list);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Needs mAdapter to exist; it runs only from GetMoreMyPartyResult, which onLoadMore starts
     * only when mAdapter is not null.
     */
    private void appendData(List<PartyProduct> list) {
        mAdapter.addAll(list);
    }

    /**
     * Fetches page 1, while onCreate and onActivityResult fetch page 0.
     */
    @Override
    public void onReload() {
        mEmptyView.switchView(EmptyView.EMPTY_LOADING);
        getMyParty(1, new GetMyPartyResult());
    }

    @Override
    public void onRefresh() {

    }

    /**
     * The next page number comes from the item count. For example, 30 items give 30 % 15 == 0, so
     * page 3 is requested. 20 items leave a remainder of 5, so the last page is known to be loaded
     * and load-more is turned off.
     */
    @Override
    public void onLoadMore() {
        mListView.stopRefresh();
        if (mAdapter == null) {
            mListView.stopLoadMore();
        } else if (mAdapter.getCount() % PAGE_LIMIT == 0) {
            int page = mAdapter.getCount() / PAGE_LIMIT;
            page++;
            RLog.d("load more page...." + page);
            getMyParty(page, new GetMoreMyPartyResult());
        } else {
            mListView.stopLoadMore();
            mListView.setPullLoadEnable(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter index is the position minus one, so list positions are treated as running
        // one ahead of the adapter items.
        PartyProduct product = mAdapter.getItem(position - 1);

        startActivityForResult(new Intent(this, PartyDetailActivity.class)
                .putExtra("id", product.id), 999);
    }

    /**
     * An empty or missing product list, or any error, turns load-more off for good; only a later
     * first-page result can turn it on again.
     */
    private class GetMoreMyPartyResult implements BaseApi.ResponseListener<PartyListResult> {
        @Override
        public void onResponse(Result<PartyListResult> resp) {
            mListView.stopLoadMore();
            if (resp != null && resp.data != null) {
                if (resp.data.products != null && resp.data.products.size() != 0) {
                    appendData(resp.data.products);
                } else {
                    mListView.setPullLoadEnable(false);
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError err) {
            mListView.stopLoadMore();
            mListView.setPullLoadEnable(false);
        }
    }

    private class GetMyPartyResult implements BaseApi.ResponseListener<PartyListResult> {
        @Override
        public void onResponse(Result<PartyListResult> resp) {
            // A missing result or product list shows EMPTY_FAILED, an empty list EMPTY_NON, and
            // onReload resets to EMPTY_LOADING before fetching.
            if (resp != null && resp.data != null && resp.data.products != null) {
                if (resp.data.products.size() > 0) {
                    fillData(resp.data.products);
                    // When the first page holds fewer than PAGE_LIMIT items it is the only page,
                    // so load-more is turned off at once; a full page turns it on again.
                    if (resp.data.products.size() < PAGE_LIMIT) {
                        mListView.setPullLoadEnable(false);
                    } else {
                        mListView.setPullLoadEnable(true);
                    }
                } else {
                    // Clears rows left by an earlier load, so a reload that finds no parties shows
                    // the no-data view.
                    if (mAdapter != null) {
                        mAdapter.clear();
                    }
                    mEmptyView.switchView(EmptyView.EMPTY_NON);
                }
            } else {
                mEmptyView.switchView(EmptyView.EMPTY_FAILED);
            }
        }

        @Override
        public void onErrorResponse(VolleyError err) {
            mEmptyView.switchView(EmptyView.EMPTY_FAILED);
        }
    }

    private class PartyListAdapter extends ArrayAdapter<PartyProduct> {
        public PartyListAdapter(Context context, List<PartyProduct> objects) {
            super(context, 0, objects);
        }

        /**
         * Rows are recycled through a ViewHolder kept in the view's tag, so each find-by-id runs
         * only when a row is first inflated. Finished parties get the black owner string, the
         * finished icon and a grey subject. Open parties get the blue owner string, the
         * in-progress icon and a second subject color.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.my_party_item, null);
                holder = new ViewHolder();
                holder.initView(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PartyProduct data = getItem(position);
            holder.name.setText(data.name);
            holder.subject.setText(data.subject);
            if (data.isEnd) {
                holder.onwer.setText(Html.fromHtml(getString(R.string.party_owner_black, data.originator)));
                holder.status.setImageResource(R.drawable.ic_party_finished);
                holder.subject.setTextColor(Color.parseColor("#7c7c7c"));
            } else {
                holder.subject.setTextColor(Color.parseColor("#fe2e68"));
                holder.status.setImageResource(R.drawable.ic_party_progressing);
                holder.onwer.setText(Html.fromHtml(getString(R.string.party_owner_blue, data.originator)));
            }
            mLoader.displayImage(data.thumbnail, holder.productImg);
            return convertView;
        }
    }

    /**
     * Caches the child views of one row so getView can refill them without looking them up again.
     */
    private class ViewHolder {
        public TextView name;
        public TextView onwer;
        public TextView subject;
        public ImageView productImg;
        public ImageView status;

        public void initView(View v) {
            name = (TextView) v.findViewById(R.id.my_party_product_name);
            onwer = (TextView) v.findViewById(R.id.my_party_owner);
            subject = (TextView) v.findViewById(R.id.my_party_subject);
            productImg = (ImageView) v.findViewById(R.id.my_party_product_img);
            status = (ImageView) v.findViewById(R.id.my_party_flag);
        }
    }
}
