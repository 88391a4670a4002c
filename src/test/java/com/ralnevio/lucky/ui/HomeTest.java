/*
 * Robolectric tests for the main screen's tabs and lists, its start-up dialogs, and
 * DisplayWebActivity's handling of pages and URL markers, all against the shared stub server.
 * Helpers sign users in through the API, buy out phases of the first listed product, start Home,
 * and reach each tab's XListView by fragment tag, unwrapping its header adapter. The costly winner
 * setup is cached in a static field: the first test that needs it buys out fifteen phases, and
 * later ones only sign in. Tests that make a phase wait for its draw rely on @After to put the
 * server's 5 s draw delay back.
 */
package com.ralnevio.lucky.ui;

import static com.ralnevio.lucky.Backend.call;
import static com.ralnevio.lucky.Backend.idle;
import static com.ralnevio.lucky.Backend.next;
import static com.ralnevio.lucky.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnevio.lucky.Backend;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.PayApi;
import com.ralnevio.lucky.api.ProductApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.OrderInfo;
import com.ralnevio.lucky.api.data.PayResultData;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.api.data.ProductResult;
import com.ralnevio.lucky.api.data.ShareItemData;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.shared.SharedDialog;
import com.ralnevio.lucky.ui.activity.DisplayWebActivity;
import com.ralnevio.lucky.ui.activity.GalleryActivity;
import com.ralnevio.lucky.ui.activity.Home;
import com.ralnevio.lucky.ui.activity.LoginActivity;
import com.ralnevio.lucky.ui.activity.LuckyDetailActivity;
import com.ralnevio.lucky.ui.activity.PayActivity;
import com.ralnevio.lucky.ui.activity.PayTopUpActivity;
import com.ralnevio.lucky.ui.activity.PrizeDeliveryActivity;
import com.ralnevio.lucky.ui.activity.UserParticipationRecordActivity;
import com.ralnevio.lucky.ui.fragment.LuckFragment;
import com.ralnevio.lucky.ui.view.CountDownView;
import com.ralnevio.lucky.ui.view.XListView;
import com.ralnevio.lucky.ui.weight.BingoDialog;
import com.ralnevio.lucky.ui.weight.GiftDialog;
import com.tencent.android.tpush.XGPushManager;

