/*
 * Binds ProductData into treasure_item rows of a user's participation record. Each row shows the
 * published winner, a waiting state with a countdown or waiting text, or the remaining count with
 * a continue-buy button. getView recycles rows through a ViewHolder kept in the view tag, and
 * fillData sets every field. View-more clicks reach this adapter's onClick, which opens
 * PriviewLuckNumberActivity with the row's ProductData and the userId given at construction, then
 * logs a TalkingData event. Continue-buy clicks pass through BuyClickListener to the
 * OnBuyClickListener, if one has been set.
 */
package com.ralnevio.lucky.ui.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.ui.activity.PriviewLuckNumberActivity;
import com.ralnevio.lucky.ui.view.CountDownView;
import com.ralnevio.lucky.utils.Utils;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import java.text.SimpleDateFormat;
import java.util.List;

public class UserParticipationAdapter extends ArrayAdapter<ProductData> implements View.OnClickListener {
	private LayoutInflater mInflater;
	private List<ProductData> mList;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private String userId;
	private Context ctx;

	/**
	 * Callback for a continue-buy tap; it receives the ProductData stored in the button's tag.
	 */
	public interface OnBuyClickListener {
		public void onBuy(ProductData data);
	}

	private OnBuyClickListener mListener;

	public UserParticipationAdapter(Context context, List<ProductData> objects, String userId) {
		super(context, 0, objects);
		mInflater = LayoutInflater.from(context);
		ctx = context;
		this.userId = userId;
	}

	/**
	 * BuyClickListener reads mListener when a tap happens, so a later call also applies to rows
	 * already on screen, and a null listener makes taps do nothing.
	 */
	public void setOnBuyClickListener(OnBuyClickListener listener) {
		mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.treasure_item, null);
			holder = new ViewHolder();
			holder.initView(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ProductData data = getItem(position);

		fillData(holder, data);

		return convertView;
	}

