/*
 * Hosts a DisplayWebFragment that shows the page at the intent's "url" extra, with an optional
 * toolbar title, an optional share menu backed by a SharedDialog, and page start and end reports
 * to TCAgent. onCreate reads the intent extras and closes the activity when "url" is empty.
 * onStart builds the fragment on the first start only, taking its arguments from a clicked push
 * message or else from the intent extras. onResume registers a receiver for share-result
 * broadcasts and onPause unregisters it, so the receiver is live only while the activity is in the
 * foreground. Back presses go to the fragment first.
 */
package com.ralnevio.lucky.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.BannerData;
import com.ralnevio.lucky.api.data.PushData;
import com.ralnevio.lucky.shared.SharedDialog;
import com.ralnevio.lucky.shared.SimpleSharedHelper;
import com.ralnevio.lucky.ui.fragment.DisplayWebFragment;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.tendcloud.tenddata.TCAgent;

/**
 * Displays a web page with {@link DisplayWebFragment}.
 */
public class DisplayWebActivity extends AppCompatActivity {

	/**
	 * Accepted values of the "type" extra; each one becomes the page name sent to TCAgent, and any
	 * other value records no page event.
	 */
	public static final String DISPLAY_TYPE_FOCUS = "focus";
	public static final String DISPLAY_TYPE_CHENGJIU = "chengjiu";
	public static final String DISPLAY_TYPE_JIFEN = "jifen";
	public static final String DISPLAY_TYPE_PRODUCT_DETAIL = "product_detail";

	/**
	 * Extra of intent to indicate whether display action bar.
	 */
	public static final String DISPLAY_ACTIONBAR = "display_action_bar";

	/**
	 * Created in onStart on the first start only; onBackPressed relies on it being set by then.
	 */
	private DisplayWebFragment mFragment;

	private String displayType;

	private boolean enableShare;

	private BannerData mData;
	private SharedDialog dialog;
	private SharedReceiver mReceiver;
	/**
	 * Keeps onStart from rebuilding the fragment every time the activity returns from the
	 * background.
	 */
	private boolean isInit;
	/**
	 * Time of the last share broadcast; SharedReceiver reads and writes it to drop repeated
	 * results.
	 */
	private long lastWxTime;

