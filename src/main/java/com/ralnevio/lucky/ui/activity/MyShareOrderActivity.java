/*
 * Lists share orders from UserApi in a pull-to-refresh list that loads more pages, lets items
 * under review be deleted, and opens an item's image in GalleryActivity. onRefresh asks for page
 * 1, and GetMySharedOrderResult replaces the adapter with the rows it gets back. onLoadMore works
 * out the next page from the adapter's count, and AppendResult appends the rows of that page. A
 * delete goes through a confirm dialog, then DeleteClickListener, then DeleteResult, which removes
 * that single item. mCurrentData holds the item picked for deletion, and onCancel reads it.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.ShareItemData;
import com.ralnevio.lucky.api.data.ShareOrdersResult;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.ui.view.XListView;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.ralnevio.lucky.utils.RLog;
import com.ralnevio.lucky.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

public class MyShareOrderActivity extends AppCompatActivity implements EmptyView.OnReloadListener, DialogInterface.OnCancelListener, XListView.IXListViewListener {
	private XListView mListView;
	private EmptyView mEmptyView;
	private MySharedOrderAdapter mAdapter;
	private UserApi mApi = new UserApi();
	private ProgressDialog mProgressDialog;
	/**
	 * Item whose delete button was tapped last. A negative answer in the dialog clears it, and
	 * onCancel sends it to cancelDeleteOrder.
	 */
	private ShareItemData mCurrentData;
	/**
	 * Rows asked for per request. A page with fewer rows than this is taken as the last one.
	 */
	private static final int PAGE_SIZE_LIMIT = 15;
	/**
	 * Page number that onLoadMore worked out last time. onRefresh resets it to 0, so with 15 rows
	 * the first load-more gives page 1, which differs, and asks for page 2. If that page adds
	 * nothing, the next call gets 1 again, which matches, and it stops.
	 */
	private int lastPage =0 ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_actionbar);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setOnCancelListener(this);
		
		mListView = (XListView) findViewById(R.id.list);
		mEmptyView  = (EmptyView) findViewById(android.R.id.empty);
		// The empty view takes the list's place whenever the adapter is missing or empty.
		mListView.setEmptyView(mEmptyView);
		mEmptyView.setOnReloadListener(this);
		
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setAutoLoadEnable(true);
		mListView.setXListViewListener(this);
		
		Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
		setTitle("我的晒单");
		setSupportActionBar(bar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// Starts the first load through the list's autoRefresh, the same way onReload does.
		mListView.autoRefresh();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Home finishes the activity, and the item is still passed to super.
		 int id = item.getItemId();
		 switch(id){
		 case android.R.id.home:
			 finish();
			 break;
		 }
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Listener for the first page. It replaces the whole list through fillData, or shows an empty
	 * state.
	 */
	private class GetMySharedOrderResult implements BaseApi.ResponseListener<ShareOrdersResult> {

		@Override
		public void onResponse(Result<ShareOrdersResult> response) {
			// Both outcomes end the refresh indicator. An empty page picks EMPTY_NO_SHARE and a
			// missing body or network error picks EMPTY_FAILED.
			mListView.stopRefresh();
			if (response != null && response.data != null) {
				if(response.data.rows != null && response.data.rows.size() > 0){
					fillData(response.data.rows);
				}else{
					mEmptyView.switchView(EmptyView.EMPTY_NO_SHARE);
				}
			} else {
				mEmptyView.switchView(EmptyView.EMPTY_FAILED);
			}

		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mListView.stopRefresh();
			mEmptyView.switchView(EmptyView.EMPTY_FAILED);
		}

	}

	/**
	 * A new adapter on each refresh drops every row appended before. For example, 9 rows are fewer
	 * than 15, so load-more is turned off right away.
	 */
	private void fillData(List<ShareItemData> items) {
		mAdapter = new MySharedOrderAdapter(items);
		mListView.setAdapter(mAdapter);
		if(items.size() < PAGE_SIZE_LIMIT){
			mListView.setPullLoadEnable(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// TCAgent page timing is paired under the same name, starting in onResume and ending in
		// onPause.
		TCAgent.onPageStart(this, "saidanlist");
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "saidanlist");
	}

	/**
	 * Binds rows and sends clicks on both the delete button and the image to one onClick, which
	 * tells them apart by view id. View tags carry the item or the url that the click needs.
	 */
	private class MySharedOrderAdapter extends ArrayAdapter<ShareItemData> implements android.view.View.OnClickListener {

		public MySharedOrderAdapter(List<ShareItemData> objects) {
			super(MyShareOrderActivity.this, 0, objects);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.my_share_order_item, null);
			}
			TextView status = (TextView) v.findViewById(R.id.my_shared_status);
			TextView title = (TextView) v.findViewById(R.id.my_share_order_item_title);
			TextView time = (TextView) v.findViewById(R.id.my_share_order_item_time);
			TextView desc = (TextView) v.findViewById(R.id.my_share_order_item_desc);
			NetworkImageView img = (NetworkImageView) v.findViewById(R.id.my_share_order_item_img);
			View delete = v.findViewById(R.id.my_shared_order_delete);
			ShareItemData data = getItem(position);
			RLog.d("   get view ..."+img.getWidth() + " "+img.getHeight());
			// The tag lets onClick know which row's item to delete.
			delete.setTag(data);
			delete.setOnClickListener(this);
			// Status 0 shows 审核中 in grey with the delete button visible. Any other status shows
			// 已发布 and hides the delete button.
			if (data.status == 0) {
				status.setTextColor(Color.parseColor("#919191"));
				status.setText("审核中");
				delete.setVisibility(View.VISIBLE);
			} else {
				status.setTextColor(Color.parseColor("#2980e1"));
				status.setText("已发布");
				delete.setVisibility(View.GONE);
			}
			// Title is the phase_2 string formatted with product.phase, followed by the product
			// name.
			String phase = getString(R.string.phase_2, data.product.phase);
			title.setText(new StringBuilder().append(phase).append(data.product.name).toString());
			time.setText(Utils.formatDataGMT(data.createdAt));
			desc.setText(data.description);
			// The tag holds the image url last bound to this recycled view
			String oUrl = (String) img.getTag();
			// A view without a tag is being bound for the first time and goes through the shared
			// Volley image loader. A recycled view whose url differs goes through it too, which
			// drops the view's request for its old url, and one with the same url is left alone.
			if (TextUtils.isEmpty(oUrl)) {
				img.setImageUrl(data.image, ImageLoaderCreateor.getImageLoader());
			} else {
				if (!oUrl.equals(data.image)) {
					img.setImageUrl(data.image, ImageLoaderCreateor.getImageLoader());
				}
			}
			// Stored after binding, so the next recycle compares against this url, and onClick
			// reads it as the url for the gallery.
			img.setTag(data.image);
			img.setOnClickListener(this);
			return v;
		}

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.my_shared_order_delete){
				mCurrentData = (ShareItemData) v.getTag();
				// The item is kept in mCurrentData before the dialog opens, so onCancel can refer
				// to it.
				showDeleteDialog(mCurrentData);
			}else if(v.getId() ==  R.id.my_share_order_item_img){
				String url = (String) v.getTag();
				// The gallery gets the url through the "url" extra.
				startActivity( new Intent(MyShareOrderActivity.this,GalleryActivity.class).putExtra("url", url));
			}
		}
	}

	/**
	 * Both buttons share one DeleteClickListener that is tied to this item.
	 */
	private void showDeleteDialog(ShareItemData data) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
		builder.setMessage("确定删除这条晒单记录吗?");
		DeleteClickListener click = new DeleteClickListener(data);
		builder.setPositiveButton("确定", click);
		builder.setNegativeButton("取消", click);
		builder.create().show();
	}

	/**
	 * Puts the empty view back in EMPTY_LOADING and reruns the first-page refresh.
	 */
	@Override
	public void onReload() {
		mEmptyView.switchView(EmptyView.EMPTY_LOADING);
		mListView.autoRefresh();
	}

	private class DeleteClickListener implements DialogInterface.OnClickListener {
		ShareItemData data;

		public DeleteClickListener(ShareItemData data) {
			super();
			this.data = data;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any other button clears the pending item.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The item stays in the list until DeleteResult hears back from the server.
				mApi.deleteMyShareOrder(data.id, new DeleteResult(data));
			} else {
				mCurrentData = null;
			}
		}

	}

	private class DeleteResult implements BaseApi.ResponseListener<Void> {
		private ShareItemData data;

		public DeleteResult(ShareItemData data) {
			super();
			this.data = data;
		}

		@Override
		public void onResponse(Result<Void> response) {
			// Dismissed only when showing, because the dialog may never have been opened.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// The null check keeps mAdapter.remove from running for a listener built without an
			// item.
			if (data != null) {
				// Only the deleted item is taken out of the adapter, with no reload. When none are
				// left the empty view switches to EMPTY_NO_SHARE.
				mAdapter.remove(data);
				if (mAdapter.getCount() == 0) {
					mEmptyView.switchView(EmptyView.EMPTY_NO_SHARE);
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// On error the progress dialog closes and the item stays in the list.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Null means no delete is pending, either because none was picked or because the dialog's
		// negative button cleared it.
		if(mCurrentData != null){
			mApi.cancelDeleteOrder(mCurrentData.id);
		}
		
	}

	@Override
	public void onRefresh() {
		// Paging is reset. Any load-more still running is stopped, and load-more is turned on
		// again, although fillData may turn it off once the page arrives. Pages start at 1.
		lastPage = 0;
		mListView.stopLoadMore();
		mListView.setPullLoadEnable(true);
		mApi.getMyShareOrderList(1,PAGE_SIZE_LIMIT, new GetMySharedOrderResult());
	}

	/**
	 * Appends one more page. An empty or failed page leaves the count as it was, so lastPage stops
	 * the next request.
	 */
	private class AppendResult implements  BaseApi.ResponseListener<ShareOrdersResult> {

		@Override
		public void onResponse(Result<ShareOrdersResult> resp) {
			mListView.stopLoadMore();
			if(resp != null && resp.data != null  && (resp.data.rows  != null && resp.data.rows.size() >0)){
				mAdapter.addAll(resp.data.rows);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mListView.stopLoadMore();
		}
		
	}
	@Override
	public void onLoadMore() {
		int page = 0;
		mListView.stopRefresh();
		// A null adapter means no first page has arrived yet, so there is nothing to page from.
		if(mAdapter == null){
			mListView.stopLoadMore();
			return;
		}
		// For example, 30 items gives page 2 and a request for page 3, while 31 items has a
		// remainder, so loading is turned off.
		page = mAdapter.getCount() / PAGE_SIZE_LIMIT;
		if(lastPage == page){
			lastPage = page;
			// This page was asked for already and brought nothing new, so nothing is sent.
			mListView.stopLoadMore();
		}else{
			lastPage = page;
			// A full last page means there may be more items to fetch
			if(mAdapter.getCount() % PAGE_SIZE_LIMIT == 0){
				int currPage = page + 1;
				RLog.d("load more page...."+page);
				mApi.getMyShareOrderList(currPage, PAGE_SIZE_LIMIT, new AppendResult());
			}else{
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
			}
		}
	}
}
