/*
 * Binds PrizeResult items, each a winning draw, into user_prize_item rows. Each row shows the
 * formatted prize time, the product image, the phase and name, the lucky number and a
 * participation count. getView recycles rows through a ViewHolder held in the view tag. The
 * adapter also implements a click handler that opens PriviewLuckNumberActivity with a ProductData
 * taken from the clicked view's tag and with the userId passed at construction.
 */
package com.ralnevio.lucky.ui.activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.ParticipationData;
import com.ralnevio.lucky.api.data.PrizeResult;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.ui.activity.PriviewLuckNumberActivity;
import com.ralnevio.lucky.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UserPrizeDeliveryAdapter extends ArrayAdapter<PrizeResult> implements View.OnClickListener {
	private LayoutInflater mInflater;
	private Activity ctx;
	private String mUserId;

	public UserPrizeDeliveryAdapter(Activity context, List<PrizeResult> objects, String userId) {
		super(context, 0, objects);
		ctx = context;
		mInflater = LayoutInflater.from(context);
		mUserId = userId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_prize_item, null);
			holder = new ViewHolder();
			holder.initView(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PrizeResult data = getItem(position);
		// The allNeed view is used here for the formatted prize time, not for a needed count.
		holder.allNeed.setText(ctx.getString(R.string.bingo_time_basic, Utils.formatDataGMT(data.prizeTime)));
		Picasso.with(ctx).load(data.product.product_detail.titleImage).into(holder.img);
		holder.title.setText(ctx.getString(R.string.phase, data.product.phase) + data.product.name);
		holder.luckNumber.setText(data.result);
		// Takes the count from the first participation record of the product, so each prize's
		// product must carry at least one record when its row is bound.
		ParticipationData pd = data.product.participation_records.get(0);
		holder.participate.setText(Html.fromHtml(ctx.getString(R.string.winner_participate_in_count_black, pd.allCount)));
		return convertView;
	}

	/**
	 * Caches a row's child views, which initView looks up once when the row is inflated.
	 */
	private static class ViewHolder {
		private ImageView img;
		private TextView title;
		private TextView allNeed;
		private TextView luckNumber;
		private TextView participate;

		private void initView(View v) {
			participate = (TextView) v.findViewById(R.id.user_record_participate);
			allNeed = (TextView) v.findViewById(R.id.user_record_allneed);
			img = (ImageView) v.findViewById(R.id.user_record_img);
			title = (TextView) v.findViewById(R.id.user_record_product_name);
			luckNumber = (TextView) v.findViewById(R.id.user_record_lucky_number);
		}
	}

	/**
	 * Expects a ProductData in the tag of the clicked view; it is sent under the key instance and
	 * the user id under id.
	 */
	@Override
	public void onClick(View v) {
		ProductData data = (ProductData) v.getTag();
		Intent i = new Intent(ctx, PriviewLuckNumberActivity.class);
		i.putExtra("instance", data);
		i.putExtra("id", mUserId);
		ctx.startActivity(i);
	}
}