	/**
	 * Milliseconds that must pass between two share broadcasts for the later one to be handled.
	 */
	private static final int LIMIT_TIME = 1000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String url = getIntent().getStringExtra("url");
		if (TextUtils.isEmpty(url)) {
			finish();
		} else {
			setContentView(R.layout.fragment_container_actionbar);
			displayType = getIntent().getStringExtra("type");

			mReceiver = new SharedReceiver();
			dialog = new SharedDialog(DisplayWebActivity.this);
			Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
			// Defaults to true, so the toolbar is hidden only when the extra is explicitly false;
			// it is still installed as the support action bar below.
			boolean displayActionbar = getIntent().getBooleanExtra(DISPLAY_ACTIONBAR, true);
			if (!displayActionbar)
				bar.setVisibility(View.GONE);

			String title = getIntent().getStringExtra("title");
			if (TextUtils.isEmpty(title))
				setTitle("活动详情");
			else
				setTitle(title);

			setSupportActionBar(bar);
			getSupportActionBar().setDisplayShowHomeEnabled(true);

			// Share info is set only when a banner came with the intent, and share() opens the
			// dialog only in that case.
			mData = (BannerData) getIntent().getSerializableExtra("instance");

			if (mData != null)
				dialog.setShareInfo(SimpleSharedHelper.buildShareInfo(mData));
			// Only decides whether the share menu is inflated; the dialog needs "instance" as
			// well.
			enableShare = getIntent().getBooleanExtra("share", false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(!isInit){
			isInit = true;
			// 申请推送回调
			Bundle arg = null;
			// 从push消息过来的
			XGPushClickedResult result = XGPushManager.onActivityStarted(this);
			if (result != null) {
				String content = result.getCustomContent();
				// If the custom content does not parse to PushData, arg stays null and the
				// fragment gets no arguments.
				PushData data = PushData.toPushData(content);
				if (data != null) {
					arg = new Bundle();
					arg.putString("url", data.url);
				}
			} else {
				// Passes all launch extras through, so the fragment sees "url" and any other
				// extras the caller set.
				arg = getIntent().getExtras();
			}
			mFragment = new DisplayWebFragment();
			mFragment.setArguments(arg);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, mFragment);
			ft.commit();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated share menu visible; without sharing, the default menu
		// handling is used.
		if (enableShare) {
			getMenuInflater().inflate(R.menu.share, menu);
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();

		switch (i) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_share:
			share();
			break;
		default:
			break;
		}
		// Both handled items still fall through to the superclass.
		return super.onOptionsItemSelected(item);
	}

	private void share() {
		if (mData != null) {
			dialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null)
			this.unregisterReceiver(mReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		onPageEnd();
		// onResume registers a new receiver each time, so this one goes now.
		this.unregisterReceiver(mReceiver);
		mReceiver = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		initSharedReceiver();
		onPageStart();
	}

	private void initSharedReceiver() {
		
		// A new receiver on each resume; the throttle timestamp lives on the activity, so it
		// survives across receivers.
		mReceiver = new SharedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralnevio.richread.ACTION_SHARED");
		this.registerReceiver(mReceiver, filter);
	}
	
	private class SharedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			/*
			 * Ignore broadcasts that arrive within LIMIT_TIME of the previous one.
			 */
			long currentTime = System.currentTimeMillis();
			// A burst keeps being dropped until a full second passes: broadcasts at 0, 600 and
			// 1400 ms handle only the first, since each dropped one moves the timestamp (600 and
			// 800 are both under 1000).
			if(currentTime - lastWxTime < LIMIT_TIME){
				lastWxTime = currentTime;
				return;
			}
			
			lastWxTime = currentTime;
			
			Bundle b = intent.getExtras();
			if (b != null) {
				// getInt yields 0 when "code" is missing, so a bundle without it shows the success
				// toast; any non-zero code shows the failure toast.
				int code = b.getInt("code");
				if (0 == code) {
					Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// The activity's default back handling runs only when the fragment's onBackPressed returns
		// false.
		if (!mFragment.onBackPressed())
			super.onBackPressed();
	}

	/**
	 * Sends the page start to TCAgent under the display type's name; called from onResume and
	 * paired with onPageEnd from onPause.
	 */
	private void onPageStart() {
		if (DISPLAY_TYPE_FOCUS.equals(displayType))
			onPageStart(DISPLAY_TYPE_FOCUS);
		else if (DISPLAY_TYPE_CHENGJIU.equals(displayType))
			onPageStart(DISPLAY_TYPE_CHENGJIU);
		else if (DISPLAY_TYPE_JIFEN.equals(displayType))
			onPageStart(DISPLAY_TYPE_JIFEN);
		else if (DISPLAY_TYPE_PRODUCT_DETAIL.equals(displayType))
			onPageStart(DISPLAY_TYPE_PRODUCT_DETAIL);
	}

	private void onPageEnd() {
		if (DISPLAY_TYPE_FOCUS.equals(displayType))
			onPageEnd(DISPLAY_TYPE_FOCUS);
		else if (DISPLAY_TYPE_CHENGJIU.equals(displayType))
			onPageEnd(DISPLAY_TYPE_CHENGJIU);
		else if (DISPLAY_TYPE_JIFEN.equals(displayType))
			onPageEnd(DISPLAY_TYPE_JIFEN);
		else if (DISPLAY_TYPE_PRODUCT_DETAIL.equals(displayType))
			onPageEnd(DISPLAY_TYPE_PRODUCT_DETAIL);
	}

	private void onPageStart(String eventName) {
		TCAgent.onPageStart(this, eventName);
	}

	private void onPageEnd(String eventName) {
		TCAgent.onPageEnd(this, eventName);
	}
}
