/*
 * Shows a product list split under two section headers: a custom-products section starting at
 * position 0 and a popular-products section after it. When no custom products exist at
 * construction, position 0 is an empty placeholder item with its own layout, and clicking it fires
 * the add-custom-product listener. insertCustomProduct removes that placeholder and records the
 * new custom item, which also switches the adapter to a single view type. Clicks for creating a
 * party, adding a custom product and opening a product go to listeners set through the setters;
 * getView attaches whichever listener is set when a row is bound.
 */
package com.ralnevio.lucky.ui.activity.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.PartyProduct;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PartyProductAdapter extends ArrayAdapter<PartyProduct> {

	private static final int ITEM_TYPE_EMPTY = 0;
	private static final int ITEM_TYPE_PRODUCT = 1;
	private static final int ITEM_TYPE_COUNT = 2;
	private ImageLoader mLoader = ImageLoaderCreateor.getUniversalIimageLoader();
	private LayoutInflater mInflater;
	private View.OnClickListener mAddCustomProductClickListener;
	private View.OnClickListener mCreatePartyClickListener;
	private View.OnClickListener mProductItemClickListener;
	private List<PartyProduct> mCustomProductList;
	/**
	 * True while there are no custom products; it decides the view types and is cleared by
	 * insertCustomProduct.
	 */
	private boolean isEmptyCustomProduct;

	public PartyProductAdapter(Context context, List<PartyProduct> data, List<PartyProduct> customProductList) {
		super(context, 0, data);
		mInflater = LayoutInflater.from(context);
		this.mCustomProductList = customProductList;
		isEmptyCustomProduct = (customProductList == null || customProductList.size() == 0);
		if (mCustomProductList == null) {
			mCustomProductList = new ArrayList<PartyProduct>();
		}
	}

	public void setOnCreatePartyClickListener(View.OnClickListener l) {
		mCreatePartyClickListener = l;
	}

	public void setOnAddCustomProductClickListener(View.OnClickListener l) {
		mAddCustomProductClickListener = l;
	}

	public void setOnProductItemClickListener(View.OnClickListener l) {
		mProductItemClickListener = l;
	}

	@Override
	public int getViewTypeCount() {
		// Two types only while the placeholder row can exist; once a custom product is inserted
		// every row uses the product layout.
		return isEmptyCustomProduct ? ITEM_TYPE_COUNT : 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Only position 0 can be the empty placeholder type.
		return isEmptyCustomProduct ? (position == 0 ? ITEM_TYPE_EMPTY : ITEM_TYPE_PRODUCT) : ITEM_TYPE_PRODUCT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		int viewRes = getViewRes(type);
		// obtainView reuses convertView without checking its layout, relying on the list to pass
		// back a row of the same view type.
		View view = obtainView(convertView, viewRes);
		ViewHolder holder = (ViewHolder) view.getTag();
		// A freshly inflated view has no tag yet, so its holder is created here.
		if (holder == null) {
			holder = new ViewHolder();
			holder.initViews(view);
			view.setTag(holder);
		}

		PartyProduct data = getItem(position);
		// Position 0 always carries the custom-products header; its add link is hidden on the
		// placeholder because the whole row already acts as the add button.
		if (position == 0) {
			holder.separatorText.setText("自定义商品");
			holder.separatorRightText.setOnClickListener(mAddCustomProductClickListener);
			holder.separator.setVisibility(View.VISIBLE);
			if (data.isEmpty) {
				holder.separatorRightText.setVisibility(View.GONE);
			} else {
				holder.separatorRightText.setVisibility(View.VISIBLE);
			}
		} else {
			// Places the popular-products header on the first row after the custom ones. Example:
			// with two custom products, positions 0 and 1 are custom and position 2 gets the
			// header; with none, position 0 is the placeholder and position 1 gets it.
			if ((mCustomProductList.size() == 0 && position == 1) || mCustomProductList.size() == position) {
				holder.separatorText.setText("热门商品");
				holder.separatorRightText.setVisibility(View.GONE);
				holder.separator.setVisibility(View.VISIBLE);
			} else {
				holder.separator.setVisibility(View.GONE);
			}

		}

		if (data.isEmpty) {
			view.setOnClickListener(mAddCustomProductClickListener);
		} else {
			holder.name.setText(data.name);
			holder.mRatingBar.setRating(data.star);
			holder.price.setText("¥" + data.price);
			holder.publicPrice.setText(data.marketPrice + "");
			// The product is stored as the tag so the shared click listeners can tell which row
			// was clicked.
			holder.createParty.setTag(data);
			holder.createParty.setOnClickListener(mCreatePartyClickListener);

			mLoader.displayImage(data.thumbnail, holder.img);
			holder.itemLayout.setOnClickListener(mProductItemClickListener);
			holder.itemLayout.setTag(data);
		}
		return view;
	}

	private int getViewRes(int type) {
		int viewRes;
		if (type == ITEM_TYPE_EMPTY) {
			viewRes = R.layout.party_home_product_empty_item;
		} else {
			viewRes = R.layout.party_home_product_item;
		}
		return viewRes;
	}

	private <T extends View> T obtainView(View converView, int res) {
		T t;
		if (converView == null) {
			t = (T) mInflater.inflate(res, null);
		} else {
			t = (T) converView;
		}
		return t;
	}

	public static class ViewHolder {
		private TextView name;
		public View itemLayout;
		public View addProduct;
		public View separator;
		public TextView separatorLayout;
		public TextView separatorText;
		public TextView separatorRightText;
		public RatingBar mRatingBar;
		public ImageView img;
		public TextView price;
		public TextView publicPrice;
		public View createParty;

		public void initViews(View v) {
			name = (TextView) v.findViewById(R.id.product_name);
			itemLayout = v.findViewById(R.id.product_item_layout);
			separatorRightText = (TextView) v.findViewById(R.id.product_item_right_text);
			separator = v.findViewById(R.id.product_item_separator);
			separatorText = (TextView) v.findViewById(R.id.product_item_title);
			mRatingBar = (RatingBar) v.findViewById(R.id.product_star);
			img = (ImageView) v.findViewById(R.id.product_img);
			price = (TextView) v.findViewById(R.id.product_item_n_price);
			publicPrice = (TextView) v.findViewById(R.id.product_item_o_price);
			createParty = v.findViewById(R.id.product_item_parity);
			// findViewById returns null when the inflated layout lacks the id, so the
			// strike-through for the market price is set only where that view exists.
			if (publicPrice != null) {
				publicPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}
	}

	/**
	 * Ignores null; otherwise removes the first placeholder from the displayed list, stopping at
	 * once since removal shifts later items, and appends the product to the custom list that
	 * drives header placement.
	 */
	public void insertCustomProduct(PartyProduct data) {
		if (data != null) {
			isEmptyCustomProduct = false;
			for (int i = 0; i < getCount(); i++) {
				PartyProduct p = getItem(i);
				if (p.isEmpty) {
					this.remove(p);
					break;
				}
			}
			mCustomProductList.add(data);
		}
	}
}
