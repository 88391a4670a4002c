/*
 * Builds a home screen: a header with a banner slider or a single static banner, three product
 * slots with countdowns and several navigation buttons, above a paged product list shown two
 * products per row in an XListView. refresh() resets paging and, unless mApi reports a request
 * already under way for PAGE_LIMIT, sends three requests: banners, the first product page and
 * three waiting products. Each goes to its own inner listener, which feeds fillSlider, fillData or
 * fillProgressProduct. Pull-to-load-more works out the next page from pageCount and lastPage,
 * which fillData, appendData, refresh and the append listener all update. initViews must run
 * before any request, since every response writes into the list and header views it sets up.
 */
package com.ralnevio.lucky.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.ProductApi;
import com.ralnevio.lucky.api.data.BannerData;
import com.ralnevio.lucky.api.data.BannerResult;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.api.data.ProductResult;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.ui.activity.DisplayWebActivity;
import com.ralnevio.lucky.ui.activity.Home;
import com.ralnevio.lucky.ui.activity.LoginActivity;
import com.ralnevio.lucky.ui.activity.LuckyDetailActivity;
import com.ralnevio.lucky.ui.activity.PayActivity;
import com.ralnevio.lucky.ui.view.CountDownView;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.ui.view.XListView;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.ralnevio.lucky.utils.RLog;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class LatestFragment extends StatedFragment implements
		ProductPairAdapter.OnProductItemClickListener, EmptyView.OnReloadListener,
		BaseSliderView.OnSliderClickListener, View.OnClickListener,
		XListView.IXListViewListener {

	/**
	 * Number of products asked for per request. onLoadMore also uses it to work out how many full
	 * pages are loaded and whether the last page came back short.
	 */
	private static final int PAGE_LIMIT = 12;
	private EmptyView mEmptyView;
	private ProductPairAdapter mAdapter;
	private ProductApi mApi = new ProductApi();

	/**
	 * pageCount is the number of products now in the list: fillData sets it and appendData adds to
	 * it. totalCount is the server's count from the latest first-page response, and is compared
	 * with pageCount to stop loading more.
	 */
	private int pageCount, totalCount;

	private View mHeaderView;

	private SliderLayout mSlider;
	private ImageView mHeaderImg;
	private View mSliderLayout;

	/**
	 * Cleared after any RESULT_OK in onActivityResult; from then on a failed first-page load
	 * leaves the current rows in place instead of clearing them and showing the failure view.
	 */
	private boolean needShowErrorView = true;

	private ImageLoader mLoader = ImageLoaderCreateor.getUniversalIimageLoader();
	private XListView mListView;

	/**
	 * Page number worked out by the last onLoadMore. refresh and the append listener reset it to
	 * 0, so a later pull that gets the same page number does not send a duplicate request.
	 */
	private int lastPage = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with no parent, which is why the class suppresses the InflateParams lint
		// warning.
		View root = inflater.inflate(R.layout.list, null);
		initViews(root);
		// refresh uses mListView, so it must run after initViews.
		refresh();
		TCAgent.onPageStart(getActivity(), "index");
		return root;
	}

	private void initViews(View root) {
		// Runs first because it inflates mHeaderView, which every header lookup below depends on.
		initSlider();
		mListView = (XListView) root.findViewById(R.id.list);
		mEmptyView = (EmptyView) root.findViewById(android.R.id.empty);
		mListView.setEmptyView(mEmptyView);
		mEmptyView.setOnReloadListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setAutoLoadEnable(true);
		mListView.setXListViewListener(this);

		// Casts the host activity to Home, so this fragment must sit inside a Home activity for
		// the "more" link to work.
		mHeaderView
				.findViewById(R.id.home_item_more)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((Home) getActivity()).selectPage(Home.SELECT_PROGRESS);
						TCAgent.onEvent(getActivity(), "index_jiexiao_more");
					}
				});
		mHeaderView.findViewById(R.id.banner_signin).setOnClickListener(this);
		mHeaderView.findViewById(R.id.banner_xsfl).setOnClickListener(this);
		mHeaderView.findViewById(R.id.banner_rule).setOnClickListener(this);
		mHeaderView.findViewById(R.id.banner_dzp).setOnClickListener(this);
		mHeaderView.findViewById(R.id.banner_cj).setOnClickListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Calls mApi.stop once the view is destroyed; the response listeners write into mListView
		// and header views that belong to that view.
		mApi.stop();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Pairs the page end and start calls with the start call in onCreateView, so time spent
		// hidden is not counted.
		if(hidden){
			TCAgent.onPageEnd(getActivity(), "index");
		}else{
			TCAgent.onPageStart(getActivity(), "index");
		}
	}

	private void initSlider() {
		mHeaderView = getLayoutInflater(null).inflate(R.layout.home_banner,
				null);
		mSliderLayout = mHeaderView.findViewById(R.id.home_banner_slider);
		mSlider = (SliderLayout) mHeaderView.findViewById(R.id.home_slider);
		mHeaderImg = (ImageView) mHeaderView.findViewById(R.id.home_banner_img);

		mHeaderImg.setOnClickListener(this);

		PagerIndicator pagerIndicator = (PagerIndicator) mHeaderView
				.findViewById(R.id.custom_indicator);

		mSlider.setPresetTransformer(SliderLayout.Transformer.Default);
		mSlider.setCustomIndicator(pagerIndicator);
		mSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
		// Each slide shows for 3000 ms, and the pager inside the slider gets a 10 px margin
		// between pages.
		mSlider.setDuration(3000);
		((ViewPagerEx) mSlider.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager)).setPageMargin(10);
	}

	@Override
	public void onResume() {
		super.onResume();
		// mSlider is null only if the view was never built; auto-cycling starts again on each
		// resume.
		if (mSlider != null)
			mSlider.startAutoCycle();
	}

	/**
	 * Chooses between the static image and the slider. For three banners, positions become 1, 2
	 * and 3, the static image is hidden and three sliders are added. Each banner goes into its
	 * slider's bundle under "extra", where onSliderClick reads it back. Returns early once the
	 * fragment is detached.
	 */
	private void fillSlider(List<BannerData> datas) {
		if (getActivity() == null){
			return;
		}
		// A single banner (or none) is shown as a static image instead of the slider
		if (datas == null || datas.size() == 0 || datas.size() == 1) {
			mHeaderImg.setVisibility(View.VISIBLE);

			if (datas != null && datas.size() == 1) {
				BannerData data = datas.get(0);
				Picasso.with(getActivity().getApplicationContext())
						.load(data.image)
						.placeholder(R.drawable.ic_banner_default)
						.into(mHeaderImg);
				// The tag is what onClick reads when the static banner is tapped.
				mHeaderImg.setTag(data);
			} else {
				mHeaderImg.setImageResource(R.drawable.ic_non_banner_default);
			}
			mSliderLayout.setVisibility(View.GONE);
		} else {
			mHeaderImg.setVisibility(View.GONE);
			mSliderLayout.setVisibility(View.VISIBLE);
			// Clears earlier slides so a refresh does not stack duplicates.
			mSlider.removeAllSliders();
			DefaultSliderView ts = null;

			for (int i = 0; i < datas.size(); i++) {
				BannerData banner = datas.get(i);
				banner.position = i + 1;
				ts = new DefaultSliderView(getActivity());
				// The bundle must exist before getBundle() below can store the banner.
				ts.bundle(new Bundle());
				ts.image(banner.image);
				ts.setScaleType(BaseSliderView.ScaleType.Fit);
				ts.getBundle().putSerializable("extra", banner);
				ts.setOnSliderClickListener(this);
				mSlider.addSlider(ts);
			}
		}
	}

	/**
	 * Fills up to three fixed header slots from the first three entries; further entries are
	 * ignored. An entry with a null product_detail leaves its slot as it was. Each slot's listener
	 * gets a 1-based slot number, which is used in its event name.
	 */
	private void fillProgressProduct(List<ProductData> datas) {
		if (getActivity() == null || datas == null || datas.size() == 0){
			return;
		}
		ImageView itemImg1 = (ImageView) mHeaderView
				.findViewById(R.id.home_item_img_1);
		ImageView itemImg2 = (ImageView) mHeaderView
				.findViewById(R.id.home_item_img_2);
		ImageView itemImg3 = (ImageView) mHeaderView
				.findViewById(R.id.home_item_img_3);

		CountDownView c1 = (CountDownView) mHeaderView
				.findViewById(R.id.home_item_countdown_view_1);
		CountDownView c2 = (CountDownView) mHeaderView
				.findViewById(R.id.home_item_countdown_view_2);
		CountDownView c3 = (CountDownView) mHeaderView
				.findViewById(R.id.home_item_countdown_view_3);

		TextView finishText1 = (TextView) mHeaderView
				.findViewById(R.id.home_item_result_text_1);
		TextView finishText2 = (TextView) mHeaderView
				.findViewById(R.id.home_item_result_text_2);
		TextView finishText3 = (TextView) mHeaderView
				.findViewById(R.id.home_item_result_text_3);

		ProductData data;

		if (datas.size() > 0) {
			data = datas.get(0);
			if (data.product_detail != null) {
				mLoader.displayImage(data.product_detail.thumbnail, itemImg1);
				itemImg1.setOnClickListener(new ComeSoonListener(1));
				itemImg1.setTag(data);
				render(data, c1, finishText1);
			}
		}
		if (datas.size() > 1) {
			data = datas.get(1);
			if (data.product_detail != null) {
				mLoader.displayImage(data.product_detail.thumbnail, itemImg2);
				itemImg2.setTag(data);
				itemImg2.setOnClickListener(new ComeSoonListener(2));
				render(data, c2, finishText2);
			}
		}
		if (datas.size() > 2) {
			data = datas.get(2);
			if (data.product_detail != null) {
				mLoader.displayImage(data.product_detail.thumbnail, itemImg3);
				itemImg3.setTag(data);
				itemImg3.setOnClickListener(new ComeSoonListener(3));
				render(data, c3, finishText3);
			}
		}

	}

	/**
	 * A non-null prize_result shows fixed result text. Otherwise a negative countdown shows the
	 * waiting string. Any countdown of zero or more starts the CountDownView, whose finish
	 * listener later swaps it for text. For example, countdown 0 starts the view because 0 is not
	 * below 0.
	 */
	private void render(ProductData data, CountDownView view, TextView tv) {
		if (data.prize_result == null) {
			if (data.countdown < 0) {
				view.setVisibility(View.GONE);
				tv.setVisibility(View.VISIBLE);
				tv.setText(R.string.wait_bingo);
			} else {
				view.setVisibility(View.VISIBLE);
				tv.setVisibility(View.GONE);
				view.start(data.countdown);
				view.setOnCountDownFinishedListener(new OnContFinishedListener(
						tv, view));
			}
		} else {
			view.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
			tv.setText("已开奖");
		}
	}

	private void refresh() {
		// Paging restarts from the first page, and load-more, which may have been turned off by a
		// short page, is allowed again.
		pageCount = 0;
		lastPage = 0;
		mListView.setPullLoadEnable(true);

		// All three requests are skipped when mApi reports a matching request already under way.
		if (!mApi.isRequestLatestFragment(PAGE_LIMIT)) {
			mApi.getHomeBanner(new BannerResultListener());
			mApi.getProductList(1, PAGE_LIMIT, new ProductListResult());
			mApi.getWaitingProductList(1, 3, new ProgressProductResult());
		}
	}

	/**
	 * Does nothing until the list has been created.
	 */
	public void refreshList() {
		if (mListView != null)
			mListView.autoRefresh();
	}

	public void refreshManual() {
		refresh();
	}

	/**
	 * Uses ProductAppendResult so the rows are added to the adapter rather than replacing it.
	 */
	private void append(int pageNumber) {
		mApi.getProductList(pageNumber, PAGE_LIMIT, new ProductAppendResult());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked, so an OK result from the pay screen (101) or a detail
		// screen (102) reloads everything.
		if (resultCode == Activity.RESULT_OK) {
			refresh();
			needShowErrorView = false;
		}
	}

	/**
	 * Replaces the adapter with a new one built from the first page. Products are paired in order:
	 * 5 products give (p0,p1), (p2,p3), (p4,null). With 4, the loop's third pass finds both slots
	 * null and breaks, so no empty pair is added.
	 */
	private void fillData(List<ProductData> result) {
		if (getActivity() == null){
			return;
		}
		List<Pair<ProductData, ProductData>> productDatas = new ArrayList<Pair<ProductData, ProductData>>();

		pageCount = result.size();

		int pos = 0;

		// Group the products two per list row
		for (int i = 0; i <= result.size() / 2; i++) {

			ProductData first = null;
			ProductData second = null;

			if (pos < result.size())
				first = result.get(pos++);

			if (pos < result.size())
				second = result.get(pos++);

			if (first != null || second != null)
				productDatas.add(Pair.create(first, second));
			else
				break;
		}

		mAdapter = new ProductPairAdapter(getActivity(), productDatas);
		mAdapter.setOnProductItemClickListener(this);
		mListView.setAdapter(mAdapter);

		// Removing and then adding again keeps mHeaderView from appearing twice when the first
		// page loads again; the check looks for more than one header view.
		if (mListView.getHeaderViewsCount() > 1) {
			mListView.removeHeaderView(mHeaderView);
		}

		// Passing false makes the header unselectable as a list item.
		mListView.addHeaderView(mHeaderView, null, false);
		mEmptyView.switchView(EmptyView.EMPTY_NON);
	}

	/**
	 * Uses the same pairing as fillData but adds to the existing adapter. It is reached only
	 * through onLoadMore, which returns first when mAdapter is null.
	 */
	private void appendData(List<ProductData> result) {
		List<Pair<ProductData, ProductData>> productDatas = new ArrayList<Pair<ProductData, ProductData>>();

		pageCount += result.size();

		int pos = 0;

		// Group the products two per list row
		for (int i = 0; i <= result.size() / 2; i++) {

			ProductData first = null;
			ProductData second = null;

			if (pos < result.size())
				first = result.get(pos++);

			if (pos < result.size())
				second = result.get(pos++);

			if (first != null || second != null)
				productDatas.add(Pair.create(first, second));
			else
				break;
		}

		mAdapter.addAll(productDatas);
	}

	@Override
	public void onItemClick(ProductData data, int jumpType) {
		// Paying needs a stored user; without one the login screen opens and no result is awaited.
		if (jumpType == TYPE_PAY) {
			UserData user = Preferences.getUserInfo();
			if (user == null) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			} else {
				Intent i = new Intent(getActivity(), PayActivity.class);
				i.putExtra("instance", data);
				startActivityForResult(i, 101);
			}
		} else {
			Intent i = new Intent(getActivity(), LuckyDetailActivity.class);
			i.putExtra("id", data.id);
			// The transition is set right after startActivityForResult, where it takes effect.
			startActivityForResult(i, 102);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_right_out);
		}
	}

	@Override
	public void onReload() {
		// Only the product list loads again here; banners and header slots keep what they had.
		mEmptyView.switchView(EmptyView.EMPTY_LOADING);
		mApi.getProductList(1, PAGE_LIMIT, new ProductListResult());
	}

	@Override
	public void onSliderClick(BaseSliderView slider) {
		BannerData data = (BannerData) slider.getBundle().getSerializable(
				"extra");
		bannerClick(data);
	}

	/**
	 * Sends to a web page, a web page with sharing, or a product detail screen depending on type.
	 * Any other type only records the two events. The second event name carries the banner's
	 * 1-based position.
	 */
	private void bannerClick(BannerData data) {
		if (data == null) {
			return;
		}
		TCAgent.onEvent(getActivity(), "index_focus");
		TCAgent.onEvent(getActivity(), "index_focus_" + data.position);
		if (BannerData.TYPE_WEB.equals(data.type)) {
			Intent i = new Intent(getActivity(), DisplayWebActivity.class);
			i.putExtra("url", data.url);
			i.putExtra("type", "focus");
			startActivity(i);
		} else if (BannerData.TYPE_SHARE.equals(data.type)) {
			Intent i = new Intent(getActivity(), DisplayWebActivity.class);
			i.putExtra("url", data.url);
			i.putExtra("share", true);
			i.putExtra("type", "focus");
			i.putExtra("instance", data);
			startActivity(i);
			RLog.d("shared ....");
		} else if (BannerData.TYPE_PRODUCT.equals(data.type)) {
			Intent i = new Intent(getActivity(), LuckyDetailActivity.class);
			i.putExtra("id", data.productId);
			startActivityForResult(i, 102);
		}
	}

	@Override
	public void onClick(View v) {
		// The static banner always counts as position 1. Sign-in, achievements and invitations
		// need a stored user and open the login screen otherwise; the wheel and ranking pages open
		// without one.
		if (v == mHeaderImg) {
			BannerData data = (BannerData) v.getTag();
			if (data != null) {
				data.position = 1;
				bannerClick(data);
			}
		} else if (v.getId() == R.id.banner_signin) {
			UserData user = Preferences.getUserInfo();
			if (user == null) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			} else{
				Intent i = new Intent(getActivity(), DisplayWebActivity.class);
				i.putExtra("url", "http://site.example/makeMoney/DailySign.html");
				i.putExtra("title", "每日签到");
				i.putExtra("display_action_bar", false);
				startActivity(i);
			}
		} else if(v.getId()==R.id.banner_dzp){
			Intent i = new Intent(getActivity(), DisplayWebActivity.class);
			i.putExtra("url", "http://spin.example/?");
			i.putExtra("isDZP", true);
			i.putExtra("title", "幸运转盘");
			startActivity(i);
			TCAgent.onEvent(getActivity(), "index_nav_3");
		} else if (v.getId() == R.id.banner_cj) {
			UserData user = Preferences.getUserInfo();
			if (user == null) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			} else {
				Intent achievement = new Intent(getActivity(), DisplayWebActivity.class);
				achievement.putExtra("url", "http://site.example/user/achievement");
                achievement.putExtra("title", "我的成就");
                achievement.putExtra("type", "chengjiu");
				startActivity(achievement);
			}
		} else if (v.getId() == R.id.banner_xsfl) {
			UserData user = Preferences.getUserInfo();
			if (user == null) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			} else {
				Intent i = new Intent(getActivity(), DisplayWebActivity.class);
				i.putExtra("title", "邀请好友");
				i.putExtra("url",
						"http://site.example/website/invitation.html");
				startActivity(i);
			}
		} else if (v.getId() == R.id.banner_rule) {
			Intent i = new Intent(getActivity(), DisplayWebActivity.class);
			i.putExtra("title", "夺宝达人");
			i.putExtra("display_action_bar", false);
			i.putExtra("url", "http://site.example/ranking");
			startActivity(i);
		}
	}

	/**
	 * Opens the detail screen for the ProductData stored in the clicked view's tag and records an
	 * event named with the slot number.
	 */
	private class ComeSoonListener implements View.OnClickListener {

		private int position;

		public ComeSoonListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			ProductData data = (ProductData) v.getTag();
			Intent i = new Intent(getActivity(), LuckyDetailActivity.class);
			i.putExtra("id", data.id);
			startActivityForResult(i, 102);
			TCAgent.onEvent(getActivity(), "index_jiexiao_" + position);
		}
	}

	@Override
	public void onRefresh() {
		// Stops any load-more indicator so only the refresh runs.
		mListView.stopLoadMore();
		refresh();
	}

	@Override
	public synchronized void onLoadMore() {
		mListView.stopRefresh();
		if (mAdapter == null) {
			mListView.stopLoadMore();
			return;
		}
		RLog.d(" pagecount " + pageCount + " currentPage "
				+ (pageCount / PAGE_LIMIT));
		int currentPage = pageCount / PAGE_LIMIT;
		// A partially filled page means there is nothing more to load
		if (lastPage == currentPage) {
			if (pageCount % PAGE_LIMIT != 0) {
				RLog.d("disable pull load more");
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
			}
			lastPage = currentPage;
		} else {
			lastPage = currentPage;

			if (pageCount % PAGE_LIMIT == 0) {
				int page = currentPage + 1;
				RLog.d("get next page " + currentPage);
				append(page);
			} else {
				RLog.d("disable pull load more");
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
			}
		}
	}

	@Override
	protected void onSaveState(Bundle outState) {
		super.onSaveState(outState);
	}

	/**
	 * Rebuilds the views, including a new header, and reloads only the first product page before
	 * the base class restores its state.
	 */
	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		if (getView() != null) {
			initViews(getView());
			mApi.getProductList(1, PAGE_LIMIT, new ProductListResult());
		}
		super.onRestoreState(savedInstanceState);
	}

	/**
	 * Handles the first page. For example, a count of 8 with 8 rows makes pageCount equal
	 * totalCount, so load-more is turned off at once. A null response, data or rows takes the
	 * failure path.
	 */
	private class ProductListResult
			implements
				BaseApi.ResponseListener<ProductResult> {

		@Override
		public void onResponse(Result<ProductResult> resp) {
			mListView.stopRefresh();
			if (resp != null && resp.data != null && resp.data.rows != null) {
				totalCount = resp.data.count;
				fillData(resp.data.rows);
				if (pageCount == totalCount) {
					mListView.stopLoadMore();
					mListView.setPullLoadEnable(false);
				}
			} else {
				// The failure view replaces the rows only while needShowErrorView is still set.
				if (needShowErrorView) {
					if (mAdapter!=null)
						mAdapter.clear();
					mEmptyView.switchView(EmptyView.EMPTY_FAILED);
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (needShowErrorView) {
				if (mAdapter!=null)
					mAdapter.clear();
				mEmptyView.switchView(EmptyView.EMPTY_FAILED);
			}
			mListView.stopRefresh();
		}
	}

	private class ProductAppendResult
			implements
				BaseApi.ResponseListener<ProductResult> {

		@Override
		public void onResponse(Result<ProductResult> resp) {
			mListView.stopLoadMore();
			// The request is over, so a next pull may ask for a page that did not come.
			lastPage = 0;
			if (resp != null && resp.data != null && resp.data.rows != null) {
				appendData(resp.data.rows);
				if (pageCount == totalCount) {
					mListView.stopLoadMore();
					mListView.setPullLoadEnable(false);
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mListView.stopLoadMore();
			// Reset as on success, so the next pull can request the same page again.
			lastPage = 0;
		}

	}

	/**
	 * Any failure or missing data falls back to fillSlider(null), which shows the default static
	 * image.
	 */
	private class BannerResultListener
			implements
				BaseApi.ResponseListener<BannerResult> {

		@Override
		public void onResponse(Result<BannerResult> resp) {
			if (resp != null && resp.data != null) {
				fillSlider(resp.data.rows);
			} else {
				fillSlider(null);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			fillSlider(null);
		}
	}

	/**
	 * Errors are ignored, so the header slots keep whatever they last showed.
	 */
	private class ProgressProductResult
			implements
				BaseApi.ResponseListener<ProductResult> {

		@Override
		public void onResponse(Result<ProductResult> resp) {
			if (resp != null && resp.data != null && resp.data.rows != null) {
				fillProgressProduct(resp.data.rows);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
		}
	}

	/**
	 * When a countdown ends, replaces that slot's countdown view with fixed text in the TextView
	 * paired with it.
	 */
	private class OnContFinishedListener
			implements
				CountDownView.OnCountDownFinishedListener {

		private TextView tv;
		private CountDownView cv;

		public OnContFinishedListener(TextView tv, CountDownView cv) {
			this.tv = tv;
			this.cv = cv;
		}

		@Override
		public void onCountDownFinished() {
			tv.setVisibility(View.VISIBLE);
			tv.setText("已揭晓");
			cv.setVisibility(View.GONE);
		}
	}
}
