/*
 * Lists the past rounds of one product, named by the "identifier" intent extra, fetched through
 * ProductApi.getProductHistory 15 rows at a time. If the extra is missing or empty, the activity
 * finishes at once and sends no request. GetProductHistoryResult builds a HistoryAdapter from page
 * 1. onRefresh asks for the next page only when the row count is a whole multiple of the page
 * size, and AppendResult adds those rows. Each row shows the round number and then either a
 * pending message or the winner's details. Tapping the row, or its title area, opens
 * LuckyDetailActivity with that round's id.
 */
package com.ralnevio.lucky.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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
import com.ralnevio.lucky.api.ProductApi;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.history.ProductData;
import com.ralnevio.lucky.api.data.history.ProductHistoryResult;
import com.ralnevio.lucky.api.data.history.UserData;
import com.ralnevio.lucky.ui.view.CustomAppListView;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.utils.RLog;
import com.ralnevio.lucky.utils.Utils;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

public class ProductHistoryActivity extends AppCompatActivity implements CustomAppListView.OnRefreshListener, EmptyView.OnReloadListener, AdapterView.OnItemClickListener {

	private EmptyView mEmptyView;
	private ProductApi mApi = new ProductApi();
	private CustomAppListView mListView;
	private HistoryAdapter mAdapter;
	/**
	 * Read once in onCreate and sent with every page request, including reloads.
	 */
	private String identifier;
	private static final int PAGE_SIZE_LIMIT = 15;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_list_actionbar);
		identifier = getIntent().getStringExtra("identifier");
		// Finishing here skips all view setup and requests, so none of the listeners below ever
		// run.
		if (TextUtils.isEmpty(identifier)) {
			finish();
		} else {
			mListView = (CustomAppListView) findViewById(R.id.list);
			mEmptyView = (EmptyView) findViewById(android.R.id.empty);
			mListView.SetOnRefreshListener(this);
			// With the pull-down header removed, only load-more requests reach onRefresh.
			mListView.removeRefreshHeaderView();
			mListView.setEmptyView(mEmptyView);
			mEmptyView.setOnReloadListener(this);
			mListView.setOnItemClickListener(this);
			// toolbar
			Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
			setTitle("往期揭晓");
			setSupportActionBar(bar);
			getSupportActionBar().setDisplayShowHomeEnabled(true); 
			mApi.getProductHistory(identifier, 1, PAGE_SIZE_LIMIT, new GetProductHistoryResult());
		}
	}

	// 刷新
	@Override
	public void onRefresh(int status) {
		if (status == CustomAppListView.LOADING_MORE_INFO) {
			// There is no adapter before page 1 arrives or after it fails. Completing at once
			// keeps the footer from staying in its loading state.
			if (mAdapter == null) {
				mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
			} else {
				int size = mAdapter.getCount();
				if (size % PAGE_SIZE_LIMIT == 0) {
					// Example: 45 rows gives 45 % 15 == 0 and page 3, and the pre-increment sends
					// page 4. 50 rows leaves a remainder of 5, so that was the last page and
					// nothing is requested.
					int page = size / PAGE_SIZE_LIMIT;
					RLog.d("load more page...." + page);
					mApi.getProductHistory(identifier, ++page, PAGE_SIZE_LIMIT, new AppendResult());
				} else {
					mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApi.stop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "procuct_history");
	}
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "procuct_history");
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

	private class AppendResult implements BaseApi.ResponseListener<ProductHistoryResult> {

		@Override
		public void onResponse(Result<ProductHistoryResult> resp) {
			// Completed before any checks, so every response, even an empty one, resets the
			// footer.
			mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
			// After an empty page the count is unchanged and still a multiple of 15, so the next
			// load-more asks for that same page again.
			if (resp == null || resp.data == null || resp.data.rows == null || resp.data.rows.size() == 0) {
				return;
			}
			mAdapter.addAll(resp.data.rows);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
		}
		
	}
	private void fillData(List<ProductData> items) {
		// A new adapter replaces the old one, so a reload drops any pages appended earlier.
		mAdapter = new HistoryAdapter(items);
		mListView.setAdapter(mAdapter);
	}
	private class GetProductHistoryResult implements BaseApi.ResponseListener<ProductHistoryResult> {

		@Override
		public void onResponse(Result<ProductHistoryResult> resp) {
			// Only missing data counts as a failure. An empty rows list still goes to fillData.
			if (resp == null || resp.data == null || resp.data.rows == null) {
				mEmptyView.switchView(EmptyView.EMPTY_FAILED);
				return ;
			}
			fillData(resp.data.rows);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mEmptyView.switchView(EmptyView.EMPTY_FAILED);
		}
		
	}
	
	private class HistoryAdapter extends ArrayAdapter<ProductData> implements View.OnClickListener {

		public HistoryAdapter(List<ProductData> objects) {
			// The resource id is 0 because getView always inflates its own layout and never uses
			// ArrayAdapter's default view creation.
			super(ProductHistoryActivity.this, 0, objects);
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the ViewHolder stored in its tag, which avoids repeating
			// findViewById on every bind.
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.product_history, null);
				holder = new ViewHolder();
				holder.initView(v);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			ProductData data = getItem(position);
			holder.productPhase.setText("第" + data.phase + "期");
			holder.titleLayout.setOnClickListener(this);
			// The tag is reset on every bind because a recycled view would otherwise still carry
			// the previous row's ProductData for onClick.
			holder.titleLayout.setTag(data);
			// A null prize_result means the round has no result yet. The winner block is hidden
			// and red pending text shows. Both branches set visibility and colour, because a
			// recycled view may come from the other state.
			if (data.prize_result == null) {
				holder.winnerLayout.setVisibility(View.GONE);
				holder.time.setTextColor(Color.parseColor("#da3b37"));
				holder.time.setText("请稍后,正在揭晓......");
			} else {
				holder.winnerLayout.setVisibility(View.VISIBLE);
				holder.time.setTextColor(Color.parseColor("#2d2d2d"));
				UserData user = data.prize_result.user;
				// When user is null, placeholder strings fill the fields, and the avatar falls
				// back to the error drawable if its load fails.
				String avatar = user == null ? "http://empty" : user.headImgUrl;
				String userId = user == null ? "[无数据]" : user.userid;
				String nickname = user == null ? "[无数据]" : user.nickname;
				// allCount is turned into text by string concatenation, so setText gets a String
				// and not an int.
				String userPhase = user == null ? "0" : ""+ user.participation_records.allCount;
				holder.luckyNumber.setText(data.prize_result.result);
				holder.time.setText(Utils.formatDataGMT(data.prize_result.prizeTime));
				Picasso.with(getContext()).load(avatar).placeholder(R.drawable.ic_bingo_detail_default_avatar).error(R.drawable.ic_bingo_detail_default_avatar).into(holder.avatar);
				holder.userId.setText(userId);
				holder.winnerName.setText(nickname);
				holder.userPhase.setText(userPhase);
			}
			return v;
		}

		@Override
		public void onClick(View v) {
			// Only titleLayout registers this listener, so the id check matches those clicks. The
			// tag set in getView supplies the round to open.
			if (v.getId() == R.id.title_layout) {
				ProductData data = (ProductData) v.getTag();
				Intent i = new Intent(ProductHistoryActivity.this, LuckyDetailActivity.class);
				i.putExtra("id", data.id);
				startActivity(i);
			}
		}
		
	}
	
	private class ViewHolder {
		View titleLayout;
		View winnerLayout;
		TextView productPhase;
		TextView winnerName;
		TextView userId;
		TextView city;
		TextView luckyNumber;
		TextView userPhase;
		TextView time;
		ImageView avatar;
		private void initView(View v) {
			titleLayout = v.findViewById(R.id.title_layout);
			winnerLayout = v.findViewById(R.id.winner_layout);
			productPhase = (TextView) v.findViewById(R.id.phase);
			winnerName = (TextView) v.findViewById(R.id.winner_name);
			userId = (TextView) v.findViewById(R.id.user_id);
			city = (TextView) v.findViewById(R.id.city);
			luckyNumber = (TextView) v.findViewById(R.id.luck_number);
			userPhase = (TextView) v.findViewById(R.id.user_phase);
			time = (TextView) v.findViewById(R.id.time);
			avatar = (ImageView) v.findViewById(R.id.avatar);
		}
	}
	@Override
	public void onReload() {
		// Switches the empty view back to loading before refetching page 1 into a new adapter.
		mEmptyView.switchView(EmptyView.EMPTY_LOADING);
		mApi.getProductHistory(identifier, 1, PAGE_SIZE_LIMIT, new GetProductHistoryResult());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Opens the same detail screen, with the same id field, as a click on the title area.
		ProductData data = mAdapter.getItem(pos);
		Intent i = new Intent(this, LuckyDetailActivity.class);
		i.putExtra("id", data.id);
		startActivity(i);
	}
}
