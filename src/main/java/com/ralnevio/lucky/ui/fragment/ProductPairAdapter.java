/*
 * Binds rows of two products for the purchase list, showing in each cell the name, thumbnail, a
 * progress bar and a whole-number percentage of units taken. getView pairs each cell with its
 * ProductData through view tags. onClick then tells a buy-button tap from a tap elsewhere on the
 * cell by the view id and reports it to the listener as TYPE_PAY or TYPE_DETAIL. When no listener
 * is set, clicks do nothing, and no TCAgent event is sent either.
 */
package com.ralnevio.lucky.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.util.Pair;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

/**
 * @Description 购买列表, 显示两个商品
 * @ClassNmae ProductPairAdapter
 */
@SuppressLint("InflateParams")
public class ProductPairAdapter extends ArrayAdapter<Pair<ProductData, ProductData>> implements View.OnClickListener {

	private Context ctx;
	private LayoutInflater mInflater;

	/**
	 * Receives a tapped product together with one of the TYPE_ constants, telling the buy button
	 * apart from the rest of the cell.
	 */
	public static interface OnProductItemClickListener {
		public static int TYPE_PAY = 1;
		public static int TYPE_DETAIL = 2;

		public void onItemClick(ProductData data, int type);
	}

	private OnProductItemClickListener listener;

	private ImageLoader mLoader;

	public ProductPairAdapter(Context context, List<Pair<ProductData, ProductData>> objects) {
		super(context, 0, objects);
		mLoader = ImageLoaderCreateor.getUniversalIimageLoader();
		mInflater = LayoutInflater.from(context);
		ctx = context;
	}

	public void setOnProductItemClickListener(OnProductItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.product_item_row, null);
			holder = new ViewHolder();
			holder.initView(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Pair<ProductData, ProductData> pair = getItem(position);
		fillData(holder.viewCell1, pair.first);
		holder.cell1RootView.setTag(pair.first);
		if (pair.second != null) {
			holder.cell2RootView.setVisibility(View.VISIBLE);
			holder.cell2RootView.setTag(pair.second);
			fillData(holder.viewCell2, pair.second);
		} else {
			// INVISIBLE keeps the missing second cell's space on a last row that holds a single
			// product.
			holder.cell2RootView.setVisibility(View.INVISIBLE);
		}
		holder.cell1RootView.setOnClickListener(this);
		holder.cell2RootView.setOnClickListener(this);
		return convertView;
	}

	/**
	 * Shows a product cell with its title, sales progress and thumbnail.
	 */
	private void fillData(ViewHolderSub sub, ProductData data) {
		sub.title.setText(data.name);
		// Progress counts units already taken. For allNeed 200 and nowLeft 50, it is 150 and the
		// bar shows 150 of 200.
		int progress = data.allNeed - data.nowLeft;
		sub.progressBar.setMax(data.allNeed);
		sub.progressBar.setProgress(progress);
		// The buy button is tagged with its product here, while the cell root is tagged in
		// getView, so onClick reads a ProductData from either view.
		sub.buy.setOnClickListener(this);
		sub.buy.setTag(data);
		int processValue = 0;
		// Integer maths truncates the percentage. 150 * 100 / 200 gives 75, and 1 of 3 gives 33.
		// Progress of zero or less shows 0.
		if (progress > 0)
			processValue = progress * 100 / data.allNeed;
		// The percent sign is passed as a format argument to the bingo_progress string rather than
		// being part of the resource text.
		sub.progressText.setText(Html.fromHtml(ctx.getString(R.string.bingo_progress, processValue, "%")));

		if (data.product_detail != null) {
			mLoader.displayImage(data.product_detail.thumbnail, sub.img);
		}
	}

	private static class ViewHolderSub {
		private ImageView img;
		private TextView title;
		private TextView progressText;
		private ProgressBar progressBar;
		private View buy;

		private void initView(View v) {
			img = (ImageView) v.findViewById(R.id.product_item_img);
			title = (TextView) v.findViewById(R.id.product_item_title);
			progressText = (TextView) v.findViewById(R.id.product_item_progress_text);
			buy = v.findViewById(R.id.product_item_buy);
			progressBar = (ProgressBar) v.findViewById(R.id.product_item_progress_bar);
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

	@Override
	public void onClick(View v) {
		ProductData data = (ProductData) v.getTag();
		// Only the buy view has the product_item_buy id. Any other tagged view, such as a cell
		// root, is reported as a detail tap.
		if (v.getId() == R.id.product_item_buy) {
			if (listener != null) {
				listener.onItemClick(data, OnProductItemClickListener.TYPE_PAY);
				TCAgent.onEvent(ctx, "index_product_buy");
			}
		} else {
			if (listener != null) {
				listener.onItemClick(data, OnProductItemClickListener.TYPE_DETAIL);
				TCAgent.onEvent(ctx, "index_product_img");
			}
		}
	}

}
