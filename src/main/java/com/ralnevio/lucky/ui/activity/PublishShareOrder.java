/*
 * Lets the user write a text and attach one image for the prize passed in the launching intent,
 * then publishes both through two chained requests. onImageResult receives the picked file's path
 * and shows a thumbnail, and the delete control clears both. submit checks that the text and the
 * image path are present, shows the progress dialog and starts a thread that uploads the image.
 * UploadImageResult then posts the share order with the file name the server returned, and
 * PostResult returns RESULT_OK with the product id and finishes. Both callbacks share one progress
 * dialog, and whichever step ends the chain dismisses it.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.PrizeResult;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.ShareItemData;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.ui.view.ImageDialog;
import com.ralnevio.lucky.utils.ImageUtils;

public class PublishShareOrder extends PickImageActivity implements
		DialogInterface.OnCancelListener, TextWatcher,
		ImageDialog.OnPickListener, View.OnClickListener {

	/**
	 * Start of the remaining-characters count: afterTextChanged shows MAX_LIMIT minus the current
	 * length, so 35 typed characters display 200 - 35 = 165.
	 */
	private static final int MAX_LIMIT = 200;

	private ImageView mImg;

	private View mDelete;

	private TextView mContentCount;

	private EditText mContentEdit;

	/**
	 * Path of the picked image. It is null until a pick arrives and again after delete, and submit
	 * refuses to send while it is empty.
	 */
	private String mImagePath;

	/**
	 * Prize record from the launching intent. Its productId goes into the post request and back to
	 * the caller as the "id" result extra.
	 */
	private PrizeResult mData;

	private View mSubmitBtn;

	private UserApi mApi = new UserApi();

	private ProgressDialog mProgressDialog;

	private ImageDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_shared_order);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setTitle("晒单分享");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		mData = (PrizeResult) getIntent().getSerializableExtra("instance");
		// Nothing can be posted without a prize, so a missing extra or a productId of zero or less
		// finishes the screen before any view is wired.
		if (mData == null || mData.productId <= 0) {
			finish();
			return;
		}
		initWidgets();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.later));
		// Cancelling the dialog calls onCancel, which is empty, so cancelling does not stop
		// requests that were already sent.
		mProgressDialog.setOnCancelListener(this);
	}

	private void initWidgets() {
		mImg = (ImageView) findViewById(R.id.publish_image);
		mDelete = findViewById(R.id.publish_delete_img);
		mContentEdit = (EditText) findViewById(R.id.publish_content);
		mSubmitBtn = findViewById(R.id.submit_btn);
		TextView title = (TextView) findViewById(R.id.publish_title);
		if (mData.product != null) {
			// With phase 12 the title reads "(第12期) " followed by the product name.
			String phase = "(第" + mData.product.phase + "期) ";
			title.setText(phase + mData.product.name);
		}
		mDialog = new ImageDialog(this);
		mDialog.setOnPickListener(this);
		mImg.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		mContentCount.setText("" + (MAX_LIMIT - s.length()));
	}

	@Override
	protected void onImageResult(String path) {
		Bitmap bitmap = ImageUtils.decodeThumbnailBitmap(path);
		// The path is stored before the decode check, so it is kept even when no thumbnail could
		// be shown.
		mImagePath = path;
		if (bitmap != null) {
			mDelete.setVisibility(View.VISIBLE);
			mImg.setImageBitmap(bitmap);
		} else {
			Toast.makeText(this, R.string.image_not_found,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected String getImageName() {
		return "my_shared_img.jpg";
	}

	@Override
	protected boolean needCrop() {
		return false;
	}

	@Override
	public void onClick(View v) {
		// Tapping the image opens the camera/gallery choice, and onPick routes the answer to the
		// base class pickers.
		if (v == mImg) {
			mDialog.show();
		} else if (v == mDelete) {
			// Clearing bitmap, path and the delete control together returns the screen to the
			// no-image state that submit rejects.
			mImg.setImageBitmap(null);
			mImagePath = null;
			mDelete.setVisibility(View.GONE);
		} else {
			switch (v.getId()) {
			}
			if (v.getId() == R.id.submit_btn) {
				submit();
			}
		}
	}

	private void submit() {
		// The text is not trimmed, so text made only of spaces passes the empty check.
		String content = mContentEdit.getText().toString();
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mImagePath)) {
			Toast.makeText(this, "必须上传图片", Toast.LENGTH_SHORT).show();
		} else {
			// The dialog is shown before the thread starts so that it covers the whole
			// upload-then-post chain.
			mProgressDialog.show();
			SubmitTask task = new SubmitTask();
			task.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Last step of the chain: on success it clears the text, returns the product id to the caller
	 * and closes the screen. On error it only shows a toast, so the user can submit again.
	 */
	private class PostResult implements BaseApi.ResponseListener<ShareItemData> {

		@Override
		public void onResponse(Result<ShareItemData> resp) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mContentEdit.getText().clear();
			// The id is sent as a string, so productId 57 becomes "57".
			setResult(RESULT_OK, new Intent().putExtra("id",
					mData.productId + ""));
			Toast.makeText(PublishShareOrder.this, "晒单成功", Toast.LENGTH_SHORT)
					.show();
			finish();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(PublishShareOrder.this, "晒单失败", Toast.LENGTH_SHORT)
					.show();
		}
	}

	private class UploadImageResult implements
			BaseApi.ResponseListener<UserData> {

		@Override
		public void onResponse(Result<UserData> resp) {
			// The dialog stays up while the post request runs, so the submit button can't be
			// tapped again; PostResult dismisses it.
			if (mProgressDialog.isShowing() && (resp == null || resp.data == null)) {
				mProgressDialog.dismiss();
			}
			if (resp != null && resp.data != null) {
				// Image uploaded; post the share order with the stored file name
				String desc = mContentEdit.getText().toString();
				// The text is read from the field again at this point, so edits made while the
				// upload ran are posted.
				mApi.postSharedOrder(mData.productId, desc, resp.data.fileName,
						new PostResult());
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(PublishShareOrder.this, "晒单失败", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Runs the image upload call off the main thread. Its outcome arrives in UploadImageResult.
	 */
	private class SubmitTask extends Thread {
		@Override
		public void run() {
			mApi.uploadLargeImg(mImagePath, new UploadImageResult());
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onPick(int pick) {
		// Pick values other than the two base class constants are ignored.
		if (pick == FROM_CAMERA) {
			pickFromCamera();
		} else if (pick == FROM_GALLERY) {
			pickFromGallery();
		}
	}
}
