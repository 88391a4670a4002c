/*
 * Binds rows of two products for the draw list, showing in each cell either a live countdown or
 * the finished draw's winner, lucky number and time. The fragment builds the pairs and passes them
 * in. getView reuses the row holders and fills each cell through fillData. Tapping a cell opens
 * LuckyDetailActivity for result, which brings the fragment back through its onActivityResult. The
 * countdown-finished listener is attached to just one CountDownView, guarded by isSet.
 */
package com.ralnevio.lucky.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.util.Pair;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.ui.activity.LuckyDetailActivity;
import com.ralnevio.lucky.ui.view.CountDownView;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.ralnevio.lucky.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * @Description 中奖的商品列表
 */
@SuppressLint("InflateParams")
public class LuckyPairAdapter extends ArrayAdapter<Pair<ProductData, ProductData>> implements View.OnClickListener {

	private CountDownView.OnCountDownFinishedListener mCountDownFinishedListener;
	private LayoutInflater mInflater;
	private Activity ctx;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private ImageLoader mLoader;

	/**
	 * Set once a CountDownView has received the finished listener. Only the first cell bound with
	 * a non-negative countdown reports the end, and because rows recycle, that view can later time
	 * a different product.
	 */
	private boolean isSet;

	private long countdown;

	public LuckyPairAdapter(Activity context, long countdown, List<Pair<ProductData, ProductData>> objects) {
		super(context, 0, objects);
		mLoader = ImageLoaderCreateor.getUniversalIimageLoader();
		mInflater = LayoutInflater.from(context);
		this.ctx = context;
		this.countdown = countdown;
	}

	public void setOnCountDownFinishedListener(CountDownView.OnCountDownFinishedListener listener) {
		mCountDownFinishedListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Each holder keeps the views of both cells of the row layout, so findViewById runs
			// once per created row rather than on every bind.
			convertView = mInflater.inflate(R.layout.lucky_item_row, null);
			holder = new ViewHolder();
			holder.initView(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Pair<ProductData, ProductData> pair = getItem(position);
		fillData(holder.viewCell1, pair.first);
		// The cell root carries its product as a tag, and onClick reads it back to get the id.
		holder.cell1RootView.setTag(pair.first);
		if (pair.second != null) {
			holder.cell2RootView.setVisibility(View.VISIBLE);
			holder.cell2RootView.setTag(pair.second);
			fillData(holder.viewCell2, pair.second);
		} else {
			// INVISIBLE rather than GONE keeps the empty second cell's space when the last row
			// holds a single product.
			holder.cell2RootView.setVisibility(View.INVISIBLE);
		}
		holder.cell1RootView.setOnClickListener(this);
		holder.cell2RootView.setOnClickListener(this);
		return convertView;
	}

	/**
	 * Shows a product cell either with its countdown or with its draw result.
	 */
	private void fillData(ViewHolderSub sub, ProductData data) {
		// The title is the phase text formatted from data.phase, followed directly by the product
		// name.
		sub.title.setText(new StringBuilder(ctx.getString(R.string.phase, data.phase)).append(data.name).toString());
		if (data.product_detail != null) {
			mLoader.displayImage(data.product_detail.thumbnail, sub.img);
		}

		// No prize_result means the draw has not happened, so the countdown area and waiting label
		// are shown.
		if (data.prize_result == null) {
			sub.countdownLayout.setVisibility(View.VISIBLE);
			sub.bingoLayout.setVisibility(View.GONE);
			sub.label.setImageResource(R.drawable.ic_bingo_wait);
			// A negative countdown shows the wait view instead of starting a timer.
			if (data.countdown < 0) {
				sub.countDownView.setVisibility(View.GONE);
				sub.waitView.setVisibility(View.VISIBLE);
			} else {
				sub.waitView.setVisibility(View.GONE);
				sub.countDownView.setVisibility(View.VISIBLE);
				if (mCountDownFinishedListener != null && !isSet) {
					isSet = true;
					sub.countDownView.setOnCountDownFinishedListener(mCountDownFinishedListener);
				}
				sub.countDownView.start(data.countdown);
			}
		} else {
			sub.countdownLayout.setVisibility(View.GONE);
			sub.bingoLayout.setVisibility(View.VISIBLE);
			sub.label.setImageResource(R.drawable.ic_already_bingo);
			// Falls back to a fixed nickname when the result has no user.
			String nick = "无名";
			if (data.prize_result.user != null)
				nick = data.prize_result.user.nickname;
			sub.winner.setText(Html.fromHtml(ctx.getString(R.string.winner_name_black, nick)));
			sub.luckNumber.setText(Html.fromHtml(ctx.getString(R.string.lucky_number_black, data.prize_result.result)));
			sub.time.setText(Html.fromHtml(ctx.getString(R.string.bingo_time_balck,
					Utils.formatTimeHour(data.prize_result.prizeTime))));
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is the ProductData set in getView for whichever cell was tapped.
		ProductData data = (ProductData) v.getTag();
		Intent i = new Intent(ctx, LuckyDetailActivity.class);
		i.putExtra("id", data.id);
		// The transition is set right after the start, where it takes effect. The 102 request code
		// returns through the fragment's onActivityResult, where RESULT_OK refreshes the list.
		ctx.startActivityForResult(i, 102);
		ctx.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		TCAgent.onEvent(ctx, "jiexiao_product");
	}

	/**
	 * Holds the views of one product cell. The same ids are looked up under each cell root, so the
	 * two cells of a row resolve to separate views.
	 */
	private static class ViewHolderSub {
		private ImageView img;

		private TextView title;
		private TextView winner;
		private TextView luckNumber;
		private TextView time;
		private CountDownView countDownView;
		private View countdownLayout;
		private View bingoLayout;
		private View waitView;
		private ImageView label;

		private void initView(View v) {
			img = (ImageView) v.findViewById(R.id.product_item_img);
			title = (TextView) v.findViewById(R.id.product_item_title);
			countDownView = (CountDownView) v.findViewById(R.id.product_item_countdown_time);
			countdownLayout = v.findViewById(R.id.product_item_countdown_layout);
			bingoLayout = v.findViewById(R.id.product_item_bingo_layout);
			label = (ImageView) v.findViewById(R.id.product_item_label);
			waitView = v.findViewById(R.id.luck_wait);

			winner = (TextView) v.findViewById(R.id.product_item_winner);
			time = (TextView) v.findViewById(R.id.product_item_bingo_time);
			luckNumber = (TextView) v.findViewById(R.id.product_item_lucky_number);
		}
	}

	private static class ViewHolder {
		private ViewHolderSub viewCell1, viewCell2;
		private View cell1RootView, cell2RootView;

		private void initView(View v) {
			cell1RootView = v.findViewById(R.id.product_item_cell_1);
			cell2RootView = v.findViewById(R.id.product_item_cell_2);
			viewCell1 = new ViewHolderSub();
			viewCell2 = new ViewHolderSub();
			viewCell1.initView(cell1RootView);
			viewCell2.initView(cell2RootView);
		}
	}
}
