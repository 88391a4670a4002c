/*
 * Shows one lucky-draw product phase, loaded by a product id taken from a push-notification click
 * or from the launching intent. onRefresh asks the API for share info and the phase detail.
 * fillData then rebuilds the list header to show one of four states (drawn winner, ended, sold
 * out, or still selling) and requests the first page of participation records. Those records fill
 * the list below the header and are paged by onLoadMore. Clicks, scroll fades of the back button,
 * share broadcasts and countdown completion all feed back into the same views or into onRefresh.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.ProductApi;
import com.ralnevio.lucky.api.data.LuckyDetailData;
import com.ralnevio.lucky.api.data.ParticipationData;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.api.data.PushData;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.api.data.UserParticipationData;
import com.ralnevio.lucky.shared.ShareInfo;
import com.ralnevio.lucky.shared.SharedDialog;
import com.ralnevio.lucky.ui.view.CountDownView;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.ui.view.XListView;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.ralnevio.lucky.utils.RLog;
import com.ralnevio.lucky.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.tendcloud.tenddata.TCAgent;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for the countdown, clicks, image paging, empty-view reload,
 * pull-to-refresh/load-more and list scrolling, so most behaviour is dispatched from the
 * overridden callbacks below.
 */
public class LuckyDetailActivity extends AppCompatActivity implements
		CountDownView.OnCountDownFinishedListener, View.OnClickListener,
		ViewPager.OnPageChangeListener, EmptyView.OnReloadListener, XListView.IXListViewListener,
		AbsListView.OnScrollListener {
	private TextView mNotParticipateIn, mNextProductText;

	private CountDownView mCountDownView;

	private Animation mFadeOut, mFadeIn;

	private EmptyView mEmptyView;
	private View productHistory;
	private ImageView mImgLabel;
	private View mCountdowntextTitle;

	private XListView mListView;
	private View priviewDetail;
	private ProductData mProductData;
	private View mNextProductBtn;

	private SharedDialog mSharedDialog;

	private String detailsUrl;

	private ViewPager mImagePager;
	private SharedReceiver mReceiver;
	private View mParticipateNow,mParticipateNowLayout, mWinnerLayout;
	private View mNextProductLayout;
	private TextView mAllNeed;
	private View mBackView;
	private TextView mTitle;
	private View mHeaderView;
	private View mBottomBar;

	private View mWaitText;
	private View mCountDownLayout;
	private TextView mIndicator;
	private TextView mResidue;

	private TextView mProgressText;
	private ProgressBar mProgressBar;
	private boolean resultShare;
	private ShareInfo mShareInfo;

	private ParticipationAdapter mParticipationAdapter;

	/**
	 * Page size used for every participation request; onLoadMore also uses it to tell a full page
	 * from the last, shorter one.
	 */
	private static final int PAGE_SIZE_LIMIT = 15;

	private ProductApi mApi = new ProductApi();

	private int pid;

	/**
	 * Set on the first onStart so the id lookup and first load run once per instance, not on every
	 * return to the foreground.
	 */
	private boolean isInit;

	/**
	 * Cleared after a successful child activity result so later load failures keep the current
	 * content instead of switching to the failed view; nothing sets it back to true.
	 */
	private boolean needShowErrorView = true;
	private View viewCalculate;
	private View progressLayout;

	/**
	 * Minimum gap in milliseconds between two share broadcasts that SharedReceiver will act on.
	 */
	private static final int LIMIT_TIME = 1000;

	/**
	 * Time of the last share broadcast seen, suppressed or not.
	 */
	private long lastWxTime;

	private ImageLoader mLoader = ImageLoaderCreateor.getUniversalIimageLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views must exist before initViews looks them up, and initViews must run before any
		// API callback can touch them.
		setContentView(R.layout.lucky_detail);
		mSharedDialog = new SharedDialog(this);
		initViews();
		initSharedReceiver();
		// The fade animations are used only by the scroll callbacks at the end of the class.
		mFadeOut = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!isInit) {
			isInit = true;
			// A non-null result means the activity was opened from a push click, and the product
			// id is then read from the push custom content instead of the intent extra "id".
			XGPushClickedResult result = XGPushManager.onActivityStarted(this);
			if (result != null) {
				String content = result.getCustomContent();
				PushData data = PushData.toPushData(content);
				if (data != null) {
					this.pid = data.id;
				}
			} else {
				this.pid = getIntent().getIntExtra("id", 0);
			}
			// Zero is the default for both sources, so no usable id sends the user to Home with
			// the back stack cleared and closes this screen.
			if (this.pid == 0) {
				Intent i = new Intent(this, Home.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
			} else {
				onRefresh();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		XGPushManager.onActivityStoped(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops pending API work so callbacks do not touch views of a destroyed activity. The
		// receiver registered in onCreate is released here.
		mApi.stop();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page tracking; the start here pairs with the end in onPause under the same
		// page name.
		TCAgent.onPageStart(this, "product");
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "product");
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result from a child (payment uses request 100, the next-phase detail uses 1000)
		// is passed up to the caller, and the data is reloaded quietly because participation
		// counts may have changed.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			needShowErrorView = false;
			onRefresh();
		}
	}

	/**
	 * Fills the header for one detail response and chooses among four states in order: a non-empty
	 * result shows the winner, an ended product shows the countdown or wait text, a product with
	 * nothing left also shows countdown or wait, and otherwise the progress bar and participate
	 * button are shown.
	 */
	private void fillData(LuckyDetailData data) {

		// Past phases exist only after phase one, and bonus products never show the history link.
		if (data.product.phase > 1 && !data.product.isBonus()) {
			productHistory.setVisibility(View.VISIBLE);
		} else {
			productHistory.setVisibility(View.GONE);
		}

		mProductData = data.product;
		detailsUrl = data.product.product_detail.details;
		mImagePager.setOnPageChangeListener(this);
		ArrayList<String> urls = new ArrayList<>();
		urls.add(data.product.product_detail.titleImage);
		// Only the title image is paged, so the indicator starts as "1/1".
		mIndicator.setText("1/" + urls.size());
		mImagePager.setAdapter(new ImagePager(urls));
		// Removes the header before adding it again so repeated refreshes do not stack copies;
		// false makes the header not selectable.
		if (mListView.getHeaderViewsCount() > 0) {
			mListView.removeHeaderView(mHeaderView);
		}
		mListView.addHeaderView(mHeaderView, null, false);
		// A one-item adapter of blank views keeps the list non-empty so the header shows instead
		// of the empty view until ParticipatorResult installs the real adapter.
		mListView.setAdapter(new EmptyAdapter(this, new String[] { "" }));

		// The first participation page is requested only after a detail has been filled, which is
		// what lets onLoadMore rely on mProductData being set.
		mApi.getParticipation(data.product.id, 1, PAGE_SIZE_LIMIT,
				new ParticipatorResult());
		mTitle.setText(getString(R.string.phase, mProductData.phase)
				+ mProductData.name);

		if (data.participationCount == null
				|| data.participationCount.allCount == 0) {
			mNotParticipateIn.setText(R.string.not_participate_in);
		} else {
			// Shown as a share of allNeed; for example 3 of 200 gives "1.50%".
			String processValueStr = formatProcess(
					data.participationCount.allCount, data.product.allNeed);
			mNotParticipateIn.setText(Html.fromHtml(getString(
					R.string.participate_in, data.participationCount.allCount,
					processValueStr)));
		}

		if (data.result != null && !data.result.isEmpty()) {
			mImgLabel.setImageResource(R.drawable.ic_bingo);
			mWinnerLayout.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
			mCountDownLayout.setVisibility(View.GONE);
			mParticipateNowLayout.setVisibility(View.GONE);
			ImageView avatar = (ImageView) mWinnerLayout.findViewById(R.id.winner_avatar);
			// The winner user is stored as a tag on both the layout and the avatar so onClick can
			// open that user's records from either view.
			mWinnerLayout.setTag(data.result.user);
			avatar.setOnClickListener(this);
			avatar.setTag(data.result.user);
			avatar.setOnClickListener(this);
			TextView name = (TextView) mWinnerLayout
					.findViewById(R.id.winner_name);
			TextView time = (TextView) mWinnerLayout
					.findViewById(R.id.winner_participate_in_time);
			TextView lucknumber = (TextView) mWinnerLayout
					.findViewById(R.id.luck_number);
			TextView participateCount = (TextView) mWinnerLayout
					.findViewById(R.id.winner_participate_in_count);
			TextView priviewCalculate = (TextView) mWinnerLayout
					.findViewById(R.id.priview_calculate);

			Picasso.with(this).load(data.result.user == null ? null : data.result.user.headImgUrl).error(R.drawable.ic_bingo_detail_default_avatar)
					.placeholder(R.drawable.ic_bingo_detail_default_avatar)
					.into(avatar);
			// Winner's purchase count comes from the first participation record only and stays 0
			// when the user or records are missing.
			int count = 0;
			if (data.result.user != null && data.result.user.participation_records != null) {
				List<ParticipationData> list = data.result.user.participation_records;
				if (list.size() > 0) {
					ParticipationData participationData = list.get(0);
					if (participationData != null) {
						count = participationData.allCount;
					}
				}
			}
			// Once a winner is drawn, a next phase replaces the participate button with the
			// next-phase bar.
			if (data.nextProduct != null) {
				displayBottomNextProductView(true, data.nextProduct);
			} else {
				mParticipateNowLayout.setVisibility(View.GONE);
			}

			priviewCalculate.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			priviewCalculate.getPaint().setAntiAlias(true);

			participateCount.setText(Html.fromHtml(getString(
					R.string.winner_participate_in_count, count)));
			lucknumber.setText(data.result.result);

			name.setText(getString(R.string.winner_name_normal,
					data.result.user == null ? "无名" : data.result.user.nickname));

			lucknumber.setText(data.result.result);
			SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			time.setText(getString(R.string.bingo_time_basic, Utils.formatDataGMT(data.result.prizeTime)));
		} else {
			mWinnerLayout.setVisibility(View.GONE);
			if (data.product.isEnd) {
				progressLayout.setVisibility(View.VISIBLE);
				mCountDownLayout.setVisibility(View.VISIBLE);
				mParticipateNowLayout.setVisibility(View.GONE);
				// A negative countdown means no draw time is known yet, so the wait text replaces
				// the timer; otherwise the timer runs and its finish triggers onRefresh through
				// onCountDownFinished.
				if (data.countdown < 0) {
					mCountdowntextTitle.setVisibility(View.GONE);
					mImgLabel.setImageResource(R.drawable.ic_wait);
					mWaitText.setVisibility(View.VISIBLE);
					mCountDownView.setVisibility(View.GONE);
				} else {
					mCountdowntextTitle.setVisibility(View.VISIBLE);
					mWaitText.setVisibility(View.GONE);
					mCountDownView.setVisibility(View.VISIBLE);
					mCountDownView.start(data.countdown);
					mImgLabel.setImageResource(R.drawable.ic_countdown);
				}
				if (data.nextProduct != null) {
					displayBottomNextProductView(true, data.nextProduct);
				} 
			} else if (data.product.nowLeft == 0) {
				mCountDownLayout.setVisibility(View.VISIBLE);
				if (data.countdown < 0) {
					mCountdowntextTitle.setVisibility(View.GONE);
					mImgLabel.setImageResource(R.drawable.ic_wait);
					mWaitText.setVisibility(View.VISIBLE);
					mCountDownView.setVisibility(View.GONE);
				} else {
					mCountdowntextTitle.setVisibility(View.VISIBLE);
					mWaitText.setVisibility(View.GONE);
					mCountDownView.setVisibility(View.VISIBLE);
					mCountDownView.start(data.countdown);
					mImgLabel.setImageResource(R.drawable.ic_countdown);
				}
				// With the second call last, the progress layout ends up hidden in the sold-out
				// state.
				progressLayout.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.GONE);
				mParticipateNowLayout.setVisibility(View.GONE);
				if (data.nextProduct != null) {
					displayBottomNextProductView(true, data.nextProduct);
				}
			} else {
				mImgLabel.setImageResource(R.drawable.ic_progressing);
				mWaitText.setVisibility(View.GONE);
				mParticipateNowLayout.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.VISIBLE);
				mWaitText.setVisibility(View.GONE);
				mCountDownLayout.setVisibility(View.GONE);
				// Sold count is allNeed minus nowLeft, and integer division truncates the
				// percentage: allNeed 200, nowLeft 50 gives 150 and 75%, allNeed 3, nowLeft 2
				// gives 1 and 33%.
				int progress = data.product.allNeed - data.product.nowLeft;
				int processValue = 0;
				if (progress > 0) {
					processValue = (progress * 100) / data.product.allNeed;
				}
				// The bar's maximum is the full quantity, so progress is set in units rather than
				// percent.
				mProgressBar.setMax(data.product.allNeed);
				mProgressText.setText(processValue + "%");
				mProgressBar.setProgress(progress);
				mAllNeed.setText(getString(R.string.all_need,
						data.product.allNeed));
				mResidue.setText(getString(R.string.nowLeft_normal,
						data.product.nowLeft));
				// While still selling, the participate button stays visible and the next-phase bar
				// is hidden.
				if (data.nextProduct != null) {
					displayBottomNextProductView(false, data.nextProduct);
				}
				if(data.product.isBonus()){
					mBottomBar.setVisibility(View.GONE);
				}
			}
		}
		// Leave the loading/empty state once content is filled. onReload and onNewIntent use
		// EMPTY_LOADING and the error paths use EMPTY_FAILED.
		mEmptyView.switchView(EmptyView.EMPTY_NON);
	}

	/**
	 * True hides the participate button and shows the next-phase bar, tagging it with that product
	 * for the next-phase button click; false does the reverse.
	 */
	private void displayBottomNextProductView(boolean display,
			ProductData data) {
		if (display) {
			mParticipateNowLayout.setVisibility(View.GONE);
			mNextProductLayout.setVisibility(View.VISIBLE);
			mNextProductText.setText(Html.fromHtml(getString(
					R.string.next_phase, data.phase)));
			mNextProductText.setTag(data);
		} else {
			mNextProductLayout.setVisibility(View.GONE);
			mParticipateNowLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gives whole numbers without decimals and everything else with two. For example 50 of 200
	 * gives 25.0, so "25%", and 3 of 200 gives 1.5, so "1.50%". Zero fails the positive check and
	 * becomes "0.00%". progress * 100 is multiplied as int before the conversion.
	 */
	private String formatProcess(int progress, int total) {
		double processValue = (Double.valueOf(progress * 100))
				/ Double.valueOf(total);
		String s;
		if (processValue > 0 && processValue % 1 == 0) {
			s = (int) processValue + "%";
		} else {
			DecimalFormat formatter = new DecimalFormat("0.00");
			s = formatter.format(processValue) + "%";
		}
		return s;
	}

	private void initViews() {
		mBackView = findViewById(R.id.back);
		mBottomBar = findViewById(R.id.lucky_detail_bottom_bar);
		mNextProductLayout = findViewById(R.id.detail_next_phase);
		mNextProductText = (TextView) findViewById(R.id.detail_next_phase_text);
		mNextProductBtn = findViewById(R.id.detail_next_phase_btn);
		mEmptyView = (EmptyView) findViewById(android.R.id.empty);
		mListView = (XListView) findViewById(R.id.lucky_detail_list);

		// The header is inflated once and kept, so fillData and onNewIntent can remove and re-add
		// the same instance.
		mHeaderView = getLayoutInflater().inflate(R.layout.lucky_content, null);

		mParticipateNow = findViewById(R.id.detail_participate);
		mParticipateNowLayout = findViewById(R.id.detail_participate_layout);
		mCountdowntextTitle = mHeaderView
				.findViewById(R.id.detail_countdown_text);
		mCountDownLayout = mHeaderView
				.findViewById(R.id.lucky_detail_countDown_layout);

		mCountDownView = (CountDownView) mHeaderView
				.findViewById(R.id.lucky_detail_countdown_time);

		mWaitText = mHeaderView.findViewById(R.id.detail_wait_text);
		findViewById(R.id.detail_shared).setOnClickListener(this);

		mHeaderView.findViewById(R.id.lucky_detail_calculate_progress)
				.setOnClickListener(this);
		mImgLabel = (ImageView) mHeaderView.findViewById(R.id.lucky_detail_label);

		mHeaderView.findViewById(R.id.lucky_detail_zoushi).setOnClickListener(
				this);

		priviewDetail = mHeaderView
				.findViewById(R.id.lucky_detail_product_detail);

		mImagePager = (ViewPager) mHeaderView.findViewById(R.id.img_pager);

		mWinnerLayout = mHeaderView
				.findViewById(R.id.lucky_detial_winner_layout);

		mIndicator = (TextView) mHeaderView.findViewById(R.id.lucky_detail_indicator);

		mProgressBar = (ProgressBar) mHeaderView
				.findViewById(R.id.lucky_detail_progress_bar);

		progressLayout = mHeaderView
				.findViewById(R.id.lucky_detail_progress_layout);
		mTitle = (TextView) mHeaderView.findViewById(R.id.lucky_detail_title);

		mAllNeed = (TextView) mHeaderView.findViewById(R.id.lucky_detail_all_need);

		mResidue = (TextView) mHeaderView.findViewById(R.id.lucky_detail_residue);

		mNotParticipateIn = (TextView) mHeaderView.findViewById(R.id.lucky_detail_not_participate_in);

		productHistory = mHeaderView
				.findViewById(R.id.lucky_detail_product_history);

		viewCalculate = mHeaderView.findViewById(R.id.priview_calculate);

		mProgressText = (TextView) mHeaderView.findViewById(R.id.lucky_detail_progress_text);

		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setAutoLoadEnable(true);
		mListView.setXListViewListener(this);

		mCountDownView.setOnCountDownFinishedListener(this);
		mParticipateNow.setOnClickListener(this);
		priviewDetail.setOnClickListener(this);
		viewCalculate.setOnClickListener(this);

		mEmptyView.setOnReloadListener(this);
		productHistory.setOnClickListener(this);
		mNextProductBtn.setOnClickListener(this);
		mWinnerLayout.setOnClickListener(this);
		mBackView.setOnClickListener(this);

		// The list shows mEmptyView whenever its adapter is empty, which covers the loading and
		// failed states.
		mListView.setEmptyView(mEmptyView);
		mListView.setOnScrollListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buying needs a logged-in user; the product is sent to the payment screen with any
		// fetched share info attached, and request code 100 brings the OK result back to
		// onActivityResult.
		if (v == mParticipateNow) {
			UserData user = Preferences.getUserInfo();
			if (user == null) {
				startActivity(new Intent(this, LoginActivity.class));
			} else if (mProductData != null) {
				Intent i = new Intent(this, PayActivity.class);
				mProductData.shareInfo = mShareInfo;
				i.putExtra("instance", mProductData);
				startActivityForResult(i, 100);
				TCAgent.onEvent(this, "product_buy");
			}
		} else if(v.getId() == R.id.lucky_detail_zoushi){
			if(mProductData == null || TextUtils.isEmpty(mProductData.identifier)){
				return;
			}
			String url = "http://lucky.example/products/trend?identifier=" + mProductData.identifier;
			Intent i = new Intent(this, DisplayWebActivity.class);
			i.putExtra("title", "开奖走势");
			i.putExtra("url", url);
			i.putExtra("display_action_bar", false);
			startActivity(i);
		}  else if (v == priviewDetail) {
			Intent i = new Intent(this, PriviewProductActivity.class);
			i.putExtra("url", detailsUrl);
			i.putExtra("type", "focus");
			startActivity(i);
			TCAgent.onEvent(this, "product_detail");
		} else if (v == mWinnerLayout || v.getId()==R.id.winner_avatar) {
			UserData user = (UserData) v.getTag();
			if (user != null) {
				Intent i = new Intent(this,
						UserParticipationRecordActivity.class);
				i.putExtra("instance", user);
				startActivity(i);
				TCAgent.onEvent(this, "product_huojianguser");
			}
		} else if (v == viewCalculate || v.getId() == R.id.lucky_detail_calculate_progress) {
			Intent i = new Intent(this, CalculateActivity.class);
			i.putExtra("instance", mProductData);
			startActivity(i);
			TCAgent.onEvent(this, "product_jisuan");
		} else if (v.getId() == R.id.detail_shared) {
			if (mShareInfo == null) {
				resultShare = true;
				mApi.getDetailSharedInfo(pid,
						new GetShareInfoResult());
			} else {
				mSharedDialog.show();
			}
			TCAgent.onEvent(this, "product_share");
		} else if (v.getId() == R.id.back) {
			finish();
		} else if (v == productHistory) {
			Intent i = new Intent(this, ProductHistoryActivity.class);
			i.putExtra("identifier", mProductData.identifier);
			startActivity(i);
			TCAgent.onEvent(this, "product_history");
		} else if (v == mNextProductBtn) {
			ProductData data = (ProductData) mNextProductText.getTag();
			Intent i = new Intent(this, LuckyDetailActivity.class);
			i.putExtra("id", data.id);
			startActivityForResult(i, 1000);
			TCAgent.onEvent(this, "product_next");
		}
	}

	/**
	 * Resets the list to loading and reloads using the current pid; the extras of the new intent
	 * are not read here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		mEmptyView.switchView(EmptyView.EMPTY_LOADING);
		if (mParticipationAdapter != null) {
			mParticipationAdapter.clear();
		}
		mListView.removeHeaderView(mHeaderView);
		onRefresh();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int pos) {
		// pos is the zero-based page index reported by the pager.
		mIndicator.setText(pos + "/" + mImagePager.getAdapter().getCount());
	}

	@Override
	public void onCountDownFinished() {
		onRefresh();
	}

	@Override
	public void onReload() {
		mEmptyView.switchView(EmptyView.EMPTY_LOADING);
		onRefresh();
	}

	/**
	 * Dropping the adapter makes the next participation response build a fresh one instead of
	 * appending to old rows. Share info and detail are fetched in parallel, and the detail
	 * callback starts the participation load.
	 */
	@Override
	public void onRefresh() {
		mParticipationAdapter=null;
		mApi.getDetailSharedInfo(pid, new GetShareInfoResult());
		lastCount = -1;
		mListView.setPullLoadEnable(true);
		mApi.getDetail(pid, new GetDetailResult());

	}

	/**
	 * Adapter count at the last load-more request, or -1 after a refresh, so a new request is sent
	 * only once the previous one has added rows.
	 */
	private int lastCount=-1;
	/**
	 * Derives the next page from the row count: 15 rows is exactly one full page, so page 2 is
	 * requested, while 20 rows is not a multiple of 15, meaning the last page was short, so
	 * loading more is turned off. If the count still equals lastCount, nothing is sent.
	 */
	@Override
	public synchronized void onLoadMore() {
		mListView.stopRefresh();
		if(mParticipationAdapter==null){
			mListView.stopLoadMore();
			return;
		}
		if (lastCount != mParticipationAdapter.getCount()) {
			if (mParticipationAdapter.getCount() % PAGE_SIZE_LIMIT == 0) {
				lastCount = mParticipationAdapter.getCount();
				int page = mParticipationAdapter.getCount() / PAGE_SIZE_LIMIT;
				page++;
				RLog.d("load more page...." + page);
				mApi.getParticipation(mProductData.id, page, PAGE_SIZE_LIMIT,
						new ParticipatorResult());
			} else {
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
			}
		}
	}

	private void initSharedReceiver() {
		mReceiver = new SharedReceiver();
		IntentFilter filter = new IntentFilter();
		// Share results arrive as broadcasts with this action; the receiver lives from onCreate
		// until onDestroy.
		filter.addAction("com.ralnevio.richread.ACTION_SHARED");
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Binds each participation record to a reused row, with default avatar and name when the user
	 * or its fields are missing.
	 */
	public static class ParticipationAdapter extends
			ArrayAdapter<UserParticipationData> {
		private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		private LayoutInflater mInflater;
		private Context context;

		public ParticipationAdapter(Context context,
				List<UserParticipationData> objects) {
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and their child views cached in a ViewHolder tag so recycled
			// rows skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.user_address_item, null);
				holder = new ViewHolder();
				holder.initView(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			UserParticipationData data = getItem(position);
			UserData user = data.user;
			if (user != null && !TextUtils.isEmpty(user.headImgUrl)) {
				Picasso.with(context).load(user.headImgUrl).placeholder(R.drawable.ic_bingo_detail_default_avatar).into(holder.avatar);
			} else {
				holder.avatar.setImageResource(R.drawable.ic_bingo_detail_default_avatar);
			}
			String nick;
			if (user != null && !TextUtils.isEmpty(user.nickname)) {
				nick = user.nickname;
			} else {
				nick = "无名";
			}
			holder.name.setText(nick);
			holder.ip.setText(data.ipAddr);
			holder.participationCount.setText(Html.fromHtml(context.getString(R.string.participation_count, data.count)));
			holder.participationTime.setText(Utils.formatDataGMT(data.createdAt));
			return convertView;
		}

	}

	private static class ViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView ip;
		public TextView participationCount;
		public TextView participationTime;

		public void initView(View v) {
			name = (TextView) v.findViewById(R.id.user_name);
			ip = (TextView) v.findViewById(R.id.user_ip);
			participationCount = (TextView) v
					.findViewById(R.id.participation_count);
			participationTime = (TextView) v
					.findViewById(R.id.participation_time);
			avatar = (ImageView) v.findViewById(R.id.user_avatar);
		}
	}

	private class ParticipatorResult implements
			BaseApi.ResponseListener<LuckyDetailData> {

		@Override
		public void onResponse(Result<LuckyDetailData> resp) {
			// Ends the footer's loading state on every response, whether or not rows came back.
			mListView.stopLoadMore();
			if (resp != null && resp.data != null && resp.data.rows != null) {
				// An empty page means there is nothing more to load.
				if (resp.data.rows.size() == 0) {
					mListView.setPullLoadEnable(false);
				} else {
					if (mParticipationAdapter != null) {
						mParticipationAdapter.addAll(resp.data.rows);
					} else {
						mParticipationAdapter = new ParticipationAdapter(
								LuckyDetailActivity.this, resp.data.rows);
						mListView.setAdapter(mParticipationAdapter);
						mListView
								.setOnItemClickListener(new OnParticipationClickListener());
						// Checked only for the first page: fewer rows than the page size means
						// that page was also the last.
						if (resp.data.rows.size() < PAGE_SIZE_LIMIT) {
							mListView.setPullLoadEnable(false);
						}
					}
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// The footer text switches to the load-more error text so the user can pull again.
			mListView.stopLoadMore();
			String hintReadyText = getString(
					R.string.footer_hint_load_ready);
			String errorText = getString(R.string.err_load_more_pull);
			mListView.setLoadText(errorText, hintReadyText, "");
		}

	}

	private class OnParticipationClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// pos counts the list's header views, so two is subtracted to reach the adapter index;
			// this offset must change if the number of headers ahead of the rows changes.
			UserParticipationData participation = mParticipationAdapter
					.getItem(pos - 2);
			if (participation.user != null) {
				Intent i = new Intent(LuckyDetailActivity.this,
						UserParticipationRecordActivity.class);
				i.putExtra("instance", participation.user);
				startActivity(i);
				TCAgent.onEvent(LuckyDetailActivity.this, "product_buyuser");
			}
		}

	}

	private class SharedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts less than LIMIT_TIME apart are ignored, and the timestamp is still
			// updated, so a steady burst keeps being dropped until a one-second gap occurs.
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastWxTime < LIMIT_TIME) {
				lastWxTime = currentTime;
				return;
			}
			lastWxTime = currentTime;
			Bundle b = intent.getExtras();
			if (b != null) {
				// Bundle.getInt returns 0 when "code" is absent, so a bundle without it counts as
				// success.
				int code = b.getInt("code");
				if (code == 0) {
					Toast.makeText(getApplicationContext(), "分享成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "分享失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Every item renders as a blank view; it exists only to keep the list non-empty behind the
	 * header.
	 */
	private class EmptyAdapter extends ArrayAdapter<String> {

		public EmptyAdapter(Context context, String[] objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return new View(LuckyDetailActivity.this);
		}
	}

	private class GetShareInfoResult implements
			BaseApi.ResponseListener<ShareInfo> {

		@Override
		public void onResponse(Result<ShareInfo> resp) {
			if (resp != null && resp.data != null) {
				mShareInfo = resp.data;
				mSharedDialog.setShareInfo(mShareInfo);
			}
			// When the share button started this request, the dialog opens even if the response
			// carried no data.
			if (resultShare) {
				resultShare = false;
				mSharedDialog.show();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Clearing the flag lets a later tap request the share info again.
			resultShare = false;
		}
	}

	private class GetDetailResult implements
			BaseApi.ResponseListener<LuckyDetailData> {

		@Override
		public void onResponse(Result<LuckyDetailData> resp) {
			mListView.stopRefresh();
			if (resp != null && resp.data != null) {
				fillData(resp.data);
			} else {
				// Failures replace the screen with the failed view only until a child result has
				// cleared needShowErrorView.
				if(needShowErrorView) {
					if (mParticipationAdapter != null) {
						mParticipationAdapter.clear();
					}
					mListView.setAdapter(null);
					mEmptyView.switchView(EmptyView.EMPTY_FAILED);
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mListView.stopRefresh();
			if(needShowErrorView) {
				if (mParticipationAdapter != null) {
					mParticipationAdapter.clear();
				}
				mEmptyView.switchView(EmptyView.EMPTY_FAILED);
			}
		}
	}

	private class ImagePager extends PagerAdapter {
		/**
		 * One ImageView per position is cached and reused; destroyItem detaches it from the
		 * container but keeps it here, so instantiateItem can add it back.
		 */
		protected SparseArray<ImageView> mViews = new SparseArray<>();

		private List<String> urls;

		public ImagePager(List<String> urls) {
			this.urls=urls;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView view = mViews.get(position);
			if (view == null) {
				view = newView(position);
				mViews.put(position, view);
			}
			String url=urls.get(position);
			// The image is requested again each time the page is instantiated.
			mLoader.displayImage(url, view);
			container.addView(view);
			return view;
		}

		public ImageView newView(int position) {
			return (ImageView) getLayoutInflater().inflate(R.layout.img,
					null);
		}

		/**
		 * Re-caches whatever updateView returns for that position and asks the pager to refresh;
		 * updateView returns the view unchanged.
		 */
		public void notifyUpdateView(int position) {
			View view = updateView(mViews.get(position), position);
			mViews.put(position, (ImageView) view);
			notifyDataSetChanged();
		}

		public View updateView(View view, int position) {
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mViews.get(position));
		}

		@Override
		public int getCount() {
			return urls.size();
		}

	}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // The back button fades in only when scrolling with direction 1 while it is hidden, and
        // fades out with direction -1 while it is visible.
        if ((scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && mListView.getScrollDirection() == 1 && mBackView.getVisibility() == View.GONE) {//ListView为滑动状态
            mBackView.startAnimation(mFadeIn);
            mBackView.setVisibility(View.VISIBLE);
        }

        else if ((scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && mListView.getScrollDirection() == -1 && mBackView.getVisibility() == View.VISIBLE) {
            mBackView.startAnimation(mFadeOut);
            mBackView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	RLog.d("firstVisibleItem " + firstVisibleItem);
        // Repeats the fade-in from the scroll state callback for each scroll step, so the button
        // appears even without a scroll state change.
        if (mBackView.getVisibility() == View.GONE && mListView.getScrollDirection() == 1) {
            mBackView.startAnimation(mFadeIn);
            mBackView.setVisibility(View.VISIBLE);
        }

        // Fading out also requires the first visible item to be past the first row, so the back
        // button stays visible while the top row is in view.
        if (firstVisibleItem >= 1 && mBackView.getVisibility() == View.VISIBLE && mListView.getScrollDirection() == -1) {
            mBackView.startAnimation(mFadeOut);
            mBackView.setVisibility(View.GONE);
        }

    }

}
