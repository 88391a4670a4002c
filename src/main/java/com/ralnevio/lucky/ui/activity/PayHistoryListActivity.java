/*
 * Lists the user's payment history in pages of LIMIT rows. onCreate requests page 1, and its
 * response does one of three things: it fills a new adapter, inflates the empty-history stub when
 * the server returns no rows, or switches the empty view to its failure state, from which onReload
 * asks again. Later pages are requested when the list reports a load-more, with the page number
 * derived from the row count, and are appended to the same adapter. Analytics page start and end
 * are sent in onResume and onPause.
 */
package com.ralnevio.lucky.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.PayHistoryData;
import com.ralnevio.lucky.api.data.PayInfo;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.ui.view.CustomAppListView;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.utils.RLog;
import com.ralnevio.lucky.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class PayHistoryListActivity extends AppCompatActivity implements
		EmptyView.OnReloadListener, CustomAppListView.OnRefreshListener {
	private CustomAppListView mListView;
	private PayHistoryAdapter mAdapter;
	private EmptyView mEmptyView;
	private SimpleDateFormat format = new SimpleDateFormat(
			"yyyy.MM.dd HH:mm:ss");
	private UserApi mApi = new UserApi();
	/**
	 * Page size; onRefresh treats a full page as a sign that more rows may follow.
	 */
	private static final int LIMIT = 15;
	private ViewStub mEmptyHistory;

	DecimalFormat df = new DecimalFormat();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApi.stop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_history_list);
		// At most two fraction digits for amounts passed through format().
		df.setMaximumFractionDigits(2);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setTitle("交易记录");

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		initViews();

		mEmptyView = (EmptyView) findViewById(android.R.id.empty);
		mListView.setEmptyView(mEmptyView);
		mEmptyView.setOnReloadListener(this);
		mListView.SetOnRefreshListener(this);
		// The pull-down refresh header is removed, and onRefresh only acts on load-more.
		mListView.removeRefreshHeaderView();
		mEmptyHistory = (ViewStub) findViewById(R.id.empty_pay_history);
		mApi.getPayHistory(1, LIMIT, new PayHistoryResult());
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onPageStart(this, "money");
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "money");
	}

	private void initViews() {
		mListView = (CustomAppListView) findViewById(R.id.list);
	}

	private void fillData(List<PayInfo> datas) {
		mAdapter = new PayHistoryAdapter(this, datas);
		mListView.setAdapter(mAdapter);
	}

	// amount in cents to a display string
	private String format(String value) {
		// Parses the string as a number and divides by 100: "12345" shows as 123.45, while zero or
		// a negative value shows "0.00". Non-numeric text throws NumberFormatException.
		Double money = Double.valueOf(value);
		return money.doubleValue() <= 0.0 ? "0.00" : df.format(money
				.doubleValue() / 100.0);
	}

	private class PayHistoryResult implements
			BaseApi.ResponseListener<PayHistoryData> {

		@Override
		public void onErrorResponse(VolleyError error) {
			mEmptyView.switchView(EmptyView.EMPTY_FAILED);
		}

		@Override
		public void onResponse(Result<PayHistoryData> resp) {
			if (resp != null && resp.data != null && resp.data.rows != null
					&& resp.data.rows.size() > 0) {
				fillData(resp.data.rows);
			} else {
				// Data without rows means there is no history, shown by the stub; a null response
				// or null data is treated as a failure and offers reload.
				if (resp != null && resp.data != null) {
					mEmptyHistory.inflate();
				} else {
					mEmptyView.switchView(EmptyView.EMPTY_FAILED);
				}
			}
		}
	}

	private class PayHistoryAdapter extends ArrayAdapter<PayInfo> {
		public PayHistoryAdapter(Context context, List<PayInfo> objects) {
			super(context, 0, objects);
		}

		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				// A recycled row view is reused as it is; only a missing one is inflated.
				v = getLayoutInflater().inflate(R.layout.pay_history_item, null);
			}
			final TextView time = (TextView) v
					.findViewById(R.id.pay_history_time), payDesc = (TextView) v
					.findViewById(R.id.pay_history_which), value = (TextView) v
					.findViewById(R.id.pay_history_value);

			final PayInfo info = getItem(position);
			String moneyStr;
			// The amount string is shown unconverted; isIncome only picks the sign and the color.
			if (info.isIncome) {
				moneyStr = info.amount;
				value.setText("+" + moneyStr);
				value.setTextColor(Color.parseColor("#da3b37"));
			} else {
				moneyStr = info.amount;
				value.setTextColor(Color.parseColor("#2aac0c"));
				value.setText("-" + moneyStr);
			}
			payDesc.setText(info.typeChinese);
			time.setText(Utils.formatDataGMT(info.createdAt));
			return v;
		}
	}

	@Override
	public void onReload() {
		mEmptyView.switchView(EmptyView.EMPTY_LOADING);
		mApi.getPayHistory(1, LIMIT, new PayHistoryResult());
	}

	private void append(int pageNumber) {
		mApi.getPayHistory(pageNumber, LIMIT, new AppendResult());
	}

	private class AppendResult implements
			BaseApi.ResponseListener<PayHistoryData> {

		@Override
		public void onErrorResponse(VolleyError error) {
			mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
		}

		@Override
		public void onResponse(Result<PayHistoryData> resp) {
			// As in onErrorResponse, the load-more state is completed first on every outcome, so
			// the footer is not left loading; an empty page adds nothing.
			mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
			if (resp != null && resp.data != null && resp.data.rows != null
					&& resp.data.rows.size() > 0) {
				mAdapter.addAll(resp.data.rows);
			}
		}

	}

	@Override
	public void onRefresh(int status) {
		if (status == CustomAppListView.LOADING_MORE_INFO) {
			RLog.d(" pagecount " + mAdapter.getCount() + " currentPage "
					+ mAdapter.getCount() / LIMIT);
			// With 15 rows, 15 / 15 = 1 with no remainder, so page 2 is requested. With 23 rows,
			// the remainder of 8 means the last page was short, so loading ends without a request.
			// When the last page is exactly full, the next request returns no rows and nothing is
			// appended.
			final int currentPage = mAdapter.getCount() / LIMIT;
			if (mAdapter.getCount() % LIMIT == 0) {
				append(currentPage + 1);
			} else {
				mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
			}
		}
	}
}
