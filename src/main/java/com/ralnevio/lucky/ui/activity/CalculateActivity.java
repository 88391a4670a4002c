/*
 * Shows how a product's winning number is worked out. The product arrives in the "instance" extra;
 * without it the activity finishes at once. onCreate reads a stored CalculateData for the method
 * name and link, then requests calculation data for the product id. CalculateResult passes that
 * data to fillData, which sets the numbers and the participation list. The expand control toggles
 * the list with a rotating arrow, and the view-more control opens a link in a browser.
 */
package com.ralnevio.lucky.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.ProductApi;
import com.ralnevio.lucky.api.data.CalculateData;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.UserParticipationData;
import com.ralnevio.lucky.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.text.SimpleDateFormat;
import java.util.List;

public class CalculateActivity extends AppCompatActivity implements View.OnClickListener {

	private ProductApi mApi = new ProductApi();
	private ProductData mData;
	/**
	 * Stored calculation settings from Preferences, read in onCreate. Their name and url are used
	 * without a null check, so they must be saved before this screen opens.
	 */
	private CalculateData mCalculateData;
	private TextView mNumber1;
	private TextView mNumber2;
	private TextView mBottomLuckNumber;
	private TextView mExpand;
	private View mArrow;
	private RotateAnimation mReverseFlipAnimation;
	private RotateAnimation mFlipAnimation;
	private ListView mCalculList;
	private ParticipationAdapter mExpandAdapter;
	private View participateLayout;
	/**
	 * Starts false, so the first tap on mExpand expands the list.
	 */
	private boolean isExpand;
	private SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApi.stop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking for analytics; onPause ends the same page name.
		TCAgent.onPageStart(this, "rule");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "rule");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculate);
		mData = (ProductData) getIntent().getSerializableExtra("instance");
		if (mData == null) {
			finish();
		} else {
			Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
			bar.setTitle("计算方法");
			setSupportActionBar(bar);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			participateLayout = findViewById(R.id.calculate_participate_layout);
			mCalculList = (ListView)findViewById(R.id.calculate_participate_list);
			mBottomLuckNumber = (TextView) findViewById(R.id.calculate_luck_number);
			mNumber1 = (TextView) findViewById(R.id.calculate_value);
			mNumber2 = (TextView) findViewById(R.id.calculate_phase);
			mExpand = (TextView) findViewById(R.id.calculate_expand);
			mArrow = findViewById(R.id.calculate_arrow);
			mExpand.setOnClickListener(this);
			TextView calculateName = (TextView) findViewById(R.id.calculate_name);
			mCalculateData = Preferences.getCalculateData();
			calculateName.setText(getString(R.string.calculate_name,
					mCalculateData.name));
			findViewById(R.id.calculate_view_more).setOnClickListener(this);
			mApi.getCalculate(String.valueOf(mData.id), new CalculateResult());
			// Both animations rotate the arrow about its centre for 250 ms. Because fillAfter is
			// set, the arrow stays at -180 degrees while expanded and returns to 0 when collapsed.
			mReverseFlipAnimation = new RotateAnimation(-180.0f, 0.0f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
			mReverseFlipAnimation.setDuration(250);
			mReverseFlipAnimation.setFillAfter(true);

			mFlipAnimation = new RotateAnimation(0.0f, -180.0f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			mFlipAnimation.setInterpolator(new LinearInterpolator());
			mFlipAnimation.setDuration(250);
			mFlipAnimation.setFillAfter(true);
			
		}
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
	/**
	 * A missing result or num2 falls back to the wait text, and the second line always ends with
	 * the lottery phase. For example, num2 "12345" with lotteryPid 88 gives "12345(第88期)". An
	 * empty num2 gives the wait text followed by " (第88期)".
	 */
	private void fillData(CalculateData data) {
		if (TextUtils.isEmpty(data.prize_result.result)) {
			mBottomLuckNumber.setText(R.string.wait_bingo);
		} else {
			mBottomLuckNumber.setText(new StringBuilder().append(
					data.prize_result.result));
		}
		mNumber1.setText(new StringBuilder().append(data.prize_result.num1));
		if (TextUtils.isEmpty(data.prize_result.num2)) {
			mNumber2.setText(new StringBuilder().append(
					getString(R.string.wait_bingo)).append(" (第")
					.append(data.lotteryPid).append("期)"));
		} else {
			mNumber2.setText(new StringBuilder().append(data.prize_result.num2)
					.append("(第").append(data.lotteryPid).append("期)"));
		}
		// The list is built here even while collapsed; refreshExpand only changes the visibility
		// of its layout.
		mExpandAdapter = new ParticipationAdapter(data.participation_records);
		mCalculList.setAdapter(mExpandAdapter);
	}

	private class ParticipationAdapter extends ArrayAdapter<UserParticipationData> {

		public ParticipationAdapter(List<UserParticipationData> objects) {
			super(CalculateActivity.this, 0, objects);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.calculate_item, null);
			}
			UserParticipationData data = getItem(position);
			TextView t1 = (TextView)v.findViewById(R.id.text_1);
			TextView t2 = (TextView)v.findViewById(R.id.text_2);
			TextView t3 = (TextView)v.findViewById(R.id.text_3);
			t1.setText(Utils.formatDataGMT(data.createdAt));
			t2.setText(new StringBuilder().append(data.timeToNumber));
			if (data.user != null) {
				t3.setText(data.user.nickname);
			} else {
				// Clears the nickname so that a recycled row does not keep the previous user's
				// name.
				t3.setText("");
			}
			return v;
		}
	}

	@Override
	public void onClick(View v) {
		// The expand control is matched by reference, and the view-more control by its id.
		if (v == mExpand) {
			refreshExpand();
		} else if (v.getId() == R.id.calculate_view_more) {
			String url = "http://baidu.lecai.com/lottery/draw/view/202";
			// A non-empty stored url overrides the built-in default address.
			if (!TextUtils.isEmpty(mCalculateData.url)) {
				url = mCalculateData.url;
			}
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
	private void refreshExpand() {
		if (isExpand) {
			isExpand = false;
			mExpand.setText("展开");
			participateLayout.setVisibility(View.GONE);
			mArrow.startAnimation(mReverseFlipAnimation);
		} else {
			isExpand = true;
			mExpand.setText("收起");
			participateLayout.setVisibility(View.VISIBLE);
			mArrow.startAnimation(mFlipAnimation);
		}
	}
	private class CalculateResult implements BaseApi.ResponseListener<CalculateData> {

		@Override
		public void onResponse(Result<CalculateData> resp) {
			// A missing body or an error leaves the numbers and the list unset.
			if (resp != null && resp.data != null) {
				fillData(resp.data);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
		}
	}
}
