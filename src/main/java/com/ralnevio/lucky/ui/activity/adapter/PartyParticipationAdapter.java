/*
 * Fills a participant list, one row per UserParticipationData, with the participant's nickname and
 * avatar, IP address, lucky number and creation time. Rows are recycled through a ViewHolder kept
 * in each view's tag, and avatars are loaded by Picasso into the holder's image view.
 */
package com.ralnevio.lucky.ui.activity.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.api.data.UserParticipationData;
import com.ralnevio.lucky.utils.Utils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PartyParticipationAdapter extends ArrayAdapter<UserParticipationData>{

	private LayoutInflater mInflater;
	private Context context;
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
	
	public PartyParticipationAdapter(Context context, List<UserParticipationData> objects) {
		super(context, 0, objects);
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to reuse, so the layout is inflated and its
		// child views are looked up once.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.user_address_item, null);
			holder =  new ViewHolder();
			holder.initView(convertView);
			convertView.setTag(holder);
		}else{
			holder =  (ViewHolder) convertView.getTag();
		}
		UserParticipationData data = getItem(position);
		UserData user = data.user;
		// With no user, name and avatar are cleared, so a recycled row drops the previous
		// participant's name and picture.
		if(user != null){
			holder.name.setText(user.nickname);
			// The default avatar is shown while the remote image loads.
			Picasso.with(context).load(user.headImgUrl).placeholder(R.drawable.ic_bingo_detail_default_avatar).into(holder.avatar);
		}else{
			holder.name.setText("");
			Picasso.with(context).load(R.drawable.ic_bingo_detail_default_avatar).into(holder.avatar);
		}
		holder.ip.setText(data.ipAddr);
		// The lucky number is substituted into a string resource and parsed as HTML, letting the
		// resource style it.
		holder.participationCount.setText(Html.fromHtml(context.getString(R.string.party_lucky_number, data.number)));
		// createdAt is turned into display text by the shared date helper.
		holder.participationTime.setText(Utils.formatDataGMT(data.createdAt));
		return convertView;
	}
	
	/**
	 * Holds the looked-up child views so getView only sets values on recycled rows.
	 */
	private static class ViewHolder{
		public TextView name;
		public TextView ip;
		public TextView participationCount;
		public TextView participationTime;
		public ImageView avatar;
		public void initView(View convertView){
			name = (TextView) convertView.findViewById(R.id.user_name);
			ip = (TextView) convertView.findViewById(R.id.user_ip);
			participationCount = (TextView) convertView.findViewById(R.id.participation_count);
			participationTime = (TextView) convertView.findViewById(R.id.participation_time);
			avatar = (ImageView) convertView.findViewById(R.id.user_avatar);
		}
	}
}
