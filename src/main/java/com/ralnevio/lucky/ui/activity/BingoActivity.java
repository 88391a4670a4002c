/*
 * Lists the user's won prizes page by page and lets them claim each one by confirming a delivery
 * address and then sharing. onCreate loads page 1 into a PrizeAdapter, and footer pull-ups call
 * onRefresh, which appends the next page of LIMIT rows. A share tap goes from take to
 * showSetLogisticsDialog to ApplyAddressListener. That listener stores the product id in
 * mCurrentSharePid and fetches share info for SharedDialog. The outcome arrives through either
 * SharedResult or SharedReceiver, and both go to refreshSharedResult, which claims the prize for
 * mCurrentSharePid on success.
 */
package com.ralnevio.lucky.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.LogisticsData;
import com.ralnevio.lucky.api.data.PrizeListData;
import com.ralnevio.lucky.api.data.PrizeResult;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.shared.ShareInfo;
import com.ralnevio.lucky.shared.SharedDialog;
import com.ralnevio.lucky.ui.view.CustomAppListView;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.utils.RLog;
import com.ralnevio.lucky.utils.Utils;
import com.squareup.picasso.Picasso;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.text.SimpleDateFormat;
import java.util.List;

@SuppressLint({ "SimpleDateFormat", "InflateParams" })
public class BingoActivity extends AppCompatActivity implements
		CustomAppListView.OnRefreshListener, EmptyView.OnReloadListener {

	// Its pending requests are stopped in onDestroy.
	private UserApi mApi = new UserApi();
	private CustomAppListView mListView;
	private EmptyView mEmptyView;
	private View mEmptyRecord;
	private PrizeAdapter mAdapter;
	private SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-hh hh:mm:ss");
	private SharedReceiver mReceiver;
	// Product id of the prize being claimed. It is set when the address is confirmed and read when
	// the share result arrives, so the field tracks a single claim at a time.
	public int mCurrentSharePid;
	private SharedDialog mSharedDialog;
	// Window in milliseconds within which a share result that follows the previous one is ignored
	// by refreshSharedResult.
	private static final int LIMIT_TIME = 1000;
	// Time of the last share result seen, including the ones that were ignored.
	private long lastTime;
	// Page size for every prize list request; onRefresh also uses it to work out the next page
	// number.
	private static final int LIMIT = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bingo);
		Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
		setTitle("中奖记录");
		setSupportActionBar(bar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		mSharedDialog = new SharedDialog(this, new SharedResult());
		mListView = (CustomAppListView) findViewById(R.id.bingo_list);
		// Shows the loading or failure state for the first load and offers a reload through
		// onReload.
		mEmptyView = (EmptyView) findViewById(android.R.id.empty);
		mListView.setEmptyView(mEmptyView);
		mEmptyView.setOnReloadListener(this);
		mListView.SetOnRefreshListener(this);
		// The pull-down header is removed, so only the footer (LOADING_MORE_INFO) can trigger more
		// loading.
		mListView.removeRefreshHeaderView();
		mReceiver = new SharedReceiver();
		mEmptyRecord = findViewById(R.id.empty_record);
		// Requests the first page. MyPrizeResult creates the adapter that later paging and share
		// results depend on.
		mApi.getMyPrizeList(1, LIMIT, new MyPrizeResult());
		// The receiver stays registered until onDestroy.
		initReceiver();
	}

	// Replaces the adapter, so any rows appended earlier are dropped; it is only used for page 1
	// results.
	private void fillData(List<PrizeResult> list) {
		mAdapter = new PrizeAdapter(this, list);
		mListView.setAdapter(mAdapter);
	}

	private void initReceiver() {
		mReceiver = new SharedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralnevio.richread.ACTION_SHARED");
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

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
	protected void onDestroy() {
		super.onDestroy();
		mApi.stop();
		// Pairs with the registerReceiver call in initReceiver.
		unregisterReceiver(mReceiver);
	}

	private void take(PrizeResult data) {
		showSetLogisticsDialog(data);
	}

	// With no stored logistics data, the only button leads to LogisticsActivity. Otherwise the
	// stored name, phones and address are shown, and the user either confirms, which starts the
	// share flow for this prize, or goes to change the address.
	private void showSetLogisticsDialog(PrizeResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
		LogisticsData data = Preferences.getLogisticsData();
		builder.setTitle("物流设置");
		if (data == null) {
			builder.setMessage("还没有收货地址，请设置物流信息");
			builder.setPositiveButton("现在就去设置", new SetttingAddressListener());
		} else {
			String s1 = "姓   名: " + data.name;
			String s2 = "移动电话: " + data.phone;
			String s3 = "固定电话: " + data.landline;
			String s4 = "收货地址: " + data.details;
			builder.setMessage(s1 + "\n" + s2 + "\n" + s3 + "\n" + s4);
			builder.setPositiveButton("确定并分享", new ApplyAddressListener(result));
			builder.setNegativeButton("重新设置地址", new SetttingAddressListener());
		}
		builder.create().show();
	}

	private class SetttingAddressListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent logistics = new Intent(BingoActivity.this,
					LogisticsActivity.class);
			startActivity(logistics);
		}
	}

	private class ApplyAddressListener implements
			DialogInterface.OnClickListener {
		PrizeResult data;

		public ApplyAddressListener(PrizeResult data) {
			this.data = data;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Stored before the request so that the later share result claims this product.
			mCurrentSharePid = data.productId;
			mApi.getSahreInfo(mCurrentSharePid, new GetShareInfoResult());
		}
	}

	private void append(int pageNumber) {
		mApi.getMyPrizeList(pageNumber, LIMIT, new AppendResult());
	}

	@Override
	public void onReload() {
		// Shows the loading state, then repeats the same page 1 request that onCreate makes.
		mEmptyView.switchView(EmptyView.EMPTY_LOADING);
		mApi.getMyPrizeList(1, LIMIT, new MyPrizeResult());
	}

	@Override
	public void onRefresh(int headOrFoot) {
		if (headOrFoot == CustomAppListView.LOADING_MORE_INFO) {
			RLog.d(" pagecount " + mAdapter.getCount() + " currentPage "
					+ (mAdapter.getCount() / LIMIT));
			int page = mAdapter.getCount() / LIMIT;
			// Only request another page when the last one was full
			if ((mAdapter.getCount() % LIMIT) == 0) {
				page++;
				append(page);
			} else {
				mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
			}
		}
	}

	// Caches a row's child views so recycled rows skip the findViewById lookups.
	private static class ViewHolder {
		private TextView title;
		private TextView luckyTime;
		private TextView participateCount;
		private TextView luckNumber;
		private TextView shared;
		private ImageView img;

		private void initView(View v) {
			title = (TextView) v.findViewById(R.id.bingo_title);
			luckyTime = (TextView) v.findViewById(R.id.bingo_time);
			participateCount = (TextView) v.findViewById(R.id.bingo_participate);
			luckNumber = (TextView) v.findViewById(R.id.bingo_lucky_number);
			shared = (TextView) v.findViewById(R.id.bingo_share);
			img = (ImageView) v.findViewById(R.id.bingo_img);
		}
	}

	private class PrizeAdapter extends ArrayAdapter<PrizeResult> implements
			View.OnClickListener {

		public PrizeAdapter(Context context, List<PrizeResult> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			PrizeResult data = getItem(position);
			ViewHolder holder;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.bingo_item, null);
				holder = new ViewHolder();
				holder.initView(v);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			holder.title.setText(new StringBuilder().append(
					getString(R.string.phase, data.product.phase)).append(
					data.product.name).toString());
			holder.luckyTime.setText(Utils.formatDataGMT(data.prizeTime));
			holder.luckNumber.setText(data.result);
			// The count comes from the first participation record only, and is 0 when there are
			// none.
			int participateCount = 0;
			if (data.product.participation_records != null
					&& data.product.participation_records.size() > 0) {
				participateCount = data.product.participation_records.get(0).allCount;
			}
			holder.participateCount.setText(Html.fromHtml(getString(
					R.string.winner_participate_in_count_black, participateCount)));
			Picasso.with(getApplicationContext())
					.load(data.product.product_detail.titleImage)
					.into(holder.img);
			holder.shared.setOnClickListener(this);
			// The tag carries this row's prize to onClick. It is reset on every bind, so a
			// recycled row never claims the prize it showed before.
			holder.shared.setTag(data);
			return v;
		}

		@Override
		public void onClick(View v) {
			take((PrizeResult) v.getTag());
		}
	}

	private class MyPrizeResult implements
			BaseApi.ResponseListener<PrizeListData> {

		@Override
		public void onResponse(Result<PrizeListData> resp) {
			// A null response, body or row list switches the empty view to failure. An empty list
			// instead shows the empty-record view and leaves no adapter set.
			if (resp != null && resp.data != null && resp.data.rows != null) {
				if (resp.data.rows.size() > 0) {
					mEmptyRecord.setVisibility(View.GONE);
					fillData(resp.data.rows);
				} else {
					mEmptyRecord.setVisibility(View.VISIBLE);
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

	private class GetShareInfoResult implements
			BaseApi.ResponseListener<ShareInfo> {
		@Override
		public void onResponse(Result<ShareInfo> resp) {
			if (resp != null && resp.data != null) {
				// Nothing is shown when the data is missing or the request fails, so the claim
				// stops there with no message.
				mSharedDialog.setShareInfo(resp.data);
				mSharedDialog.show();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
		}
	}

	// Maps the share callbacks: cancel and error count as failure, and a result counts as success.
	private class SharedResult implements UMShareListener {

		@Override
		public void onCancel(SHARE_MEDIA arg0) {
			refreshSharedResult(false);
		}

		@Override
		public void onError(SHARE_MEDIA arg0, Throwable arg1) {
			refreshSharedResult(false);
		}

		@Override
		public void onResult(SHARE_MEDIA arg) {
			refreshSharedResult(true);
		}
	}

	// Both share paths end here. Any call within LIMIT_TIME of the previous one is dropped but
	// still moves lastTime, so a burst keeps being ignored. For example, calls at t, t+400 and
	// t+1200 ms process only the first, because 400 and 800 are both under 1000.
	private void refreshSharedResult(boolean isSuccess) {
		final long now = System.currentTimeMillis();
		// Ignore repeated results arriving within LIMIT_TIME
		if (now - lastTime < LIMIT_TIME) {
			lastTime = now;
			return;
		}
		lastTime = now;
		if (isSuccess) {
			// Sends the claim for mCurrentSharePid with no listener; the toast below does not wait
			// for its outcome.
			mApi.takePrize(mCurrentSharePid, null);
			// Redraws the rows; nothing here changes the adapter's data.
			mAdapter.notifyDataSetChanged();
			Toast.makeText(getApplicationContext(), "领奖成功，请耐心等待奖品送达", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), "领奖失败，请重新领奖", Toast.LENGTH_SHORT).show();
		}
	}

	private class SharedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Bundle b = intent.getExtras();
			if (b != null) {
				// A code of 0 counts as success. Bundle.getInt returns 0 when the key is absent,
				// so a missing code also counts as success.
				final int code = b.getInt("code");
				refreshSharedResult(code == 0);
			}
		}
	}

	private class AppendResult implements BaseApi.ResponseListener<PrizeListData> {
		@Override
		public void onResponse(Result<PrizeListData> resp) {
			// The footer state is reset before the rows are checked, so loading ends even when the
			// page comes back empty.
			mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
			if (resp != null && resp.data != null && resp.data.rows != null
					&& resp.data.rows.size() > 0) {
				mAdapter.addAll(resp.data.rows);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Errors also end the footer loading, and nothing is appended.
			mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
		}
	}
}
