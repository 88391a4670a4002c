/*
 * Binds a list of ProductData into rows of the user_participation_record layout and puts each row
 * in one of three states: draw not yet published, winning number only, or full winner details. An
 * unpublished row can also show a bar of sold against needed units. getView reuses recycled rows
 * through a ViewHolder kept in the view tag, then fillData sets the text, image and visibility for
 * the row. The hideWinnerLayout flag is fixed at construction and picks between the two published
 * states for every row. Each row's view-more control carries its ProductData in its tag and,
 * through this adapter's onClick, opens PriviewLuckNumberActivity.
 */
package com.ralnevio.lucky.ui.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.api.data.TreasureData;
import com.ralnevio.lucky.ui.activity.PriviewLuckNumberActivity;
import com.ralnevio.lucky.utils.Utils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

public class UserBingoAdapter extends ArrayAdapter<ProductData> implements View.OnClickListener {
	private LayoutInflater mInflater;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Context ctx;
	private boolean hideWinnerLayout;

	/**
	 * Passes 0 as the resource id because getView is overridden and inflates its own layout; the
	 * inflater and context are kept for that inflation and for string lookups.
	 */
	public UserBingoAdapter(Context context, List<ProductData> objects, boolean hideWinnerLayout) {
		super(context, 0, objects);
		mInflater = LayoutInflater.from(context);
		ctx = context;
		this.hideWinnerLayout = hideWinnerLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available, so a new row is inflated and its
		// children are looked up once; a recycled row already carries its holder in the tag, which
		// avoids repeated findViewById calls.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_participation_record, null);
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
	 * Each of the three branches sets the visibility of all five of winnerLayout, luckNumber, bar,
	 * residue and announcedText, because a recycled row keeps whatever state the previous item
	 * left on it.
	 */
	private void fillData(ViewHolder sub, ProductData data) {
		sub.name.setText(ctx.getString(R.string.phase, data.phase) + data.name);
		sub.allNeed.setText(Html.fromHtml(ctx.getString(R.string.all_need, data.allNeed)));
		sub.recordParticipate.setText(Html.fromHtml(ctx.getString(R.string.winner_participate_in_count_black, data.allCount)));
		sub.viewNumber.setOnClickListener(this);
		sub.viewNumber.setTag(data);

		Picasso.with(ctx).load(data.product_detail.titleImage).into(sub.img);
		// A null or empty prize_result means the draw is not published, so only the announced text
		// is shown, plus progress while the round is still open.
		if (data.prize_result == null || data.prize_result.isEmpty()) {
			sub.winnerLayout.setVisibility(View.GONE);
			sub.luckNumber.setVisibility(View.GONE);
			sub.bar.setVisibility(View.GONE);
			sub.residue.setVisibility(View.GONE);
			sub.announcedText.setVisibility(View.VISIBLE);

			// The bar counts sold units: with allNeed 100 and nowLeft 30, the max is 100 and the
			// progress is 70. It stays hidden when the round has ended or nothing is left.
			if (!data.isEnd && 0 != data.nowLeft) {
				sub.bar.setVisibility(View.VISIBLE);
				sub.residue.setVisibility(View.VISIBLE);
				sub.residue.setText("剩余 " + data.nowLeft);
				int progress = data.allNeed - data.nowLeft;
				sub.bar.setMax(data.allNeed);
				sub.bar.setProgress(progress);
			}
			return;
		}
		// Published result with the flag set: only the raw result string is shown.
		if (hideWinnerLayout) {
			sub.winnerLayout.setVisibility(View.GONE);
			sub.bar.setVisibility(View.GONE);
			sub.residue.setVisibility(View.GONE);
			sub.announcedText.setVisibility(View.GONE);
			sub.luckNumber.setVisibility(View.VISIBLE);
			sub.luckNumber.setText(data.prize_result.result);
			return;
		}

		sub.luckNumber.setVisibility(View.GONE);
		sub.winnerLayout.setVisibility(View.VISIBLE);
		sub.bar.setVisibility(View.GONE);
		sub.residue.setVisibility(View.GONE);
		sub.announcedText.setVisibility(View.GONE);

		// Falls back to a fixed nickname when the result carries no user.
		String nick = "无名";
		if (data.prize_result.user != null) {
			nick = data.prize_result.user.nickname;
		}

		sub.winnerName.setText(Html.fromHtml(ctx.getString(R.string.winner_name, nick)));
		sub.winnerluckNumber.setText(Html.fromHtml(ctx.getString(R.string.bingo_number, data.prize_result.result)));
		sub.bingoTime.setText(Html.fromHtml(ctx.getString(R.string.winner_participate_in_time, Utils.formatDataGMT(data.prize_result.prizeTime))));
	}

	/**
	 * Rows register only their view-more control here, so that branch reads the ProductData that
	 * fillData placed in the tag and sends it under the key instance. putExtra with an object
	 * requires ProductData to be Serializable or Parcelable.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.user_participation_product_view_more) {
			ProductData data = (ProductData) v.getTag();
			Intent i = new Intent(ctx, PriviewLuckNumberActivity.class);
			i.putExtra("instance", data);
			ctx.startActivity(i);
		} else {
			TreasureData data = (TreasureData) v.getTag();
			if (data.product.isEnd) {
				if (data.product.prize_result.user.userid.equalsIgnoreCase("bingo")) {
					Log.i("", "bingo");
				} else {
					Log.i("", "not bingo");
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
		private View viewNumber;

		private TextView winnerName;
		private TextView winnerluckNumber;
		private TextView bingoTime;
		private TextView luckNumber;

		private View winnerLayout;
		private View announcedText;

		private TextView residue;
		private ProgressBar bar;

		private void initView(View v) {
			img = (ImageView) v.findViewById(R.id.user_participation_product_img);
			name = (TextView) v.findViewById(R.id.user_participation_product_name);
			allNeed = (TextView) v.findViewById(R.id.user_participation_product_all_need);
			recordParticipate = (TextView) v.findViewById(R.id.user_participation_product_participate);
			viewNumber = v.findViewById(R.id.user_participation_product_view_more);

			winnerName = (TextView) v.findViewById(R.id.user_participation_winner_name);
			winnerluckNumber = (TextView) v.findViewById(R.id.user_participation_winner_number);
			luckNumber = (TextView) v.findViewById(R.id.user_participation_lucky_number);
			bingoTime = (TextView) v.findViewById(R.id.user_participation_winner_time);

			winnerLayout = v.findViewById(R.id.user_participation_winner_layout);
			announcedText = v.findViewById(R.id.user_participation_announced_text);

			residue = (TextView) v.findViewById(R.id.user_participation_product_residue);
			bar = (ProgressBar) v.findViewById(R.id.user_participation_progress);
		}
	}
}
