package com.ralnevio.lucky.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.UserData;

public class ModifyNickActivity extends AppCompatActivity implements View.OnClickListener,
		DialogInterface.OnCancelListener {

	private EditText mNickEdit;

	private ProgressDialog mProgressDialog;

	private UserApi mApi = new UserApi();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApi.stop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_nick);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("修改昵称");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		mNickEdit = (EditText) findViewById(R.id.nick_edit);
		mNickEdit.setText(Preferences.getUserNickName());
		mNickEdit.setSelection(mNickEdit.length());
		findViewById(R.id.nick_btn).setOnClickListener(this);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setOnCancelListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		String nick = mNickEdit.getText().toString().trim();
		if (TextUtils.isEmpty(nick)) {
			Toast.makeText(this, R.string.nick_hint, Toast.LENGTH_SHORT).show();
		} else {
			mProgressDialog.show();
			mApi.modifyUserNick(nick, new ModifyNickResult(nick));
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mApi.cancelModifyNick();
	}

	private class ModifyNickResult implements BaseApi.ResponseListener<UserData> {

		private String nick;

		public ModifyNickResult(String nick) {
			this.nick = nick;
		}

		@Override
		public void onResponse(Result<UserData> resp) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (resp != null && resp.data != null) {
				Preferences.setUserNickName(nick);
				Toast.makeText(ModifyNickActivity.this, "修改昵称成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(ModifyNickActivity.this, "修改昵称失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(ModifyNickActivity.this, "修改昵称失败", Toast.LENGTH_SHORT).show();
		}
	}
}
