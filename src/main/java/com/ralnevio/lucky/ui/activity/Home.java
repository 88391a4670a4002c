/*
 * Hosts the app's main screen: a bottom RadioGroup picks one of five tab pages, and each page is a
 * fragment kept alive in a single container and shown or hidden rather than replaced. On create,
 * and again on a refresh-mode new intent, it logs in with stored credentials or anonymously. The
 * login response drives the follow-up work: storing the cookie, registering push, the promotion
 * check, the win check and the task check. The selected tab index is saved in onPause and restored
 * in onCreate. Back presses go first to the web tab, then through a two-second press-again-to-exit
 * window.
 */
package com.ralnevio.lucky.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.teltanor.android.stats.TeltaNor;
import com.android.volley.VolleyError;
import com.ralnevio.ad.ChanceInit;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.SettingApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.BingoData;
import com.ralnevio.lucky.api.data.CalculateData;
import com.ralnevio.lucky.api.data.CheckResultData;
import com.ralnevio.lucky.api.data.PromotionData;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.TaskData;
import com.ralnevio.lucky.api.data.UpgradeResult;
import com.ralnevio.lucky.api.data.UpgreadeData;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.ui.fragment.DisplayWebFragment;
import com.ralnevio.lucky.ui.fragment.LatestFragment;
import com.ralnevio.lucky.ui.fragment.LuckFragment;
import com.ralnevio.lucky.ui.fragment.ShareDisplayFragment;
import com.ralnevio.lucky.ui.weight.BingoDialog;
import com.ralnevio.lucky.ui.weight.GiftDialog;
import com.ralnevio.lucky.ui.weight.IntegralDialog;
import com.ralnevio.lucky.utils.RLog;
import com.ralnevio.lucky.utils.Utils;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class Home extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Page indices 0 to 4 accepted by selectPage and getCheckId and persisted through
	 * Preferences.saveCheckedIndex; both switches must be kept in step with these values.
	 */
	public static final int SELECT_LEAST = 0;
	public static final int SELECT_PROGRESS = 1;
	public static final int SELECT_SHARED = 2;
	public static final int SELECT_TAKE_MONEY = 3;
	public static final int SELECT_ME = 4;
	/**
	 * Values of the DISPLAY_MODE extra read in onNewIntent; a missing extra counts as
	 * DISPLAY_MODE_REFRESH.
	 */
	public static final int DISPLAY_MODE_REFRESH = 0;
	public static final int DISPLAY_MODE_SELECT = 1;
	/* 显示模式key */
	public static final String DISPLAY_MODE = "display_mode";
	/* 选择页面id key */
	public static final String SELECT_PAGE = "select_page";
	/**
	 * Milliseconds during which a second back press exits; when it elapses, ExitTask clears
	 * mExitAppTimer.
	 */
	private static final int EXIT_APP_TIME = 2000;
	public static final String SHOW_TIPS = "show_tips";
	public static final String SHOW_BIND_DIALOG = "show_bind_dialog";
	/**
	 * Login, task, win and promotion requests go through this object, while settings, upgrade and
	 * config requests go through api below; onDestroy stops both.
	 */
	private UserApi mApi = new UserApi();
	private RadioGroup mRadioGroup;
	private View titleLogo;
	private View titleReg;
	private View titleRule;
	/**
	 * Fragment last passed to showFragment; the next switch hides it, so at most one tab fragment
	 * is visible.
	 */
	private Fragment mCurrentFragment;
	/**
	 * Each tab fragment is created on the first visit to its tab and then reused, so its state
	 * survives tab switches.
	 */
	private LatestFragment mLatestFragment;
	private LuckFragment mLuckFragment;
	private ShareDisplayFragment displayShareFragment;
	private AccountCenterFragment mAccountCenterFragment;
	private DisplayWebFragment mDisplayWebFragment;
	private IntegralDialog mIntegralDialog;
	/**
	 * Non-null only during the exit window that a first back press opened; onQuit treats null as a
	 * first press.
	 */
	private Timer mExitAppTimer;
	/**
	 * Set by each enter method rather than by the radio listener, so it reflects the fragment
	 * actually shown; saved in onPause.
	 */
	private int mCurrentPageId;
	/**
	 * Snapshot of the stored user. It is reread in onCreate, autoLogin and onNewIntent, and
	 * LoginResult falls back to it when the login is not accepted.
	 */
	private UserData mUser;
	private Toolbar bar;
	private SettingApi api = new SettingApi();
	/**
	 * True while the last task check reported pending tasks; refresh-mode intents reset it, and
	 * isNeedShowNotify exposes it.
	 */
	private boolean needShowNotify;
	private View notifyLabel;

	@Override protected void onDestroy() {
		super.onDestroy();
		mApi.stop();
		api.stop();
	}

	@Override protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		TCAgent.onPageStart(this, getClass().getSimpleName());
	}

	/**
	 * 进入最新
	 */
	private void enterLatestFragment() {
		// add is true only when the fragment is created here, which tells showFragment to add it
		// to the container instead of merely showing it; the same pattern repeats in the other
		// enter methods.
		boolean add = false;
		if (mLatestFragment == null) {
			mLatestFragment = new LatestFragment();
			add = true;
		}
		mCurrentPageId = SELECT_LEAST;
		showFragment(mLatestFragment, add);
	}

	private void enterProgressFragment() {
		boolean add = false;
		if (mLuckFragment == null) {
			mLuckFragment = new LuckFragment();
			add = true;
		}
		mCurrentPageId = SELECT_PROGRESS;
		showFragment(mLuckFragment, add);
	}

	/* 晒单分享Fragment */
	private void enterShowOrderFragment() {
		boolean add = false;
		if (displayShareFragment == null) {
			displayShareFragment = new ShareDisplayFragment();
			add = true;
		}
		mCurrentPageId = SELECT_SHARED;
		showFragment(displayShareFragment, add);
	}

	/**
	 * 赚夺宝币
	 */
	private void enterWebFragment() {
		// The URL is rebuilt on every visit from device identifiers and the app version. An
		// existing fragment is reloaded with it instead of keeping the URL from its original
		// arguments.
		String url = "http://0.lucky-app.example/makeMoney/read-makeMoney.html?imei=" + Utils.getIMEI() + "&androidid="
				+ Utils.getAndroidId() + "&ver=" + Utils.getVersion() + "&nav=1";
		boolean add = false;
		if (mDisplayWebFragment == null) {
			Bundle args = new Bundle();
			args.putString("url", url);
			args.putBoolean("enableJump", false);
			mDisplayWebFragment = new DisplayWebFragment();
			mDisplayWebFragment.setArguments(args);
			add = true;
		} else {
			mDisplayWebFragment.reLoad(url);
		}
		mCurrentPageId = SELECT_TAKE_MONEY;
		showFragment(mDisplayWebFragment, add);
	}

	/**
	 * 进入用户中心
	 */
	private void enterAccountFragment() {
		boolean add = false;
		if (mAccountCenterFragment == null) {
			mAccountCenterFragment = new AccountCenterFragment();
			add = true;
		}
		mCurrentPageId = SELECT_ME;
		// Opening the account tab hides the task badge, but needShowNotify keeps its value until
		// the next task check.
		notifyLabel.setVisibility(View.GONE);
		showFragment(mAccountCenterFragment, add);
	}

	@Override protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Restored in the next onCreate through getCheckId, so the app reopens on the last tab.
		Preferences.saveCheckedIndex(mCurrentPageId);
		TCAgent.onPageEnd(this, getClass().getSimpleName());
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.menu_rule) {
			Intent i = new Intent(this, DisplayWebActivity.class);
			i.putExtra("title", "开奖规则");
			i.putExtra("url", "http://0.lucky-app.example/makeMoney/LotteryRules.html");
			startActivity(i);
			handled = true;
		} else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		bar = (Toolbar) findViewById(R.id.toolbar);
		bar.setTitle("");
		setSupportActionBar(bar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		titleLogo = this.findViewById(R.id.home_title_logo);
		mUser = Preferences.getUserInfo();
		// autoLogin only starts the request, and its result arrives later in LoginResult; initView
		// must run before any tab is entered because enterAccountFragment uses notifyLabel.
		autoLogin();
		initView();
		// The latest fragment is shown directly because RadioGroup.check does nothing when the id
		// is already checked. Checking the saved tab then switches pages through onCheckedChanged
		// when it differs.
		enterLatestFragment();
		mRadioGroup.check(getCheckId(Preferences.getCheckIndex()));
		api.checkUpgreade(new OnCheckeResult());
		api.getCalculateConfig(new
				GetCalculateConfigResult());
		// The extra defaults to true, so the bind-phone prompt appears for a signed-in,
		// non-anonymous user with an empty phone unless the caller passes false.
		boolean isShowDialog = this.getIntent().getBooleanExtra(Home.SHOW_BIND_DIALOG, true);
		if (isShowDialog) {
			if (mUser != null && TextUtils.isEmpty(mUser.phone) && !mUser.isAnonymous) {
				showBingPhoneDialog();
			}
		}
		ChanceInit.init(this, "YOUR_CHANCE_APP_ID", "yingyongbao");
		TeltaNor.onEvent(this, "HomePage");
		boolean showTips = this.getIntent().getBooleanExtra(SHOW_TIPS, false);
		// The account-switch toast in onCreate depends only on the SHOW_TIPS extra; checkBond asks
		// the server first on later intents.
		if (showTips && mUser != null) {
			Toast.makeText(this, "即将切换到" + mUser.username + "账号，如果想继续使用匿名账号，可以退出登录的账号", Toast.LENGTH_LONG).show();
		}
		TCAgent.init(this);
		TCAgent.setReportUncaughtExceptions(true);
	}

	private void checkTask() {
		mApi.checkTask(new CheckTaskResult());
	}

	private void initPush(String userName) {
		// A blank user name registers the device without an account; otherwise the user id is
		// bound as the account.
		XGPushConfig.enableDebug(this, true);
		XGIOperateCallback callback = new XGIOperateCallback() {
			@Override public void onSuccess(Object data, int flag) {
				RLog.d("############### register push success device token  " + data + " ############### ");
			}

			@Override public void onFail(Object data, int errCode, String msg) {
				RLog.d(" ############### register push failed error code " + errCode + " msg " + msg + " token "
						+ data + " ############### ");
			}
		};
		if (TextUtils.isEmpty(userName)) {
			XGPushManager.registerPush(getApplicationContext(), callback);
		} else {
			XGPushManager.registerPush(getApplicationContext(), userName, callback);
		}
	}

	/* 自动登录 */
	private void autoLogin() {
		// Missing or anonymous users log in with empty name and password, and both branches report
		// to LoginResult.
		mUser = Preferences.getUserInfo();
		if (mUser != null && !mUser.isAnonymous) {
			/* 非匿名登录就自动登录 */
			mApi.login(mUser.username, mUser.password, new LoginResult());
		} else {
			/* 匿名用户 */
			mApi.login("", "", new LoginResult());
		}
	}

	private void checkBond(Intent i) {
		// The bond check runs only when the intent carries SHOW_TIPS and a user is stored;
		// BondResult then shows the switch toast if the server sets showTips.
		boolean showTips = i.getBooleanExtra(SHOW_TIPS, false);
		UserData user = Preferences.getUserInfo();
		if (showTips && user != null) {
			mApi.checkBond(user.username, new BondResult());
		}
	}

	private class BondResult implements BaseApi.ResponseListener<CheckResultData> {
		@Override public void onResponse(Result<CheckResultData> resp) {
			if (resp != null && resp.data != null) {
				CheckResultData data = resp.data;
				if (data.showTips) {
					UserData user = Preferences.getUserInfo();
					if (user != null) {
						Toast.makeText(Home.this, "即将切换到" + user.username + "账号，如果想继续使用匿名账号，可以退出登录的账号", Toast.LENGTH_LONG).show();
					}
				}
			}
		}

		@Override public void onErrorResponse(VolleyError error) {

		}
	}

	private void initView() {
		Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(bar);
		bar.setNavigationIcon(null);
		titleReg = findViewById(R.id.action_bar_register);
		titleRule = findViewById(R.id.action_bar_rule);
		notifyLabel = findViewById(R.id.home_notifiy_label);
		titleRule.setOnClickListener(this);
		titleReg.setOnClickListener(this);
		mRadioGroup = (RadioGroup) findViewById(R.id.home_page_radio_group);
		mRadioGroup.setOnCheckedChangeListener(this);
		// Captured now, before any login response can save a user, so the gift dialog targets
		// sessions that started with no stored user.
		final boolean noLogin = Preferences.getUserInfo() == null;
		mRadioGroup.postDelayed(new Runnable() {
			@Override public void run() {
				// Runs 1500 ms after initView and shows the gift dialog at most once, because
				// markGiftDialog makes later checks fail.
				if (!Preferences.isDisplayGiftDialog() && noLogin) {
					Preferences.markGiftDialog();
					GiftDialog dialog = new GiftDialog(Home.this);
					dialog.show();
				}
			}
		}, 1500);
	}

	private class GetPromotionResult implements BaseApi.ResponseListener<PromotionData> {
		@Override public void onResponse(Result<PromotionData> resp) {
			if (resp != null && resp.data != null) {
				PromotionData data = resp.data;
				// Marking the promotion stops LoginResult from asking again on later logins; the
				// user is then sent to the record screen.
				if (data.isJoined) {
					/* 标记已经参加活动 */
					Preferences.markPromotion();
					startActivity(new Intent(Home.this, TreasureRecordActivity.class));
				}
			}
		}

		@Override public void onErrorResponse(VolleyError error) {

		}
	}

	private class LoginResult implements BaseApi.ResponseListener<UserData> {
		@Override public void onResponse(Result<UserData> resp) {
			if (resp != null && resp.header != null) {
				// Only the part before the first semicolon is kept, so "sid=abc; Path=/" is stored
				// as "sid=abc", without the cookie attributes.
				String cookie = resp.header.get("set-cookie");
				if (!TextUtils.isEmpty(cookie)) {
					Preferences.setCookie(cookie.split(";")[0]);
				}
			}
			// Status 1 is treated as success. On success, push is bound to the returned user id,
			// and only anonymous results are saved to Preferences here. The promotion query, win
			// check and task check then follow.
			if (resp != null && resp.data != null && resp.data.status == 1) {
				UserData user = resp.data;
				initPush(user.userid);
				if (user.isAnonymous) {
					Preferences.saveUserInfo(user);
				}
				if (!user.isAnonymous) {
					TextUtils.isEmpty(user.phone);
				}
				if (user.isAnonymous && !Preferences.isPromotion()) {
					mApi.isJoinedPromotion(new GetPromotionResult());
				}
				checkBingo();
				/* 检查任务派送数 */
				checkTask();
			} else {
				// When the login is not accepted, the cached mUser decides the push account and
				// whether to ask about the promotion.
				if (mUser != null) {
					initPush(mUser.userid);
				} else {
					initPush("");
				}
				if (mUser != null) {
					if (mUser.isAnonymous && !Preferences.isPromotion()) {
						mApi.isJoinedPromotion(new GetPromotionResult());
					}
				}
			}
		}

		@Override public void onErrorResponse(VolleyError error) {
			// On a network error, push registers without an account, and no promotion, win or task
			// check runs.
			initPush("");
		}
	}

	private void checkBingo() {
		mApi.checkBingo(new OnCheckBingoResult());
	}

	private class OnCheckBingoResult implements BaseApi.ResponseListener<BingoData> {
		@Override public void onResponse(Result<BingoData> resp) {
			if (resp != null && resp.data != null) {
				BingoData bingo = resp.data;
				// A win dialog is shown only when the server data says isLucky; errors are
				// ignored.
				if (bingo.isLucky()) {
					BingoDialog dialog = new BingoDialog(Home.this);
					dialog.show();
				}
			}
		}

		@Override public void onErrorResponse(VolleyError error) {

		}
	}

	private class OnIntegralDialogClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			// selectPage checks the take-money radio, and the radio listener then performs the
			// actual page switch.
			mIntegralDialog.dismiss();
			selectPage(SELECT_TAKE_MONEY);
		}
	}

	@Override public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Every tab click routes through here. Each case sets the toolbar title and header views
		// and then enters its fragment, and existing share and account fragments are refreshed
		// before they are shown.
		if (checkedId == R.id.radio_home_me) {
			if (mAccountCenterFragment != null) {
				mAccountCenterFragment.refreshBalance();
			}
		}
		// Page timing for the take-money tab starts when it is checked, and every other selection
		// calls onPageEnd for it.
		if (checkedId == R.id.radio_take_money) {
			TCAgent.onPageStart(this, "faxian");
		} else {
			TCAgent.onPageEnd(this, "faxian");
		}
		switch (checkedId) {
			case R.id.radio_home:
				bar.setTitle("");
				titleReg.setVisibility(View.GONE);
				titleRule.setVisibility(View.VISIBLE);
				titleLogo.setVisibility(View.VISIBLE);
				enterLatestFragment();
				TCAgent.onEvent(this, "tab_1");
				break;
			case R.id.radio_take_money:
				titleReg.setVisibility(View.GONE);
				titleRule.setVisibility(View.VISIBLE);
				bar.setTitle("赚夺宝币");
				titleLogo.setVisibility(View.GONE);
				enterWebFragment();
				TCAgent.onEvent(this, "tab_4");
				break;
			case R.id.radio_latest:
				titleReg.setVisibility(View.GONE);
				titleRule.setVisibility(View.VISIBLE);
				bar.setTitle("最新揭晓");
				titleLogo.setVisibility(View.GONE);
				enterProgressFragment();
				TCAgent.onEvent(this, "tab_2");
				break;
			case R.id.radio_share:
				titleReg.setVisibility(View.GONE);
				titleRule.setVisibility(View.VISIBLE);
				bar.setTitle("晒单");
				titleLogo.setVisibility(View.GONE);
				if (displayShareFragment != null) {
					displayShareFragment.refresh();
				}
				enterShowOrderFragment();
				TCAgent.onEvent(this, "tab_3");
				break;
			case R.id.radio_home_me:
				UserData user = Preferences.getUserInfo();
				titleRule.setVisibility(View.GONE);
				// The register button appears only for a missing or anonymous user; the rule
				// button is hidden in both branches.
				if (user == null || user.isAnonymous) {
					titleReg.setVisibility(View.VISIBLE);
					titleRule.setVisibility(View.GONE);
				} else {
					titleReg.setVisibility(View.GONE);
					titleRule.setVisibility(View.GONE);
				}
				bar.setTitle("个人中心");
				titleLogo.setVisibility(View.GONE);
				if (mAccountCenterFragment != null) {
					mAccountCenterFragment.refresh();
				}
				enterAccountFragment();
				TCAgent.onEvent(this, "tab_5");
				break;
		}
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent, which the bind-dialog check
		// below relies on.
		setIntent(intent);
		mUser = Preferences.getUserInfo();
		boolean isShowDialog = this.getIntent().getBooleanExtra(SHOW_BIND_DIALOG, true);
		if (isShowDialog) {
			if (mUser != null && TextUtils.isEmpty(mUser.phone) && !mUser.isAnonymous) {
				showBingPhoneDialog();
			}
		}
		int mode = intent.getIntExtra(DISPLAY_MODE, DISPLAY_MODE_REFRESH);
		switch (mode) {
			case DISPLAY_MODE_REFRESH:
				/* 刷新模式 */
				enterLatestFragment();
				mLatestFragment.refreshManual();
				selectPage(SELECT_LEAST);
				checkBond(intent);
				needShowNotify = false;
				// Refresh mode logs in again with whatever user Preferences now holds and clears
				// the badge flag until the new task check answers.
				autoLogin();
				break;
			case DISPLAY_MODE_SELECT:
				// A missing page extra selects the home tab (index 0).
				int page = intent.getIntExtra(SELECT_PAGE, SELECT_LEAST);
				selectPage(page);
				break;
		}
	}

	/* 选择相应的Page */
	public void selectPage(int page) {
		// An unknown page falls back to the latest-results radio, whereas getCheckId returns 0 in
		// that case; SELECT_PROGRESS also maps to radio_latest.
		int checkId = R.id.radio_latest;
		switch (page) {
			case SELECT_LEAST:
				checkId = R.id.radio_home;
				break;
			case SELECT_PROGRESS:
				checkId = R.id.radio_latest;
				break;
			case SELECT_SHARED:
				checkId = R.id.radio_share;
				break;
			case SELECT_TAKE_MONEY:
				checkId = R.id.radio_take_money;
				break;
			case SELECT_ME:
				checkId = R.id.radio_home_me;
				break;
		}
		mRadioGroup.check(checkId);
	}

	private void showFragment(Fragment f, boolean add) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// When f is already current, it is hidden and shown in the same transaction, so it stays
		// visible.
		if (mCurrentFragment != null) {
			ft.hide(mCurrentFragment);
		}
		if (add) {
			// The simple class name serves as the fragment tag.
			ft.add(R.id.home_content, f, f.getClass().getSimpleName());
		} else {
			ft.show(f);
		}
		// commitAllowingStateLoss avoids an exception when this runs after state is saved, for
		// example from a network callback, at the cost of possibly losing this change on restore.
		ft.commitAllowingStateLoss();
		mCurrentFragment = f;
	}

	private int getCheckId(int index) {
		// An index outside 0 to 4 returns 0, which matches none of the cases in onCheckedChanged.
		int id = 0;
		switch (index) {
			case SELECT_LEAST:
				id = R.id.radio_home;
				break;
			case SELECT_PROGRESS:
				id = R.id.radio_latest;
				break;
			case SELECT_SHARED:
				id = R.id.radio_share;
				break;
			case SELECT_TAKE_MONEY:
				id = R.id.radio_take_money;
				break;
			case SELECT_ME:
				id = R.id.radio_home_me;
				break;
		}
		return id;
	}

	private class OnCheckeResult implements BaseApi.ResponseListener<UpgradeResult> {
		@Override public void onResponse(Result<UpgradeResult> resp) {
			if (resp != null && resp.data != null) {
				UpgradeResult result = resp.data;
				// Only the first entry of the upgrade list is offered, and an empty or null list
				// shows nothing.
				if (result.list != null && result.list.size() > 0) {
					UpgreadeData data = result.list.get(0);
					showUpgreadeDialog(data);
				}
			}
		}

		@Override public void onErrorResponse(VolleyError error) {

		}
	}

	private void showUpgreadeDialog(UpgreadeData data) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style
				.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
		builder.setTitle("升级检查");
		builder.setMessage(data.desc);
		builder.setPositiveButton("确定", new UpgradeClickListener(data.url));
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	private void showBingPhoneDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style
				.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
		builder.setTitle("绑定手机");
		builder.setMessage("为了保证您的账户安全，及更好的的体验我们的服务,建议您绑定手机号");
		builder.setPositiveButton("确定", new BindListener());
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	private class BindListener implements DialogInterface.OnClickListener {
		@Override public void onClick(DialogInterface dialog, int which) {
			startActivity(new Intent(Home.this, BindPhoneActivity.class));
		}
	}

	private class UpgradeClickListener implements DialogInterface.OnClickListener {
		String url;

		public UpgradeClickListener(String url) {
			this.url = url;
		}

		@Override public void onClick(DialogInterface dialog, int which) {
			// The URL from the upgrade data is opened with ACTION_VIEW, so a browser or another
			// matching app handles the download.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}
	}

	@Override public void onBackPressed() {
		// The web tab gets the first chance to consume Back; only when it returns false does the
		// exit logic run.
		if (mDisplayWebFragment != null && mCurrentFragment == mDisplayWebFragment) {
			if (!mDisplayWebFragment.onBackPressed()) {
				if (!onQuit()) {
					super.onBackPressed();
				}
			}
		} else {
			if (!onQuit()) {
				super.onBackPressed();
			}
		}
	}

	private boolean onQuit() {
		// The first press starts a 2000 ms timer, shows a toast and returns true to consume the
		// press. A second press within that window finds the timer set and returns false, so the
		// activity finishes.
		boolean quit = false;
		if (mExitAppTimer == null) {
			mExitAppTimer = new Timer();
			mExitAppTimer.schedule(new
					ExitTask(this), EXIT_APP_TIME);
			Toast.makeText(this, "再按一次退出" + this.getString(R.string.app_name), Toast.LENGTH_SHORT).show();
			quit = true;
		}
		return quit;
	}

	private static class ExitTask extends TimerTask {
		/**
		 * Holds the activity weakly so the pending timer does not keep a destroyed activity
		 * reachable.
		 */
		private final WeakReference<Home> ref;

		public ExitTask(Home home) {
			ref = new WeakReference<Home>(home);
		}

		@Override public void run() {
			Home home = ref.get();
			if (home != null) {
				// Runs on the Timer thread and clears the field, so the next back press starts a
				// new window.
				home.mExitAppTimer = null;
			}
		}
	}

	@Override public void onClick(View v) {
		// The rule button opens the same rules page as the menu_rule option item.
		if (v == titleReg) {
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
		} else if (v == titleRule) {
			Intent i = new Intent(this, DisplayWebActivity.class);
			i.putExtra("title", "开奖规则");
			i.putExtra("url", "http://0.lucky-app.example/makeMoney/LotteryRules.html");
			startActivity(i);
		}
	}

	/* 检查任务派送情况 */
	private class CheckTaskResult implements BaseApi.ResponseListener<TaskData> {
		/**
		 * Any positive taskNum shows the badge; null data, zero and errors hide it, and
		 * needShowNotify is kept in step each time.
		 */
		@Override public void onResponse(Result<TaskData> resp) {
			if (resp != null && resp.data != null && resp.data.taskNum > 0) {
				needShowNotify = true;
				notifyLabel.setVisibility(View.VISIBLE);
			} else {
				needShowNotify = false;
				notifyLabel.setVisibility(View.GONE);
			}
		}

		@Override public void onErrorResponse(VolleyError error) {
			needShowNotify = false;
			notifyLabel.setVisibility(View.GONE);
		}
	}

	private class GetCalculateConfigResult implements BaseApi.ResponseListener<CalculateData> {
		@Override public void onResponse(Result<CalculateData> resp) {
			if (resp != null && resp.data != null) {
				CalculateData data = resp.data;
				// The calculation config is persisted for other screens, and a failed request only
				// logs, leaving any earlier saved config in place.
				Preferences.saveCalculateData(data);
			}
		}

		@Override public void onErrorResponse(VolleyError error) {
			RLog.d("on get config error");
		}
	}

	/**
	 * Reflects the last task check, or false after a refresh-mode intent.
	 */
	public boolean isNeedShowNotify() {
		return needShowNotify;
	}
}