import org.junit.After;
import org.junit.Before;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.LuckyServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Stays null until signInAsWinner has finished every purchase and share. A failure part-way
     * leaves it null, so the next call runs the setup again.
     */
    private static String winner;

    /** Before Robolectric creates Lucky, whose statistics go out at start. */
    @BeforeClass
    public static void backend() throws Exception {
        Backend.fresh();
    }

    /** Robolectric moves its clock a frame (15 ms) on each vsync; a countdown ticking every 10 ms would then run out within one idle. */
    @Before
    public void shortFrames() {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // Switches the instrumentation into touch mode, so the views the tests click behave as
        // they would after a touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void drawSoon() throws Exception {
        // buyOutPending leaves a 60 s draw delay. Restoring 5 s after each test keeps that delay
        // from reaching later tests.
        Backend.server().setDrawDelayMillis(5000);
    }

    /** Logs in (registering first if need be) through the app's API and keeps the user as LoginActivity does. */
    static void signIn(String name) throws Exception {
        UserData user = call(l -> new UserApi().login(name, "pw123456", l));
        // Any status other than 1 counts as a failed login and leads to registering the name. A
        // name already taken by an earlier test simply logs in.
        if (user.status != 1) {
            user = call(l -> new UserApi().register(name, "pw123456", l));
        }
        // Before saving, the user is given the password just used and marked as not anonymous.
        user.password = "pw123456";
        user.isAnonymous = false;
        Preferences.saveUserInfo(user);
    }

    /** A signed-in user with coins who bought out fifteen phases of the 5-share card (so won them) and posted a share of each. */
    static void signInAsWinner() throws Exception {
        if (winner != null) {
            signIn(winner);
            return;
        }
        LuckyServer server = Backend.server();
        signIn("winner");
        // Prepares a 100-coin charge order. Marking it paid on the server credits the coins
        // without any payment screen.
        Backend.<OrderInfo>call(l -> new PayApi().queryPrepareAliOrder(100, 0, 0, "charge", 0, 0, l));
        server.markOrderPaid(server.lastOrderNo());
        // A zero draw delay draws each bought-out phase at once. Each buyOutCard call in the loop
        // then finds a fresh phase, which this user wins.
        server.setDrawDelayMillis(0);
        for (int i = 0; i < 15; i++) {
            int id = buyOutCard(), n = i;
            // Shares are posted with texts 中奖啦0 to 中奖啦14. The share tab lists the last one first.
            Backend.<ShareItemData>call(l -> new UserApi().postSharedOrder(id, "中奖啦" + n, "http://files.lucky.example/img/p_card.png", l));
        }
        server.setDrawDelayMillis(5000);
        winner = "winner";
    }

    /** Draws what is waiting, then buys out the card's open phase, which waits a minute for its draw (until the test ends). */
    static int buyOutPending() throws Exception {
        Backend.server().setDrawDelayMillis(0);
        Backend.server().setDrawDelayMillis(60000);
        return buyOutCard();
    }

    static int buyOutCard() throws Exception {
        // Takes the first product of page 1, with 12 per page, and buys its nowLeft shares, which
        // sells the open phase out. The returned id is that phase's id.
        ProductData card = Backend.<ProductResult>call(l -> new ProductApi().getProductList(1, 12, l)).rows.get(0);
        Backend.<PayResultData>call(l -> new PayApi().pay4Coins(card.id, card.nowLeft, 0, l));
        return card.id;
    }

    static Home startHome() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The latest tab having rows shows that Home's first load is done.
        Backend.waitFor(() -> rows(list(home, "LatestFragment")).getCount() > 0);
        return home;
    }

    static Fragment fragment(Home home, String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static XListView list(Home home, String tag) {
        return (XListView) fragment(home, tag).getView().findViewById(R.id.list);
    }

    static ListAdapter rows(XListView list) {
        ListAdapter a = list.getAdapter();
        // Returns an empty adapter while the list has none, so the waitFor lambdas read a count of
        // 0 instead of failing. Once set, the adapter is taken to be a HeaderViewListAdapter
        // wrapping the row adapter.
        return a == null ? new ArrayAdapter<Object>(list.getContext(), 0) : ((HeaderViewListAdapter) a).getWrappedAdapter();
    }

    static View row(XListView list, int i) {
        return rows(list).getView(i, null, list);
    }

    static void tapFooter(XListView list) {
        ListAdapter a = list.getAdapter();
        // The last position of the full adapter, headers and footer included, is the footer.
        a.getView(a.getCount() - 1, null, list).performClick();
    }

    @Test
    public void startLogsInAnonymouslyChecksForUpgradesAndOffersTheGift() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageInfo installed = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
        // An installed versionCode of 0 makes any version the server reports newer, so the upgrade
        // dialog appears.
        installed.versionCode = 0;
        Home home = startHome();
        Backend.waitFor(() -> Preferences.getUserInfo() != null && home.findViewById(R.id.home_notifiy_label).getVisibility() == View.VISIBLE);
        UserData user = Preferences.getUserInfo();
        assertTrue(user.isAnonymous);
        assertTrue(Preferences.getCookie().startsWith("sid="));
        // The push account saved in the xg_push preferences is the anonymous user's id.
        assertEquals(user.userid, ctx.getSharedPreferences("xg_push", Context.MODE_PRIVATE).getString("account", null));
        assertTrue(home.isNeedShowNotify());
        Backend.waitFor(() -> "重庆时时彩".equals(Preferences.getCalculateData().name));

        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("首个版本", ((TextView) upgrade.findViewById(android.R.id.message)).getText().toString());
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // Confirming the upgrade starts an intent whose data is the APK's URL.
        assertEquals("http://files.lucky.example/apk/lucky-1.0.apk", next(home).getDataString());

        // The gift dialog shows only after this further delay.
        idle(1600);
        Dialog gift = ShadowDialog.getLatestDialog();
        assertTrue(gift instanceof GiftDialog);
        gift.findViewById(R.id.get_gift_view).performClick();
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
        assertTrue(Preferences.isDisplayGiftDialog());
    }

    @Test
    public void aWinnerIsAskedToBindAPhoneAndToldOfThePrizeAndLedToIt() throws Exception {
        signInAsWinner();
        Home home = startHome();
        // The bind-phone dialog may already be covered by later dialogs, so all dialogs shown are
        // searched.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "绑定手机".equals(text(d.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle))));
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BingoDialog);
        assertFalse(Preferences.getUserInfo().isAnonymous);
        ShadowDialog.getLatestDialog().findViewById(R.id.bingo_layout).performClick();
        assertEquals(PrizeDeliveryActivity.class.getName(), next(home).getComponent().getClassName());
        // Tapping the prize dialog opens prize delivery and also closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tabsSwitchAndTheLastOneComesBackRulesOpenAndBackTwiceExits() throws Exception {
        ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
        Home home = c.get();
        Toolbar bar = (Toolbar) home.findViewById(R.id.toolbar);
        // radios, tags and titles are parallel. After each click, only the fragment of that tab
        // may exist unhidden. The home tab's title is empty.
        int[] radios = {R.id.radio_latest, R.id.radio_share, R.id.radio_take_money, R.id.radio_home_me, R.id.radio_home};
        String[] tags = {"LuckFragment", "ShareDisplayFragment", "DisplayWebFragment", "AccountCenterFragment", "LatestFragment"};
        String[] titles = {"最新揭晓", "晒单", "赚夺宝币", "个人中心", ""};
        for (int i = 0; i < radios.length; i++) {
            home.findViewById(radios[i]).performClick();
            idle(10);
            for (String tag : tags) {
                Fragment f = fragment(home, tag);
                // The tag doubles as the failure message, naming the fragment that is wrongly
                // shown or hidden.
                assertEquals(tag, tag.equals(tags[i]), f != null && !f.isHidden());
            }
            assertEquals(titles[i], String.valueOf(bar.getTitle()));
        }
        home.findViewById(R.id.radio_take_money).performClick();
        idle(10);
        WebView web = (WebView) fragment(home, "DisplayWebFragment").getView().findViewById(R.id.web_view);
        for (String page : new String[] {"a", "b", "c"}) {
            shadowOf(web).pushEntryToHistory("http://0.lucky-app.example/makeMoney/" + page);
        }
        // On the earn-coins tab, back goes back in the WebView's history instead of leaving.
        home.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        home.findViewById(R.id.radio_home).performClick();
        idle(10);
        assertTrue(web.canGoBack());
        // On the home tab, back leaves the WebView alone even though it can go back. The first
        // press only shows the toast; the second finishes Home.
        home.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("再按一次退出一元夺宝", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        home.findViewById(R.id.radio_share).performClick();
        home.findViewById(R.id.action_bar_rule).performClick();
        Intent rules = next(home);
        assertEquals(DisplayWebActivity.class.getName(), rules.getComponent().getClassName());
        assertEquals("开奖规则", rules.getStringExtra("title"));
        assertEquals("http://0.lucky-app.example/makeMoney/LotteryRules.html", rules.getStringExtra("url"));
        c.pause().stop().destroy();
        // A new Home opens on the tab last chosen, here the share tab.
        Home again = Robolectric.buildActivity(Home.class).setup().get();
        idle(10);
        assertTrue(((RadioButton) again.findViewById(R.id.radio_share)).isChecked());
        assertFalse(fragment(again, "ShareDisplayFragment").isHidden());
        assertTrue(fragment(again, "LatestFragment").isHidden());
    }

    static String target(Intent i) {
        // Keeps what follows the last dot of the short name. For example, ".ui.activity.Home"
        // becomes "Home".
        return i.getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    @Test
    public void homeBannersSoonToDrawAndShortcutsOpenTheirPages() throws Exception {
        signInAsWinner();
        int pending = buyOutPending();
        Home home = startHome();
        XListView list = list(home, "LatestFragment");
        // Adapter position 1 is the header that holds the slider and the soon-to-draw cells.
        View header = list.getAdapter().getView(1, null, list);
        ViewGroup pager = (ViewGroup) header.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        // Each check first idles the clock 1 ms, so slides and texts loaded in the background get
        // posted.
        Backend.waitFor(() -> { idle(1); return pager.getChildCount() >= 3 && ((TextView) header.findViewById(R.id.home_item_result_text_2)).length() > 0; });
        Map<String, Intent> opened = new HashMap<String, Intent>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).performClick();
            Intent in = next(home);
            // Slides are keyed by target plus share flag, for example "DisplayWebActivitytrue". A
            // later slide with the same key replaces an earlier one.
            opened.put(target(in) + in.getBooleanExtra("share", false), in);
        }
        assertTrue(opened.get("LuckyDetailActivityfalse").getIntExtra("id", 0) > 0);
        assertEquals("http://0.lucky-app.example/makeMoney/LotteryRules.html", opened.get("DisplayWebActivityfalse").getStringExtra("url"));
        assertEquals("focus", opened.get("DisplayWebActivityfalse").getStringExtra("type"));
        assertEquals("http://0.lucky-app.example/website/invitation.html", opened.get("DisplayWebActivitytrue").getStringExtra("url"));
        assertNotNull(opened.get("DisplayWebActivitytrue").getSerializableExtra("instance"));

        CountDownView countdown = (CountDownView) header.findViewById(R.id.home_item_countdown_view_1);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // The phase from buyOutPending waits 60 s for its draw, so its countdown is still running.
        assertTrue(countdown.isTimerRunning());
        assertEquals("已开奖", text(header, R.id.home_item_result_text_2));
        header.findViewById(R.id.home_item_img_1).performClick();
        assertEquals(pending, next(home).getIntExtra("id", 0));
        header.findViewById(R.id.home_item_more).performClick();
        idle(10);
        assertFalse(fragment(home, "LuckFragment").isHidden());

        int[] shortcuts = {R.id.banner_signin, R.id.banner_cj, R.id.banner_xsfl, R.id.banner_dzp, R.id.banner_rule};
        String[] titles = {"每日签到", "我的成就", "邀请好友", "幸运转盘", "夺宝达人"};
        for (int i = 0; i < shortcuts.length; i++) {
            header.findViewById(shortcuts[i]).performClick();
            Intent in = next(home);
            assertEquals(titles[i], in.getStringExtra("title"));
            assertTrue(in.getStringExtra("url").startsWith("http://"));
        }
        Preferences.clearUserInfo();
        for (int i = 0; i < shortcuts.length; i++) {
            header.findViewById(shortcuts[i]).performClick();
            // After sign-out, the first three shortcuts ask for login and the last two still open
            // their pages.
            assertEquals(i < 3 ? "LoginActivity" : "DisplayWebActivity", target(next(home)));
        }
    }

    @Test
    public void homeGridPagesRefreshesAndBuysAfterLogin() throws Exception {
        signInAsWinner();
        Home home = startHome();
        XListView list = list(home, "LatestFragment");
        // Six rows with two products each make the first page of 12.
        assertEquals(6, rows(list).getCount());
        View first = row(list, 0).findViewById(R.id.product_item_cell_1);
        assertEquals("5元话费充值卡", text(first, R.id.product_item_title));
        // After Backend.failedPage, tapping the footer loads the next page. Here that page adds
        // one row.
        Backend.failedPage(list);
        tapFooter(list);
        Backend.waitFor(() -> rows(list).getCount() == 7);
        assertEquals("Apple Watch Sport 38mm", text(row(list, 6).findViewById(R.id.product_item_cell_2), R.id.product_item_title));
        // Once the second page is in, the footer no longer reacts to clicks.
        assertFalse(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).hasOnClickListeners());

        // Each grid cell carries its ProductData as the view's tag.
        ProductData card = (ProductData) first.getTag();
        Backend.<PayResultData>call(l -> new PayApi().pay4Coins(card.id, 2, 0, l));
        ListAdapter before = rows(list);
        list.autoRefresh();
        // autoRefresh replaces the row adapter. Waiting for a different instance shows the refresh
        // has landed.
        Backend.waitFor(() -> rows(list) != before);
        assertEquals(6, rows(list).getCount());
        // The card is the 5-share one, so 2 shares bought give 2/5 = 40%.
        assertEquals("开奖进度 40%", text(row(list, 0), R.id.product_item_progress_text));

        row(list, 0).findViewById(R.id.product_item_buy).performClick();
        Intent pay = next(home);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(card.id, ((ProductData) pay.getSerializableExtra("instance")).id);
        row(list, 0).findViewById(R.id.product_item_cell_1).performClick();
        assertEquals(card.id, next(home).getIntExtra("id", 0));
        Preferences.clearUserInfo();
        row(list, 0).findViewById(R.id.product_item_buy).performClick();
        // Buying while signed out asks for login instead.
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void drawsTabShowsPendingAndWonPhasesPagesAndOpensADetail() throws Exception {
        signInAsWinner();
        int pending = buyOutPending();
        Home home = startHome();
        home.findViewById(R.id.radio_latest).performClick();
        idle(10);
        XListView list = list(home, "LuckFragment");
        Backend.waitFor(() -> rows(list).getCount() == 6);
        View row = row(list, 0);
        View waiting = row.findViewById(R.id.product_item_cell_1), won = row.findViewById(R.id.product_item_cell_2);
        // Cell 1 of the first row is the phase still waiting for its draw, cell 2 one the winner
        // has won.
        assertTrue(text(waiting, R.id.product_item_title).endsWith("期)5元话费充值卡"));
        assertTrue(((CountDownView) waiting.findViewById(R.id.product_item_countdown_time)).isTimerRunning());
        assertEquals(View.GONE, waiting.findViewById(R.id.product_item_bingo_layout).getVisibility());
        assertEquals(View.VISIBLE, won.findViewById(R.id.product_item_bingo_layout).getVisibility());
        assertEquals("获奖者：winner", text(won, R.id.product_item_winner));
        assertTrue(text(won, R.id.product_item_lucky_number).matches("幸运号码：1000000[1-5]"));

        Backend.failedPage(list);
        tapFooter(list);
        Backend.waitFor(() -> rows(list).getCount() > 6);
        waiting.performClick();
        Intent detail = next(home);
        assertEquals(LuckyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(pending, detail.getIntExtra("id", 0));

        // made again from its saved state, the tab counts its first page once, so the next pull brings page 2
        ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
        c.get().findViewById(R.id.radio_latest).performClick();
        idle(10);
        c.recreate();
        Fragment restored = c.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LuckFragment).findFirst().get();
        XListView again = (XListView) restored.getView().findViewById(R.id.list);
        Backend.waitFor(() -> rows(again).getCount() == 6);
        ListAdapter one = rows(again);
        // Waits at most 2 s for the recreated tab to swap in a new adapter, idling 1 ms and
        // sleeping 10 ms per turn. It goes on even if no swap happens.
        for (long end = System.currentTimeMillis() + 2000; rows(again) == one && System.currentTimeMillis() < end; idle(1)) Thread.sleep(10);
        int page2 = Backend.<ProductResult>call(l -> new ProductApi().getWaitingProductList(2, 12, l)).rows.get(0).id;
        tapFooter(again);
        Backend.waitFor(() -> rows(again).getCount() > 6);
        // Page 1 fills rows 0 to 5 (12 products, two per row), so row 6 starts page 2. Its first
        // cell must be page 2's first product, not page 1 again.
        assertEquals(page2, ((ProductData) row(again, 6).findViewById(R.id.product_item_cell_1).getTag()).id);
    }

    @Test
    public void shareTabPagesOpensPicturesAndPostersAndLeadsToMyPrizes() throws Exception {
        signInAsWinner();
        Home home = startHome();
        home.findViewById(R.id.radio_share).performClick();
        idle(10);
        XListView list = list(home, "ShareDisplayFragment");
        // The fifteen shares posted by signInAsWinner.
        Backend.waitFor(() -> rows(list).getCount() == 15);
        View row = row(list, 0);
        assertEquals("中奖啦14", text(row, R.id.share_item_summary));
        assertTrue(text(row, R.id.share_item_title).endsWith("期5元话费充值卡"));
        assertEquals("winner", text(row, R.id.share_item_name));
        Backend.failedPage(list);
        tapFooter(list);
        Backend.waitFor(() -> rows(list).getCount() > 15);

        row.findViewById(R.id.share_item_img).performClick();
        Intent picture = next(home);
        assertEquals(GalleryActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals("http://files.lucky.example/img/p_card.png", picture.getStringExtra("url"));
        row.findViewById(R.id.share_item_name).performClick();
        Intent poster = next(home);
        assertEquals(UserParticipationRecordActivity.class.getName(), poster.getComponent().getClassName());
        assertEquals("winner", ((UserData) poster.getSerializableExtra("instance")).nickname);

        // The post-share button belongs to the fragment's view, not to a list row.
        View post = fragment(home, "ShareDisplayFragment").getView().findViewById(R.id.shandan_layout);
        post.performClick();
        assertEquals(PrizeDeliveryActivity.class.getName(), next(home).getComponent().getClassName());
        Preferences.clearUserInfo();
        post.performClick();
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
    }

    static ActivityController<DisplayWebActivity> page(Intent i) {
        ActivityController<DisplayWebActivity> c = Robolectric.buildActivity(DisplayWebActivity.class, i).setup();
        // The extra 10 ms lets the page's load and any started intent be posted.
        idle(10);
        return c;
    }

    static WebView webView(Activity a) {
        return (WebView) a.findViewById(R.id.web_view);
    }

    static DisplayWebActivity follow(String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DisplayWebActivity.class).putExtra("url", "http://0.lucky-app.example/makeMoney/read-makeMoney.html");
        DisplayWebActivity a = page(i).get();
        // Feeds url to the page's WebViewClient as a link the user followed. A true result means
        // the client handled it instead of letting the WebView load it.
        assertTrue(shadowOf(webView(a)).getWebViewClient().shouldOverrideUrlLoading(webView(a), url));
        idle(10);
        return a;
    }

    @Test
    public void webPagesLoadWithTheSessionCookieAndShare() throws Exception {
        Home home = startHome();
        Backend.waitFor(() -> Preferences.getUserInfo() != null);
        String cookie = Preferences.getCookie();
        XListView list = list(home, "LatestFragment");
        ViewGroup pager = (ViewGroup) list.getAdapter().getView(1, null, list).findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        Backend.waitFor(() -> { idle(1); return pager.getChildCount() >= 3; });
        home.findViewById(R.id.radio_take_money).performClick();
        idle(10);
        String tab = shadowOf((WebView) fragment(home, "DisplayWebFragment").getView().findViewById(R.id.web_view)).getLastLoadedUrl();
        // The earn-coins page gets the imei, androidid, ver and nav query parameters appended.
        assertTrue(tab, tab.matches("http://0\\.lucky-app\\.example/makeMoney/read-makeMoney\\.html\\?imei=.*&androidid=.*&ver=1&nav=1"));
        // The WebView's cookie store holds the same session cookie the app keeps.
        assertEquals(cookie, CookieManager.getInstance().getCookie(tab));

        Intent shared = null;
        // Clicks slides until one starts a page flagged for sharing.
        for (int i = 0; i < pager.getChildCount() && shared == null; i++) {
            pager.getChildAt(i).performClick();
            Intent in = next(home);
            shared = in.getBooleanExtra("share", false) ? in : null;
        }
        DisplayWebActivity page = page(shared).get();
        assertEquals("活动详情", page.getTitle().toString());
        assertEquals("http://0.lucky-app.example/website/invitation.html", shadowOf(webView(page)).getLastLoadedUrl());
        assertEquals(cookie, CookieManager.getInstance().getCookie("http://0.lucky-app.example/website/invitation.html"));
        shadowOf(page).clickMenuItem(R.id.menu_share);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof SharedDialog && sheet.isShowing());
        sheet.findViewById(R.id.shared_wx_friend).performClick();
        Backend.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));

        Intent wheel = new Intent(page, DisplayWebActivity.class).putExtra("url", "http://spin.example/?").putExtra("isDZP", true).putExtra("title", "幸运转盘");
        WebView dzp = webView(page(wheel).get());
        // A wheel page (isDZP) loads from a different host than the URL it was given.
        assertTrue(shadowOf(dzp).getLastLoadedUrl().startsWith("http://dzp.example/?"));
        // The wheel request carries a DEVICE-KEY header of 40 lowercase hex digits.
        assertTrue(shadowOf(dzp).getLastAdditionalHttpHeaders().get("DEVICE-KEY").matches("[0-9a-f]{40}"));
    }

    @Test
    public void aPushedPageShowsItsOwnUrlAndKeepsOneShareReceiverAcrossResumes() throws Exception {
        String pushed = "http://0.lucky-app.example/website/invitation.html";
        Intent push = new Intent(RuntimeEnvironment.getApplication(), DisplayWebActivity.class)
                .putExtra("url", "http://0.lucky-app.example/makeMoney/read-makeMoney.html")
                .putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT, "{\"url\":\"" + pushed + "\"}");
        ActivityController<DisplayWebActivity> c = page(push);
        // The URL in the push payload replaces the page's own url extra.
        assertEquals(pushed, shadowOf(webView(c.get())).getLastLoadedUrl());

        Callable<Long> receivers = () -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getEnclosingClass() == DisplayWebActivity.class).count();
        assertEquals(1L, (long) receivers.call());
        for (int i = 0; i < 3; i++) c.pause().resume();
        assertEquals(1L, (long) receivers.call());
        c.pause().stop().destroy();
        assertEquals(0L, (long) receivers.call());
    }

    @Test
    public void eachPageMarkerDoesItsAction() throws Exception {
        signIn("web_user");
        // closeThisPage finishes the page.
        assertTrue(follow("http://0.lucky-app.example/close?closeThisPage=1").isFinishing());

        // another site's page ending its own sign-up leaves the app's user as it was
        String me = Preferences.getUserInfo().username;
        DisplayWebActivity other = page(new Intent(RuntimeEnvironment.getApplication(), DisplayWebActivity.class).putExtra("url", "http://www.example.com/")).get();
        // A registerSuccess link on a page from another site is not acted on: the saved user does
        // not change and the page stays open.
        shadowOf(webView(other)).getWebViewClient().shouldOverrideUrlLoading(webView(other), "http://www.example.com/registerSuccess.html");
        UserData after = Preferences.getUserInfo();
        assertEquals(me, after == null ? null : after.username);
        assertFalse(other.isFinishing());

        // A registerSuccess link on the app's own page saves the phone and password as a signed-in
        // user. It then opens Home in refresh mode and closes the page.
        DisplayWebActivity a = follow("http://0.lucky-app.example/reg?registerSuccess=1&phone=13911112222&password=abc123");
        UserData user = Preferences.getUserInfo();
        assertEquals("13911112222", user.username);
        assertEquals("abc123", user.password);
        assertFalse(user.isAnonymous);
        Intent home = next(a);
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(Home.DISPLAY_MODE_REFRESH, home.getIntExtra(Home.DISPLAY_MODE, -1));
        assertTrue(a.isFinishing());

        WebView dzp = webView(follow("http://0.lucky-app.example/wheel?DZP=1"));
        assertTrue(shadowOf(dzp).getLastLoadedUrl().startsWith("http://dzp.example/?"));
        assertTrue(shadowOf(dzp).getLastAdditionalHttpHeaders().get("DEVICE-KEY").matches("[0-9a-f]{40}"));

        // A productid marker opens that product's detail screen.
        a = follow("http://0.lucky-app.example/p?productid=12");
        Intent detail = next(a);
        assertEquals(LuckyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(12, detail.getIntExtra("id", 0));

        a = follow("http://0.lucky-app.example/pay?recharge=50");
        Intent topUp = next(a);
        assertEquals(PayTopUpActivity.class.getName(), topUp.getComponent().getClassName());
        assertEquals(50, topUp.getIntExtra("value", 0));

        // The share marker's parameters fill a share dialog, which opens at once.
        follow("http://0.lucky-app.example/s?shareTitle=一元夺宝&shareDescription=快来&shareThumbnail=http://files.lucky.example/img/p_card.png&shareUrl=http://0.lucky-app.example/s");
        assertTrue(ShadowDialog.getLatestDialog() instanceof SharedDialog && ShadowDialog.getLatestDialog().isShowing());

        // The lydbclick marker hands the link to an outside ACTION_VIEW handler.
        a = follow("http://0.lucky-app.example/out?lydbclick=1");
        assertEquals(Intent.ACTION_VIEW, next(a).getAction());

        Preferences.clearUserInfo();
        // A recharge marker with no saved user leads to login instead of top-up.
        a = follow("http://0.lucky-app.example/pay?recharge=50");
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
    }
}
