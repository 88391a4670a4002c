/*
 * Shows and edits the stored user profile: the nickname, id, account and avatar are read from
 * Preferences, and the password and logout rows are hidden for anonymous users. Choosing an avatar
 * uses PickImageActivity's camera or gallery flow. onImageResult shows the thumbnail and uploads
 * the file, UploadAvatarResult posts the returned file name, and PostResult stores the local path
 * once that post succeeds. Logout clears stored user and logistics data, returns RESULT_OK and
 * finishes. Cancelling a progress dialog calls cancelLogout. The nickname is read again in
 * onResume, so edits made in ModifyNickActivity show on return.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.ui.view.ImageDialog;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.ralnevio.lucky.utils.ImageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

public class ProfileActivity extends PickImageActivity implements ImageDialog.OnPickListener, View.OnClickListener, DialogInterface.OnCancelListener {
	private ImageDialog mDialog;
	private View mNickLayout;
	private View mAvatarLayout;
	private TextView mNickValue;
	private TextView mIdValue;
	private TextView mAccountValue;
	private UserApi mApi = new UserApi();
	private ImageLoader mLoader = ImageLoaderCreateor.getUniversalIimageLoader();
	private ImageView mAvatar;
	/**
	 * Keeps the picked file path from the start of the upload until PostResult saves it to
	 * Preferences.
	 */
	private String mAvatarPath;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mLogoutProgressDialog;
	/**
	 * Loaded from Preferences in initViews and used later by displayAvatar and onImageResult.
	 */
	private UserData user;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApi.stop();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		mDialog = new ImageDialog(this);
		mDialog.setOnPickListener(this);
		// toolbar
		Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
		setTitle("个人资料");
		setSupportActionBar(bar);
		getSupportActionBar().setDisplayShowHomeEnabled(true); 
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setOnCancelListener(this);
		mLogoutProgressDialog = new ProgressDialog(this);
		mLogoutProgressDialog.setMessage(getString(R.string.loading));
		mLogoutProgressDialog.setOnCancelListener(new LogoutCancel());
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mNickValue != null) {
			// Read on every resume, so a nickname saved by ModifyNickActivity replaces the value
			// initUserInfo set.
			String nick = Preferences.getUserNickName();
			mNickValue.setText(nick);
		}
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

	private void initViews() {
		user = Preferences.getUserInfo();
		mNickLayout = findViewById(R.id.profile_nick_layout);
		mAvatarLayout = findViewById(R.id.profile_avatar_layout);
		mAvatar = (ImageView) findViewById(R.id.profile_avatar);
		mNickValue = (TextView) findViewById(R.id.profile_nick_value);
		mIdValue = (TextView) findViewById(R.id.profile_id_value);
		mAccountValue = (TextView) findViewById(R.id.profile_account_value);
		mNickLayout.setOnClickListener(this);
		mAvatarLayout.setOnClickListener(this);
		findViewById(R.id.center_exit_button).setOnClickListener(this);
		findViewById(R.id.profile_pass_layout).setOnClickListener(this);
		// Anonymous users see neither the password row nor the logout button, so those click
		// branches cannot fire for them.
		if(user.isAnonymous) {
			findViewById(R.id.profile_pass_layout).setVisibility(View.GONE);
			findViewById(R.id.center_exit_button).setVisibility(View.GONE);
		}
		initUserInfo(user);
	}
	
	private void initUserInfo(UserData user) {
		if (user != null) {
			// Shows the username in place of the nickname when the nickname is null or empty.
			String nick = TextUtils.isEmpty(user.nickname) ? user.username : user.nickname;
			mNickValue.setText(nick);
			mIdValue.setText(user.userid);
			mAccountValue.setText(user.username);
			displayAvatar();
		}
	}
	
	private void displayAvatar() {
		// A stored local file is preferred. The network headImgUrl is loaded only when there is no
		// local path or the file fails to decode.
		String avatar = Preferences.getLocalAvatar();
		if (!TextUtils.isEmpty(avatar)) {
			Bitmap bitmap = ImageUtils.decodeThumbnailBitmap(avatar);
			if (bitmap != null) {
				mAvatar.setImageBitmap(bitmap);
				return ;
			}
		}
		if (!TextUtils.isEmpty(user.headImgUrl)) {
			Picasso.with(this).load(user.headImgUrl).into(mAvatar);
		}
	}
	
	@Override
	protected void onImageResult(String path) {
		Bitmap bitmap = ImageUtils.decodeThumbnailBitmap(path);
		// If decoding fails and returns null, nothing is uploaded and the current avatar stays.
		if (bitmap != null) {
			mAvatar.setImageBitmap(bitmap);
			// Only the in-memory user is updated here. Preferences get the new path only after
			// both upload steps succeed.
			user.localAvatar = path;
			mAvatarPath = path;
			mApi.uploadLargeImg(mAvatarPath, new UploadAvatarResult());
		}
	}
	
	@Override
	protected String getImageName() {
		// File name that PickImageActivity is given for the picked image.
		return "user_avatar.jpg";
	}

	private class UploadAvatarResult implements BaseApi.ResponseListener<UserData> {

		@Override
		public void onResponse(Result<UserData> resp) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// A missing result ends the flow with no toast, and the second step is never sent.
			if (resp == null || resp.data == null) {
				return ;
			}
			// Second step: the file name returned by the upload is posted, so a success toast
			// needs both requests to succeed.
			mApi.postAvatar2Server(resp.data.fileName, new PostResult());
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(ProfileActivity.this, "上传头像失败", Toast.LENGTH_SHORT).show();
		}
	}

	private class PostResult implements BaseApi.ResponseListener<Void> {

		@Override
		public void onResponse(Result<Void> response) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(ProfileActivity.this, "上传头像成功", Toast.LENGTH_SHORT).show();
			// Saved last, so displayAvatar picks up the new file only after a fully successful
			// upload.
			Preferences.saveLocalAvatar(mAvatarPath);
		}
		
		@Override
		public void onErrorResponse(VolleyError error) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(ProfileActivity.this, "上传头像失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onPick(int pickType) {
		// Any value but FROM_CAMERA picks from the gallery.
		if (pickType == FROM_CAMERA) {
			pickFromCamera();
		} else {
			pickFromGallery();
		}
	}
	
	@Override
	public void onClick(View v) {
		// The avatar and nickname rows are matched by reference to the stored fields. The other
		// two are matched by view id.
		if (v == mAvatarLayout) {
			mDialog.show();
		} else if (v == mNickLayout) {
			startActivity(new Intent(this, ModifyNickActivity.class));
		} else if(v.getId() == R.id.center_exit_button) {
			// The dialog is shown before the request, so cancelling it can call cancelLogout while
			// the request is still pending.
			mLogoutProgressDialog.show();
			mApi.logout(new Logout());
		} else if (v.getId() == R.id.profile_pass_layout) {
			Intent i = new Intent(this, ModifyPassActivity.class);
			startActivity(i);
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		mApi.cancelLogout();
	}
	
	private class Logout implements BaseApi.ResponseListener<Void> {

		@Override
		public void onResponse(Result<Void> resp) {
			if (mLogoutProgressDialog.isShowing()) {
				mLogoutProgressDialog.dismiss();
			}
			// Stored data is cleared before the result is set and the activity finishes, so the
			// caller sees the logged-out state once RESULT_OK arrives.
			Preferences.clearUserInfo();
			Preferences.clearLogistics();
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// On an error only the dialog is dismissed. Stored data is kept and the activity stays
			// open.
			if (mLogoutProgressDialog.isShowing()) {
				mLogoutProgressDialog.dismiss();
			}
		}
		
	}
	
	private class LogoutCancel implements DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialog) {
			mApi.cancelLogout();
		}
		
	}
}
