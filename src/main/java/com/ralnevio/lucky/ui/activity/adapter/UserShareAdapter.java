/*
 * Binds ShareItemData into user_share_record_item rows that show the product phase and name, the
 * formatted creation time, the description and the shared image. Images are loaded through the
 * universal ImageLoader from ImageLoaderCreateor. Tapping an image opens GalleryActivity with that
 * image's URL, which getView stores in the image view's tag so that one onClick can serve every
 * row.
 */
package com.ralnevio.lucky.ui.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.api.data.ShareItemData;
import com.ralnevio.lucky.ui.activity.GalleryActivity;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.ralnevio.lucky.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class UserShareAdapter extends ArrayAdapter<ShareItemData> implements View.OnClickListener {
	private LayoutInflater mInflater;
	/**
	 * Fetched once per adapter from ImageLoaderCreateor and used for every row.
	 */
	private ImageLoader mLoader = ImageLoaderCreateor.getUniversalIimageLoader();
	private Context ctx;

	public UserShareAdapter(Context context, List<ShareItemData> objects) {
		super(context, 0, objects);
		mInflater = LayoutInflater.from(context);
		ctx = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_share_record_item, null);
			holder = new ViewHolder();
			holder.initView(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ShareItemData data = getItem(position);
		// Every share item must carry a non-null product, because its phase and name build the
		// title.
		ProductData p = data.product;

		holder.title.setText(ctx.getString(R.string.phase_2, p.phase) + p.name);
		holder.time.setText(Utils.formatDataGMT(data.createdAt));
		holder.content.setText(data.description);
		mLoader.displayImage(data.image, holder.img);
		// The tag is rewritten on each bind, so a recycled image view always opens the URL of its
		// current item.
		holder.img.setTag(data.image);
		holder.img.setOnClickListener(this);

		return convertView;
	}

	private static class ViewHolder {
		private ImageView img;
		private TextView title;
		private TextView time;
		private TextView content;

		private void initView(View v) {
			img = (ImageView) v.findViewById(R.id.user_share_img);
			title = (TextView) v.findViewById(R.id.user_share_title);
			time = (TextView) v.findViewById(R.id.user_share_time);
			content = (TextView) v.findViewById(R.id.user_share_content);
		}
	}

	/**
	 * Reads the URL that getView put in the tag and passes it under the key url.
	 */
	@Override
	public void onClick(View v) {
		String url = (String) v.getTag();
		ctx.startActivity(new Intent(ctx, GalleryActivity.class).putExtra("url", url));
	}
}