	/**
	 * continueBuy and left start hidden on every bind, so a recycled row shows them only when the
	 * open-round branch turns them on.
	 */
	private void fillData(ViewHolder sub, ProductData data) {
		sub.name.setText(ctx.getString(R.string.phase, data.phase) + data.name);
		sub.continueBuy.setVisibility(View.GONE);
		sub.continueBuy.setText(R.string.flow);
		sub.continueBuy.setOnClickListener(new BuyClickListener());

		sub.viewMore.setOnClickListener(this);
		sub.viewMore.setTag(data);

		sub.allNeed.setText(Html.fromHtml(ctx.getString(R.string.all_need_1, data.allNeed)));
		sub.recordParticipate.setText(Html.fromHtml(ctx.getString(R.string.winner_participate_in_count_black, data.allCount)));
		Picasso.with(ctx).load(data.product_detail.titleImage).into(sub.img);

		sub.left.setVisibility(View.GONE);

		// A non-empty prize_result means the draw is published, and the winner block replaces the
		// wait block.
		if (data.prize_result != null && !data.prize_result.isEmpty()) {
			sub.bingoLayout.setVisibility(View.VISIBLE);
			sub.waitLayout.setVisibility(View.GONE);

			String nick = "无名";
			// Without a user, the winner's participation count shows as 0 beside the fallback
			// nickname.
			int allCount = 0;
			if (data.prize_result.user != null) {
				nick = data.prize_result.user.nickname;
				allCount = data.prize_result.user.allCount;
			}

			sub.winnerName.setText(Html.fromHtml(ctx.getString(R.string.winner_name, nick)));
			sub.winnerParticipate.setText(Html.fromHtml(ctx.getString(R.string.winner_participate_in_count, allCount)));
			sub.luckNumber.setText(Html.fromHtml(ctx.getString(R.string.bingo_number, data.prize_result.result)));
			sub.bingoTime.setText(Html.fromHtml(ctx.getString(R.string.winner_participate_in_time, Utils.formatDataGMT(data.prize_result.prizeTime))));
		} else {
			sub.bingoLayout.setVisibility(View.GONE);
			sub.luckNumber2.setVisibility(View.GONE);

			// Ended rounds and rounds with nothing left both enter the waiting state. A negative
			// countdown shows the static wait text; otherwise CountDownView is started with that
			// value, so a countdown of 0 still starts the view rather than hiding it.
			if (data.isEnd) {
				sub.waitLayout.setVisibility(View.VISIBLE);
				if (data.countdown < 0) {
					sub.countDownView.setVisibility(View.GONE);
					sub.waitText.setVisibility(View.VISIBLE);
				} else {
					sub.countDownView.setVisibility(View.VISIBLE);
					sub.waitText.setVisibility(View.GONE);
					sub.countDownView.start(data.countdown);
				}
			} else if (0 == data.nowLeft) {
				sub.waitLayout.setVisibility(View.VISIBLE);
				if (data.countdown < 0) {
					sub.countDownView.setVisibility(View.GONE);
					sub.waitText.setVisibility(View.VISIBLE);
				} else {
					sub.countDownView.setVisibility(View.VISIBLE);
					sub.waitText.setVisibility(View.GONE);
					sub.countDownView.start(data.countdown);
				}
			} else {
				// Open round: the remaining count and the continue-buy button are shown.
				sub.continueBuy.setVisibility(View.VISIBLE);
				sub.left.setVisibility(View.VISIBLE);
				sub.left.setText(ctx.getString(R.string.left, data.nowLeft));
				// For bonus products the button stays visible but is disabled, so it fires no
				// clicks.
				if (data.isBonus()) {
					sub.continueBuy.setEnabled(false);
					sub.waitLayout.setVisibility(View.GONE);
				} else {
					sub.continueBuy.setEnabled(true);
					// The tag must be set here, because BuyClickListener casts it back to
					// ProductData on tap.
					sub.continueBuy.setTag(data);
					sub.continueBuy.setVisibility(View.VISIBLE);
					sub.continueBuy.setOnClickListener(new BuyClickListener());
					sub.bingoLayout.setVisibility(View.GONE);
					sub.waitLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Caches a row's child views, which initView looks up once when the row is inflated.
	 */
	private static class ViewHolder {
		private ImageView img;
		private TextView name;
		private TextView allNeed;
		private TextView recordParticipate;
		private TextView viewMore;

		private TextView winnerName;
		private TextView winnerParticipate;
		private TextView bingoTime;
		private TextView luckNumber;
		private TextView luckNumber2;
		private CountDownView countDownView;

		private View bingoLayout;
		private View waitLayout;
		private View waitText;

		private TextView continueBuy;
		private TextView left;

		private void initView(View v) {
			img = (ImageView) v.findViewById(R.id.treasure_item_img);
			name = (TextView) v.findViewById(R.id.my_record_product_name);
			allNeed = (TextView) v.findViewById(R.id.my_record_allneed);
			recordParticipate = (TextView) v.findViewById(R.id.my_record_participate);
			viewMore = (TextView) v.findViewById(R.id.my_record_view_more);

			winnerName = (TextView) v.findViewById(R.id.my_record_winner);
			winnerParticipate = (TextView) v.findViewById(R.id.my_record_winner_participate);
			luckNumber = (TextView) v.findViewById(R.id.my_record_winner_luck_number);
			luckNumber2 = (TextView) v.findViewById(R.id.my_record_lucky_number);

			bingoTime = (TextView) v.findViewById(R.id.my_record_winner_luck_time);
			countDownView = (CountDownView) v.findViewById(R.id.countdown_view);

			bingoLayout = v.findViewById(R.id.my_record_bingo_layout);
			waitLayout = v.findViewById(R.id.my_record_wait_layout);

			continueBuy = (TextView) v.findViewById(R.id.my_record_continue_buy);
			waitText = v.findViewById(R.id.bingo_wait);

			left = (TextView) v.findViewById(R.id.my_record_left);
		}
	}

	/**
	 * Handles only the view-more control; the id extra carries the user id given to the
	 * constructor.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.my_record_view_more) {
			ProductData data = (ProductData) v.getTag();
			Intent i = new Intent(ctx, PriviewLuckNumberActivity.class);
			i.putExtra("instance", data);
			i.putExtra("id", userId);
			ctx.startActivity(i);
			TCAgent.onEvent(ctx, "userinfo_db_haoma");
		}
	}

	/**
	 * Inner, non-static class so it can read mListener at click time; fillData creates a fresh
	 * instance on each bind.
	 */
	private class BuyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ProductData data = (ProductData) v.getTag();
			if (mListener != null) {
				mListener.onBuy(data);
			}
		}
	}
}
