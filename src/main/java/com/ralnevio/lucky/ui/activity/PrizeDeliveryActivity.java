/*
 * Shows the paged list that UserApi.getMyPrizeList returns, 15 rows per request. GetDeliveryResult
 * handles page 1: it builds the adapter, or it shows the empty-record view when no rows come back.
 * onRefresh asks for later pages when the list reports LOADING_MORE_INFO, and AppendResult adds
 * those rows to the same adapter. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, passes a share result code to the adapter, and onActivityResult passes a returned id
 * to the adapter's status refresh. Tapping a row opens LuckyDetailActivity with that row's
 * productId.
 */
package com.ralnevio.lucky.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.PrizeListData;
import com.ralnevio.lucky.api.data.PrizeResult;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.ui.activity.adapter.PrizeDeliveryAdapter;
import com.ralnevio.lucky.ui.view.CustomAppListView;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.utils.RLog;
import com.tendcloud.tenddata.TCAgent;

public class PrizeDeliveryActivity extends AppCompatActivity implements EmptyView.OnReloadListener, CustomAppListView.OnRefreshListener, AdapterView.OnItemClickListener {

	private UserApi mApi = new UserApi();
	private EmptyView mEmptyView;
	private CustomAppListView mListView;
	private View mEmptyRecord;
	/**
	 * Page size for every getMyPrizeList call. onRefresh also divides the adapter count by it to
	 * get the next page number, so requests and paging arithmetic stay in step.
	 */
	private static final int LIMIT = 15;
	/**
	 * Stays null until a first page with at least one row arrives, which is why onActivityResult
	 * and SharedReceiver check for null.
	 */
	private PrizeDeliveryAdapter mAdapter;
	private SharedReceiver mReceiver;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApi.stop();
		// Pairs with the registerReceiver call in initReceiver; the instance unregistered here is
		// the one initReceiver assigned.
		unregisterReceiver(mReceiver);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prize_send);
		// toolbar
		Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
		setTitle("获奖记录");
		setSupportActionBar(bar);
		getSupportActionBar().setDisplayShowHomeEnabled(true); 
		
		mListView = (CustomAppListView) findViewById(R.id.send_list);
		mEmptyView = (EmptyView) findViewById(android.R.id.empty);
		mListView.setEmptyView(mEmptyView);
		mEmptyView.setOnReloadListener(this);
		mListView.SetOnRefreshListener(this);
		mListView.setOnItemClickListener(this);
		mListView.removeRefreshHeaderView();
		mEmptyRecord = findViewById(R.id.empty_record);
		mReceiver = new SharedReceiver();
		initReceiver();
		// Pages are numbered from 1, so the first load always asks for page 1.
		mApi.getMyPrizeList(1, LIMIT, new GetDeliveryResult());
	}
	
	private void initReceiver() {
		mReceiver = new SharedReceiver();
		IntentFilter filter = new IntentFilter();
		// Only broadcasts carrying this exact action reach SharedReceiver.
		filter.addAction("com.ralnevio.richread.ACTION_SHARED");
		registerReceiver(mReceiver, filter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "huojianglist");
	}
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "huojianglist");
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			// The id comes back as a string extra. A value such as "42" refreshes item 42, and a
			// non-numeric value is dropped by the empty catch.
			String id = data.getStringExtra("id");
			if(!TextUtils.isEmpty(id)) {
				try {
					int pid = Integer.parseInt(id);
					if(mAdapter != null) {
						mAdapter.refreshStatus(pid);
					}
				} catch (NumberFormatException e) {
					
				}
			}
		}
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

	private class GetDeliveryResult implements BaseApi.ResponseListener<PrizeListData> {

		@Override
		public void onResponse(Result<PrizeListData> resp) {
			// A missing response, data or rows list counts as a failure, which is handled
			// differently from an empty list.
			if (resp == null || resp.data == null || resp.data.rows == null) {
				mEmptyView.switchView(EmptyView.EMPTY_FAILED);
				return;
			}
			if (resp.data.rows.size() > 0) {
				mAdapter = new PrizeDeliveryAdapter(PrizeDeliveryActivity.this, resp.data.rows, mApi);
				mListView.setAdapter(mAdapter);
			} else {
				// With zero rows no adapter is created, so mAdapter keeps its previous value, and
				// the empty-record view is shown instead.
				mEmptyRecord.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mEmptyView.switchView(EmptyView.EMPTY_FAILED);
		}

	}

	private void append(int pageNumber) {
		mApi.getMyPrizeList(pageNumber, LIMIT, new AppendResult());
	}

	private class AppendResult implements BaseApi.ResponseListener<PrizeListData> {

		@Override
		public void onResponse(Result<PrizeListData> resp) {
			// The footer is completed before the null check, so it resets even when the response
			// carries no rows.
			mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
			if (resp == null || resp.data == null || resp.data.rows == null) {
				return;
			}
			mAdapter.addAll(resp.data.rows);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
		}
	}

	@Override
	public void onRefresh(int status) {
		// Only LOADING_MORE_INFO loads more. The header was removed in onCreate, so other statuses are
		// ignored. mAdapter is read here without a null check.
		if (status == CustomAppListView.LOADING_MORE_INFO) {
			// append; only full pages mean more data may follow
			RLog.d(" pagecount " + mAdapter.getCount() + " currentPage " + mAdapter.getCount() / LIMIT);
			// Example: 30 rows gives page 2 and 30 % 15 == 0, so page 3 is requested. 22 rows
			// leaves 22 % 15 == 7, a partial last page, so loading just completes.
			int page = mAdapter.getCount() / LIMIT;
			if (mAdapter.getCount() % LIMIT == 0) {
				append(page + 1);
			} else {
				mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
			}
		}
	}

	@Override
	public void onReload() {
		mEmptyView.switchView(EmptyView.EMPTY_LOADING);
		// Hides the empty-record view left by an earlier empty result before refetching page 1.
		// GetDeliveryResult then builds a fresh adapter if rows arrive.
		mEmptyRecord.setVisibility(View.GONE);
		mApi.getMyPrizeList(1, LIMIT, new GetDeliveryResult());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		PrizeResult data = mAdapter.getItem(pos);
		Intent i = new Intent(this, LuckyDetailActivity.class);
		i.putExtra("id", data.productId);
		startActivity(i);
	}
	
	private class SharedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			if(b != null) {
				// Bundle.getInt returns 0 when the key is absent, so a missing code is passed on
				// as true, the same as an explicit 0. Any other value passes false.
				int code = b.getInt("code");
				if(mAdapter != null) {
					mAdapter.refreshSharedResult(code == 0);
				}
			}
		}
		
	}
}
