/*
 * Binds each BonusData to a recycled voucher row, showing its description, discount, a validity
 * range built from its start and end dates, and a checked marker. For every row, refreshStatus
 * first decides from the status string and the spending threshold whether the voucher is usable,
 * and writes that into the item's available flag. getView then reads that flag to pick active or
 * greyed-out text colours. The money and ignoreNeed values given at construction feed only the
 * threshold check.
 */
package com.ralnevio.lucky.ui.activity.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.BonusData;
import com.ralnevio.lucky.utils.Utils;

import java.util.List;

@SuppressLint("SimpleDateFormat")
public class BonusAdapter extends ArrayAdapter<BonusData> implements View.OnClickListener {

	private LayoutInflater mInflater;
	private Context context;
	/**
	 * When true, the spending threshold is skipped, so an OK voucher counts as available whatever
	 * money is.
	 */
	private boolean ignoreNeed;
	/**
	 * Amount compared against each voucher's need in refreshStatus.
	 */
	private int money;
	
	public BonusAdapter(Context mContext, List<BonusData> data,int money,boolean ignoreNeed){
		super(mContext,0,data);
		mInflater = LayoutInflater.from(mContext);
		context = mContext;
		this.ignoreNeed = ignoreNeed;
		this.money = money;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// Inflates the layout only when the list offers no row to recycle; the ViewHolder stored
		// as the tag saves repeated child lookups on reused rows.
		if(v == null){
			v = mInflater.inflate(R.layout.bouns_item, null);
			holder = new ViewHolder();
			holder.initViews(v);
			v.setTag(holder);
		}else{
			holder = (ViewHolder) v.getTag();
		}
		
		BonusData data = getItem(position);
		holder.title.setText("抵用券");
		
		holder.summary.setText(data.packDesc);
		holder.value.setText(data.discount+"");
		String startTime = Utils.formatDataGMTDay(data.startDate); 
		String endTime = Utils.formatDataGMTDay(data.endDate);
		
		// The resource string takes the two formatted dates as arguments and is parsed as HTML so
		// its markup can style the text.
		holder.time.setText(Html.fromHtml(context.getString(R.string.bonus_time, startTime, endTime)));
		holder.checked.setVisibility(data.checked?View.VISIBLE:View.GONE);
		
		// Must run before the colour choice below, because it is what sets data.available for this
		// row.
		refreshStatus(holder.priceImg,holder.label,data);
		if(data.available){
			holder.title.setTextColor(Color.parseColor("#da3b37"));
			holder.summary.setTextColor(Color.parseColor("#989898"));
			holder.time.setTextColor(Color.parseColor("#2d2d2d"));
		}else{
			holder.title.setTextColor(Color.parseColor("#cfcfcf"));
			holder.summary.setTextColor(Color.parseColor("#cfcfcf"));
			holder.time.setTextColor(Color.parseColor("#cfcfcf"));
		}
		return v;
	}
	
	/**
	 * Maps the status to a badge image, label text and colour, and availability. Example: status
	 * OK, ignoreNeed false, money 50, need 100 gives an unavailable voucher with the label hidden;
	 * with money 100 it becomes available. Any unlisted status, including null since the constants
	 * are the receivers of equals, is treated as available.
	 */
	private void refreshStatus(ImageView img,TextView label,BonusData data){
		if("OK".equals(data.status)){
			if(!ignoreNeed && money < data.need){
				img.setImageResource(R.drawable.ic_bonus_available);
				label.setVisibility(View.GONE);
				data.available = false;
			}else{
				label.setVisibility(View.GONE);
				img.setImageResource(R.drawable.ic_bonus_available);
				data.available = true;
			}
		}else if("BEFORE".equals(data.status)){
			label.setVisibility(View.VISIBLE);
			label.setText(R.string.bouns_unavaliable);
			img.setImageResource(R.drawable.ic_bonus_disable);
			label.setBackgroundColor(Color.parseColor("#ffb94a"));
			data.available = false;
		}else if("AFTER".equals(data.status)){
			label.setVisibility(View.VISIBLE);
			label.setText(R.string.bouns_expire);
			img.setImageResource(R.drawable.ic_bonus_disable);
			label.setBackgroundColor(Color.parseColor("#da3b37"));
			data.available = false;
		}else if("NOTENOUGH".equals(data.status)){
			label.setVisibility(View.VISIBLE);
			label.setText(R.string.bouns_unavaliable);
			img.setImageResource(R.drawable.ic_bonus_disable);
			label.setBackgroundColor(Color.parseColor("#ffb94a"));
			data.available = false;
		}else if("USED".equals(data.status)){
			label.setVisibility(View.VISIBLE);
			label.setText(R.string.bouns_used);
			img.setImageResource(R.drawable.ic_bonus_disable);
			label.setBackgroundColor(Color.parseColor("#409bee"));
			data.available = false;
		}else{
			img.setImageResource(R.drawable.ic_bonus_available);
			label.setVisibility(View.GONE);
			data.available = true;
		}
	}
	
	/**
	 * Caches the row's child views once per inflated row so getView only sets values.
	 */
	private static class ViewHolder{
		ImageView priceImg;
		TextView title;
		TextView summary;// rule
		TextView value;
		TextView time;
		TextView label;
		View checked;
		
		private void initViews(View v){
			priceImg = (ImageView) v.findViewById(R.id.bouns_item_price_img);
			title = (TextView) v.findViewById(R.id.bouns_item_title);
			summary = (TextView) v.findViewById(R.id.bouns_item_rule);
			value = (TextView) v.findViewById(R.id.bouns_item_value);
			time = (TextView) v.findViewById(R.id.bouns_item_time);
			label = (TextView) v.findViewById(R.id.bouns_item_label);
			checked = v.findViewById(R.id.bonus_item_checked);
		}
	}

	@Override
	public void onClick(View v) {
		
	}
	
}
