/*
 * Runs checkout for one party product, passed as the serializable "instance" extra, and finishes
 * at once when that extra is missing. On create it fills the product views, requests the user's
 * profile to learn the coin balance, and splits the price between coins and an outside payment.
 * The base pay activity reports the available channels through onQueryPayChannel and the outcomes
 * through onPayCompleteResult. Submitting pays wholly in coins when the balance covers the price,
 * otherwise through the checked channel. A result overlay then sets RESULT_OK with the party id
 * and offers sharing, whose outcome arrives by broadcast.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.PartyProduct;
import com.ralnevio.lucky.api.data.PayChannel;
import com.ralnevio.lucky.api.data.PayResultData;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.shared.SharedDialog;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.ralnevio.lucky.utils.RLog;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PartyPay extends BasePayActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Set only from the intent in onCreate; every later method relies on it being non-null,
	 * because onCreate returns early otherwise.
	 */
	private PartyProduct mPartyData;
	private UserApi mUserApi = new UserApi();
	private ImageLoader mLoader = ImageLoaderCreateor
			.getUniversalIimageLoader();

	private View mSuccessView, mFailedView;
	private TextView mProductName, mJoinPersionCount, mPartyPwd, mSubject,
			mOtherPayCoinsValue;
	private ImageView mProductImg;
	private View mPaySubmit;
	private TextView mTotalPrice;
	private TextView mPayCoinsValue;
	/**
	 * Password text from the "pwd" extra; the send-to-friends button copies this value, together
	 * with the originator.
	 */
	private String partyPwdString = "";
	private String onwer = "";
	private TextView mBalanceText;
	/**
	 * Coin balance from the profile response; it stays 0 until that response arrives, or for good
	 * when no user is stored, so the first display treats the whole price as still to pay.
	 */
	private int mUserBalance;
	private SharedDialog mSharedDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPartyData = (PartyProduct) getIntent().getSerializableExtra("instance");
		if (mPartyData == null) {
			finish();
			return;
		}
		partyPwdString = getIntent().getStringExtra("pwd");
		setContentView(R.layout.party_pay);
		mSharedDialog = new SharedDialog(this);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setTitle("支付");
		toolbar.setBackgroundResource(R.color.pink);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initViews();
		final UserData user = Preferences.getUserInfo();
		// The profile request is only sent when a user is stored; its callback fills mBalanceText
		// and recomputes the coin split.
		if (user != null) {
			mUserApi.profile(new ProfileResult());
		}
		initSharedReceiver();
		fillData();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class ProfileResult implements
			BaseApi.ResponseListener<UserData> {

		@Override
		public void onErrorResponse(VolleyError error) {
		}

		@Override
		public void onResponse(Result<UserData> resp) {
			// A null response or null data leaves the balance as it was, and errors are ignored in
			// the same way.
			if (resp != null && resp.data != null) {
				mUserBalance = resp.data.balance;

				Preferences.saveUserBalance(resp.data.balance);
				mBalanceText.setText(Html.fromHtml(getString(R.string.yu_er, resp.data.balance)));
				refreshNeedText();
			}
		}

	}

	private void fillData() {
		mLoader.displayImage(mPartyData.thumbnail, mProductImg);
		mProductName.setText(mPartyData.name);
		mJoinPersionCount.setText(Html.fromHtml(getString(
				R.string.party_pay_persion_count, mPartyData.allNeed)));
		mPartyPwd.setText(Html.fromHtml(getString(R.string.party_pay_party_pwd,
				partyPwdString)));
		mSubject.setText(getString(R.string.party_subject, mPartyData.subject));
		mTotalPrice.setText("总计：" + mPartyData.price + " 元");

		// pwd here and mPartyPwd are both the party_pwd view, so the text it ends with is the
		// passcode set below, replacing the one set from partyPwdString above.
		final TextView onwer = (TextView) findViewById(R.id.party_onwer), pwd = (TextView) findViewById(R.id.party_pwd);
		onwer.setText(getString(R.string.party_onwer, mPartyData.originator));
		pwd.setText(getString(R.string.party_pwd, mPartyData.passcode));

		mPartyPwd.setText(getString(R.string.party_pwd, mPartyData.passcode));
		final TextView pwdText = (TextView) findViewById(R.id.party_result_pwd);
		pwdText.setText(getString(R.string.party_pwd, mPartyData.passcode));

		refreshNeedText();
	}

	/**
	 * Splits the price into coins taken from the balance and a remainder to pay elsewhere: with a
	 * price of 50 and a balance of 30 it shows 30 and 20; with a balance of 80 it shows 50 and 0,
	 * because the negative difference is clamped to zero.
	 */
	private void refreshNeedText() {
		if (mUserBalance >= mPartyData.price) {
			mPayCoinsValue.setText(new StringBuilder().append(mPartyData.price)
					.append("夺宝币").toString());
		} else {
			mPayCoinsValue.setText(new StringBuilder().append(mUserBalance)
					.append("夺宝币").toString());
		}

		int otherValue = mPartyData.price - mUserBalance;
		if (otherValue < 0) {
			otherValue = 0;
		}
		mOtherPayCoinsValue.setText(new StringBuilder().append(otherValue)
				.append("夺宝币").toString());
	}

	private void initViews() {
		// pay_ali_pay is the default choice until onQueryPayChannel or a radio check changes it.
		mPayType = R.id.pay_ali_pay;
		mSuccessView = findViewById(R.id.pay_succ_layout);
		mFailedView = findViewById(R.id.pay_failed_layout);
		mPayResultView = findViewById(R.id.pay_result_stub);
		mProductName = (TextView) findViewById(R.id.product_title);
		mJoinPersionCount = (TextView) findViewById(R.id.party_count);
		mPartyPwd = (TextView) findViewById(R.id.party_pwd);
		mSubject = (TextView) findViewById(R.id.party_subject);
		mProductImg = (ImageView) findViewById(R.id.buy_product_img);
		mPaySubmit = findViewById(R.id.buy_submit);
		findViewById(R.id.buy_result_rebuy).setOnClickListener(this);
		// Giving the result panels a listener makes them clickable, so taps on them are consumed
		// instead of reaching the form beneath the overlay.
		mSuccessView.setOnClickListener(new EmptyClick());
		mFailedView.setOnClickListener(new EmptyClick());
		mPaySubmit.setOnClickListener(this);
		mTotalPrice = (TextView) findViewById(R.id.party_total_price);
		mBalanceText = (TextView) findViewById(R.id.pay_yuer);
		mPayCoinsValue = (TextView) findViewById(R.id.pay_coins);
		mOtherPayCoinsValue = (TextView) findViewById(R.id.other_pay_value);
		mPayTypeGroup = (RadioGroup) findViewById(R.id.pay_radio_group);
		mPayTypeGroup.setOnCheckedChangeListener(this);
		mNeedPayTotal = (TextView) findViewById(R.id.buy_total);
		findViewById(R.id.view_order).setOnClickListener(this);
		findViewById(R.id.review_party).setOnClickListener(this);
		findViewById(R.id.hi_friends).setOnClickListener(this);
		findViewById(R.id.send_friends).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUserApi.stop();
		// the receiver is never registered when the activity finishes early
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	private class EmptyClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}

	@Override
	protected void onPayCompleteResult(int type, int ret, PayResultData data) {
		displayPayResult(ret, type, data);
	}

	@Override
	protected void onQueryPayChannel(PayChannel channel) {
		// Keys are radio-button ids, present only for channels the server returned;
		// displayPayChannel reads a missing key as hidden.
		SparseBooleanArray ids = new SparseBooleanArray();
		if (channel.wxpay != null) {
			ids.put(R.id.pay_wx_pay, true);
		}
		if (channel.aibeipay != null) {
			ids.put(R.id.pay_aibei_pay, true);
		}
		if (channel.alipay != null) {
			ids.put(R.id.pay_ali_pay, true);
		}
		if (channel.web != null) {
			ids.put(R.id.pay_web_pay, true);
		}
		displayPayChannel(ids, channel);
	}

	private void displayPayChannel(SparseBooleanArray ids, PayChannel channel) {

		if (ids == null) {
			findViewById(R.id.pay_wx_pay).setVisibility(View.GONE);
			findViewById(R.id.pay_aibei_pay).setVisibility(View.GONE);
			findViewById(R.id.pay_ali_pay).setVisibility(View.GONE);
			findViewById(R.id.pay_web_pay).setVisibility(View.GONE);
		}
		final boolean isShowWx = ids.get(R.id.pay_wx_pay, false), isShowAiBei = ids
				.get(R.id.pay_aibei_pay, false), isShowAli = ids.get(
				R.id.pay_ali_pay, false), isShowWeb = ids.get(R.id.pay_web_pay,
				false);

		final int wxVisibility = isShowWx ? View.VISIBLE : View.GONE, aibeiVisibility = isShowAiBei ? View.VISIBLE
				: View.GONE, aliVisibility = isShowAli ? View.VISIBLE
				: View.GONE, webVisibility = isShowWeb ? View.VISIBLE
				: View.GONE;

		final RadioButton wxR = (RadioButton) findViewById(R.id.pay_wx_pay), aibeiR = (RadioButton) findViewById(R.id.pay_aibei_pay), aliR = (RadioButton) findViewById(R.id.pay_ali_pay), webR = (RadioButton) findViewById(R.id.pay_web_pay);

		wxR.setVisibility(wxVisibility);
		aibeiR.setVisibility(aibeiVisibility);
		aliR.setVisibility(aliVisibility);
		webR.setVisibility(webVisibility);

		// The checks run web, aibei, ali, wx in that order, and each visible one overwrites the
		// selection, so the last visible one wins: with ali and wx both offered, wx ends checked.
		// check() also fires onCheckedChanged with the same id. A server-supplied name replaces a
		// button label only when it is non-empty.
		if (isShowWeb) {
			mPayType = R.id.pay_web_pay;
			mPayTypeGroup.check(R.id.pay_web_pay);
			if (channel.web != null && !TextUtils.isEmpty(channel.web.name)) {
				webR.setText(channel.web.name);
			}
		}

		if (isShowAiBei) {
			mPayType = R.id.pay_aibei_pay;
			mPayTypeGroup.check(R.id.pay_aibei_pay);
			if (channel.aibeipay != null
					&& !TextUtils.isEmpty(channel.aibeipay.name)) {
				aibeiR.setText(channel.aibeipay.name);
			}
		}

		if (isShowAli) {
			mPayType = R.id.pay_ali_pay;
			mPayTypeGroup.check(R.id.pay_ali_pay);
			if (channel.alipay != null
					&& !TextUtils.isEmpty(channel.alipay.name)) {
				aliR.setText(channel.alipay.name);
			}
		}

		if (isShowWx) {
			mPayType = R.id.pay_wx_pay;
			mPayTypeGroup.check(R.id.pay_wx_pay);
			if (channel.wxpay != null
					&& !TextUtils.isEmpty(channel.wxpay.name)) {
				wxR.setText(channel.wxpay.name);
			}
		}
	}

	// register SharedReceiver
	private SharedReceiver mReceiver;

	/**
	 * Registered dynamically, so it only hears this action while the activity exists, between
	 * onCreate and onDestroy.
	 */
	private void initSharedReceiver() {
		mReceiver = new SharedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralnevio.richread.ACTION_SHARED");
		registerReceiver(mReceiver, filter);
	}

	private class SharedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			if (b != null) {
				// getInt returns 0 when "code" is absent, so a bundle without it counts as
				// success; any non-zero code shows the failure toast.
				int code = b.getInt("code");
				if (code == 0) {
					Toast.makeText(getApplicationContext(), "分享成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "分享失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private View mPayResultView;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean isPaySuccess;

	private void gotoPartyDetail() {
		final Intent intent = new Intent(PartyPay.this, PartyDetailActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, an existing PartyDetailActivity in the task comes forward
		// and gets the intent through onNewIntent, and the activities above it, this one included,
		// are finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("id", mPartyData.id);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v == mPaySubmit) {
			prepareSubmit();
		} else if (v.getId() == R.id.buy_result_rebuy) {
			// Hiding the overlay returns the user to the form, where another channel can be chosen
			// and submitted again.
			mPayResultView.setVisibility(View.GONE);
		} else if (v.getId() == R.id.review_party) {
			finish();
		} else if (v.getId() == R.id.send_friends) {
			Toast.makeText(PartyPay.this, "暗号已复制，请单独发给你的好友", Toast.LENGTH_LONG)
					.show();

			final ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Copies the "pwd" extra, not the product passcode, together with the originator.
			cm.setText("发起人： " + mPartyData.originator + "  " + "密码："
					+ partyPwdString);
		} else if (v.getId() == R.id.hi_friends) {
			mSharedDialog.show();
		}
	}

	private void prepareSubmit() {
		final UserData user = Preferences.getUserInfo();
		if (user == null) {
			Toast.makeText(this, "您还未登录", Toast.LENGTH_SHORT).show();
		} else {
			// A price of zero or less does nothing. An equal balance counts as enough, so a price
			// of 50 with 50 coins goes through partyPay4Coins, with the id passed as a string.
			if (mPartyData.price > 0) {
				if (mUserBalance >= mPartyData.price) {
					partyPay4Coins(new StringBuilder().append(mPartyData.id)
							.toString());
				} else {
					doSubmit();
				}
			}
		}
	}

	private void doSubmit() {
		// mPayType holds a radio id; any other value, including the -1 that RadioGroup reports
		// when cleared, falls to the toast asking for a channel.
		switch (mPayType) {
		case R.id.pay_wx_pay:
			payFromWX(mPartyData.id, mPartyData.id, mPartyData.price,
					mUserBalance, 0);
			break;
		case R.id.pay_ali_pay:
			payFromAli(mPartyData.name, mPartyData.id, mPartyData.id,
					mPartyData.price, mUserBalance, 0);
			break;

		case R.id.pay_aibei_pay:
			// Only this channel needs the user id; prepareSubmit has already checked that a user
			// is stored.
			final UserData user = Preferences.getUserInfo();
			payFromAibei(mPartyData.id, mPartyData.id, mPartyData.price,
					mUserBalance, 0, user.userid);
			break;
		case R.id.pay_web_pay:
			payFromWeb(mPartyData.id, mPartyData.id, mPartyData.price,
					mUserBalance, 0);
			break;
		default:
			Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	private RadioGroup mPayTypeGroup;
	private int mPayType;
	private TextView mNeedPayTotal;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		mPayType = checkedId;
	}

	/**
	 * result picks the panel: -3 and -1 show the failure panel with choose_pay, -2 shows it with
	 * wx_cancel, 0 shows a success panel without sharing, and 1 shows a confirmed success with
	 * sharing. Any other value only makes the overlay container visible.
	 */
	private void displayPayResult(int result, int type, PayResultData data) {
		mPayResultView.setVisibility(View.VISIBLE);
		final View tellFriendsLayout = findViewById(R.id.tell_friends_layout), successButtonLayout = findViewById(R.id.pay_succ_button_layout), viewOrder = findViewById(R.id.view_order);
		final TextView failedSummary = (TextView) findViewById(R.id.pay_result_failed_summary), successTitle = (TextView) findViewById(R.id.pay_title), successSummary = (TextView) findViewById(R.id.pay_result_succ_summary);
		switch (result) {
		case -3:
		case -1:
			mFailedView.setVisibility(View.VISIBLE);
			mSuccessView.setVisibility(View.GONE);
			failedSummary.setText(R.string.choose_pay);
			break;
		case -2:
			mFailedView.setVisibility(View.VISIBLE);
			mSuccessView.setVisibility(View.GONE);
			failedSummary.setText(R.string.wx_cancel);
			break;
		case 0:
			RLog.d("set result ok...");
			Intent ri = new Intent();
			ri.putExtra("id", mPartyData.id);
			// Both success codes set RESULT_OK, so the caller receives the party id under "id".
			setResult(Activity.RESULT_OK, ri);
			tellFriendsLayout.setVisibility(View.GONE);
			// PAY_TYPE_WEB and PAY_TYPE_WX get pay_progress_title instead of pay_succ.
			if (type == PAY_TYPE_WEB || type == PAY_TYPE_WX) {
				successTitle.setText(R.string.pay_progress_title);
			} else {
				successTitle.setText(R.string.pay_succ);
			}
			tellFriendsLayout.setVisibility(View.GONE);
			successSummary.setText(R.string.pay_succ_result);
			mSuccessView.setVisibility(View.VISIBLE);
			mFailedView.setVisibility(View.GONE);
			successButtonLayout.setVisibility(View.GONE);
			viewOrder.setVisibility(View.VISIBLE);
			break;
		case 1:
			Intent intent = new Intent();
			RLog.d("set result ok...");
			intent.putExtra("id", mPartyData.id);
			setResult(Activity.RESULT_OK, intent);
			// data and its partyResultData must be non-null here. The share block is optional, and
			// when present its icon is copied into shareThumbnail before the dialog receives it.
			if (data.partyResultData.share != null) {
				data.partyResultData.share.shareThumbnail = data.partyResultData.share.shareIcon;
				data.partyResultData.share.shareDescriptionTimeline = data.partyResultData.share.shareDescriptionTimeline;
			}
			isPaySuccess = true;
			// The dialog opened by hi_friends shares using this info.
			mSharedDialog.setShareInfo(data.partyResultData.share);
			tellFriendsLayout.setVisibility(View.VISIBLE);
			successTitle.setText(R.string.pay_succ);
			successSummary.setText(R.string.party_pay_success_summary);
			mSuccessView.setVisibility(View.VISIBLE);
			mFailedView.setVisibility(View.GONE);
			successButtonLayout.setVisibility(View.VISIBLE);
			viewOrder.setVisibility(View.GONE);
			tellFriendsLayout.setVisibility(View.VISIBLE);
			break;
		}
	}
}
