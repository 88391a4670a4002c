/*
 * Shows every lucky number a user holds for one product. onCreate reads the product and user id
 * from the intent and requests the numbers from ProductApi. GetNumberResult then fills a grid or
 * switches the empty view to its failed state, and onReload repeats the same request. Any pending
 * request is stopped in onDestroy.
 */
package com.ralnevio.lucky.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.ProductApi;
import com.ralnevio.lucky.api.data.LuckyNumberData;
import com.ralnevio.lucky.api.data.LuckyNumberResult;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.ui.view.LoadMoreGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看幸运号码
 */
public class PriviewLuckNumberActivity extends AppCompatActivity implements EmptyView.OnReloadListener, LoadMoreGridView.OnLoadMoreListener {

    private EmptyView mEmptyView;
    private LoadMoreGridView mGridView;
    private NumberAdapter mAdapter;
    private TextView mTitle, mSummary;
    private ProductData mProductData;
    private ProductApi mApi = new ProductApi();

    private String userId;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mApi.stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.priview_luck_number);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        mProductData = (ProductData) getIntent().getSerializableExtra("instance");

        // Without the product extra the screen closes at once; views stay unbound and no request
        // is made.
        if (mProductData == null) {
            finish();
        } else {
            toolbar.setTitle("查看号码");
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowHomeEnabled(true);
            initViews();
            // The user id is kept so onReload can repeat exactly the same query.
            userId = getIntent().getStringExtra("id");
            mApi.getLuckyNumber(mProductData.id + "", userId, new GetNumberResult());
        }
    }

    private void initViews() {
        mEmptyView = (EmptyView) findViewById(android.R.id.empty);
        mEmptyView.setOnReloadListener(this);
        mGridView = (LoadMoreGridView) findViewById(R.id.priview_numver_grid);
        mTitle = (TextView) findViewById(R.id.priview_numver_title);
        mSummary = (TextView) findViewById(R.id.priview_numver_summary);
        mGridView.setOnLoadMoreListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadMore() {

    }

    private class GetNumberResult implements BaseApi.ResponseListener<LuckyNumberResult> {

        @Override
        public void onResponse(Result<LuckyNumberResult> resp) {
            // A null response or a response with no rows counts as failure, so an empty result
            // shows the failed state rather than an empty grid.
            if (resp == null || resp.data == null || resp.data.rows == null || resp.data.rows.size() <= 0) {
                mEmptyView.switchView(EmptyView.EMPTY_FAILED);
                return;
            }

            fillData(resp.data.rows);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mEmptyView.switchView(EmptyView.EMPTY_FAILED);
        }
    }

    /**
     * Plain string adapter that inflates simple_text for each number.
     */
    private class NumberAdapter extends ArrayAdapter<String> {

        public NumberAdapter(Context context, List<String> objects) {
            super(context, R.layout.simple_text, objects);
        }

    }

    /**
     * Joins the number lists of all rows into one list and skips rows whose list is null. For
     * example, two rows holding 3 and 2 numbers give a grid of 5 and a summary count of 5. The
     * title combines the product's phase and name.
     */
    private void fillData(List<LuckyNumberData> data) {
        List<String> array = new ArrayList<String>();
        for (LuckyNumberData d : data) {
            if (d.lucky_numbers != null) {
                array.addAll(d.lucky_numbers);
            }
        }
        mTitle.setText(getString(R.string.phase_2, mProductData.phase) + " " + mProductData.name);
        mSummary.setText(Html.fromHtml(getString(R.string.view_lucky_number_summary, array.size())));
        mAdapter = new NumberAdapter(this, array);
        mGridView.setAdapter(mAdapter);
        mEmptyView.switchView(EmptyView.EMPTY_NON);
    }

    @Override
    public void onReload() {
        // Shows the loading state before asking again; on success, GetNumberResult replaces the
        // adapter.
        mEmptyView.switchView(EmptyView.EMPTY_LOADING);
        mApi.getLuckyNumber(mProductData.id + "", userId,new GetNumberResult());
    }
}
