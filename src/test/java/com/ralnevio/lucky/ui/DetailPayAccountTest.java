/*
 * Robolectric tests that drive the product detail, coin and mixed payment, top-up, payment
 * deep-link and account screens against the stub server that Backend supplies. Each test sets up a
 * user and purchases: the user through the register and top-up screens, the purchases straight
 * through PayApi. It then opens activities in-process, waits for their asynchronous loads with
 * Backend.waitFor, and checks texts, visibility and the intents they start. The class shares one
 * backend, and products and orders pile up across tests. Tests therefore read live product values
 * through current(), and any test that changes the server's draw delay sets it back in a finally
 * block.
 */
package com.ralnevio.lucky.ui;

import static com.ralnevio.lucky.Backend.call;
import static com.ralnevio.lucky.Backend.idle;
import static com.ralnevio.lucky.Backend.text;
import static com.ralnevio.lucky.Backend.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ralnevio.lucky.Backend;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.PayApi;
import com.ralnevio.lucky.api.ProductApi;
import com.ralnevio.lucky.api.data.BonusData;
import com.ralnevio.lucky.api.data.PayResultData;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.api.data.ProductResult;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.shared.SharedDialog;
import com.ralnevio.lucky.ui.activity.*;
import com.ralnevio.lucky.ui.view.XListView;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.UUID;

/**
 * Activities run inside the test JVM. An activity they start is not launched; it is recorded as an
 * intent, which next() takes back out.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailPayAccountTest {

    /**
     * Backend.fresh() runs once before any test in the class. Everything later tests see (phases,
     * orders, users) builds up on that single state.
     */
    @BeforeClass
    public static void freshBackend() throws Exception {
        Backend.fresh();
    }
    /**
     * Fetched again before each test. The tests use it to mark orders paid, read the last order
     * number and change how long a sold-out phase waits before its draw.
     */
    private stubserver.LuckyServer server;

    @Before
    public void start() throws Exception {
        server = Backend.server();
    }

    /**
     * setup() takes the activity through create, start and resume, so views exist on return.
     * Callers pass a null intent for screens that need no extras.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent i) {
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /**
     * Each call takes one intent off the queue of started activities and checks its target class.
     * When one action starts two screens, the calls must follow their start order, as the
     * ForwardActivity checks do.
     */
    private static Intent next(Activity a, Class<?> cls) {
        Intent i = Backend.next(a);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Only VISIBLE counts: INVISIBLE and GONE both give false. The id must exist under root,
     * because a missing view makes findViewById return null and the call throws.
     */
    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A new account registered through RegisterActivity, with coins from a top-up the provider then pays. */
    private UserData user(int coins) throws Exception {
        RegisterActivity r = open(RegisterActivity.class, null);
        // The first 8 characters of a random UUID are hex digits. They give each call a new
        // username, because the backend is not reset between tests.
        type(r, R.id.register_username, "payer" + UUID.randomUUID().toString().substring(0, 8));
        type(r, R.id.register_pass1, "secret1");
        type(r, R.id.register_pass2, "secret1");
        r.findViewById(R.id.register_btn).performClick();
        // Registration completes asynchronously, so the top-up must wait until Preferences holds
        // the new user.
        Backend.waitFor(() -> Preferences.getUserInfo() != null);
        if (coins > 0) {
            final PayTopUpActivity t = topUp(String.valueOf(coins), R.id.pay_wx_pay);
            // pay_layout appears once the top-up has created its order. Only after that can
            // lastOrderNo() name this order.
            Backend.waitFor(() -> shown(t.getWindow().getDecorView(), R.id.pay_layout));
            // Paying the order on the server side credits the coins to the account, without any
            // payment screen.
            server.markOrderPaid(server.lastOrderNo());
        }
        // Drains every started intent left by registration and top-up, so the first next() in a
        // test sees only what that test triggered.
        while (shadowOf(r).getNextStartedActivity() != null) {
            // screens the setup started are of no interest
        }
        return Preferences.getUserInfo();
    }

    /**
     * Returns without waiting for any result. Callers wait on the screen or on the server
     * themselves.
     */
    private static PayTopUpActivity topUp(String amount, int channel) throws Exception {
        PayTopUpActivity a = open(PayTopUpActivity.class, null);
        RadioGroup channels = (RadioGroup) a.findViewById(R.id.pay_fs_radio_group);
        // The default channel is checked only once the screen is ready. Waiting for it puts the
        // channel click below after that default, so the requested channel is the one in force at
        // submit.
        Backend.waitFor(() -> channels.getCheckedRadioButtonId() == R.id.pay_wx_pay);
        a.findViewById(R.id.pay_value_custom).performClick();
        type(a, R.id.pay_value_custom, amount);
        a.findViewById(channel).performClick();
        a.findViewById(R.id.pay_top_up_submit).performClick();
        return a;
    }

    private static ProductData current(String identifier) throws Exception {
        // Only the first 20 products of page 1 are searched. A product beyond them, or missing,
        // throws AssertionError with the identifier as its message. Results reflect purchases made
        // by earlier tests.
        for (ProductData p : Backend.<ProductResult>call(l -> new ProductApi().getProductList(1, 20, l)).rows) if (identifier.equals(p.identifier)) return p;
        throw new AssertionError(identifier);
    }

    private static PayResultData buy(int pid, int count) throws Exception {
        // Buys count shares of product pid with coins through the API, with no screen involved.
        // Each share costs one coin, as the balances checked later show.
        return call(l -> new PayApi().pay4Coins(pid, count, 0, l));
    }

    /** The detail's list header, filled once the product has arrived. */
    private static View head(LuckyDetailActivity d) {
        ListView list = (ListView) d.findViewById(R.id.lucky_detail_list);
        // While fewer than two header views are attached, the product has not been bound, so this
        // returns null. Otherwise it inflates the view at adapter position 1 fresh on each call,
        // so callers re-read it rather than keep it.
        return list.getHeaderViewsCount() < 2 ? null : list.getAdapter().getView(1, null, list);
    }

    private static LuckyDetailActivity detail(Intent i) throws Exception {
        LuckyDetailActivity d = open(LuckyDetailActivity.class, i);
        // Waits for both a header and a non-empty title, because the header can be attached before
        // its texts are filled.
        Backend.waitFor(() -> head(d) != null && text(head(d), R.id.lucky_detail_title).length() > 0);
        return d;
    }

    @Test
    public void sellingProductShowsProgressMyNumbersPagedParticipantsAndItsPages() throws Exception {
        // 16 coins pay for the 16 single-share buys below. Each buy adds a separate participation
        // row for this user.
        UserData me = user(16);
        ProductData phone = current("iPhone 6s");
        for (int i = 0; i < 16; i++) buy(phone.id, 1);
        LuckyDetailActivity d = detail(new Intent().putExtra("id", phone.id));
        XListView list = (XListView) d.findViewById(R.id.lucky_detail_list);
        View head = head(d);
        // 2 headers, then the first page of 15 participants, then the footer. So 16 rows cannot
        // fit on the first page, and load-more has more to fetch.
        Backend.waitFor(() -> list.getCount() == 2 + 15 + 1);
        // phone was read before the 16 buys, so they are added by hand. Example: allNeed 60 and
        // nowLeft 60 give sold 16, progress 16*100/60 = 26 by integer division ("26%"), and
        // residue 44.
        int sold = phone.allNeed - phone.nowLeft + 16;
        assertEquals("(第" + phone.phase + "期)" + phone.name, text(head, R.id.lucky_detail_title));
        assertEquals(sold * 100 / phone.allNeed + "%", text(head, R.id.lucky_detail_progress_text));
        assertEquals("剩余：" + (phone.allNeed - sold) + "人次", text(head, R.id.lucky_detail_residue));
        assertEquals("本期您已参与16人次，中奖概率26.67%", text(head, R.id.lucky_detail_not_participate_in));
        assertTrue(shown(d.getWindow().getDecorView(), R.id.detail_participate_layout));
        // Position 2 is the first participant after the two headers: the user's latest one-share
        // buy.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(me.username, text(row, R.id.user_name));
        assertEquals("参与了1人次", text(row, R.id.participation_count));

        // onLoadMore is called directly instead of scrolling to the footer. The count must then
        // grow past 18.
        d.onLoadMore();
        Backend.waitFor(() -> list.getCount() > 2 + 15 + 1);
        list.performItemClick(row, 2, 0);
        // The record screen receives the participant as a UserData. Its nickname equals the
        // registered username.
        assertEquals(me.username, ((UserData) next(d, UserParticipationRecordActivity.class).getSerializableExtra("instance")).nickname);

        d.findViewById(R.id.detail_participate).performClick();
        assertEquals(phone.id, ((ProductData) next(d, PayActivity.class).getSerializableExtra("instance")).id);
        head.findViewById(R.id.lucky_detail_zoushi).performClick();
        // The trend URL keeps the space in the identifier as is, while the product-detail page
        // below loads it as %20. Both forms are asserted exactly.
        assertEquals("http://lucky.example/products/trend?identifier=iPhone 6s", next(d, DisplayWebActivity.class).getStringExtra("url"));
        head.findViewById(R.id.lucky_detail_product_detail).performClick();
        // The preview screen is built from the intent the detail started, so its WebView's loaded
        // URL can be read.
        PriviewProductActivity pics = open(PriviewProductActivity.class, next(d, PriviewProductActivity.class));
        assertEquals("http://0.lucky-app.example/products/detail?identifier=iPhone%206s",
                shadowOf((android.webkit.WebView) pics.findViewById(R.id.web_view)).getLastLoadedUrl());

        d.findViewById(R.id.detail_shared).performClick();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SharedDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.shared_wx_friend).performClick();
        // Sharing to a WeChat friend ends with this toast, which may arrive after a delay, hence
        // the wait.
        Backend.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareAndJoinTappedWhileTheDetailFailedAndTheShareDialogOpensOnlyWhenAsked() throws Exception {
        user(0);
        ProductData phone = current("iPhone 6s");
        // With the network off, the detail request fails and the empty_failed view is shown. The
        // finally block turns it back on even if the wait times out, so later tests are not left
        // offline.
        Backend.network(false); // the detail fails
        LuckyDetailActivity d = open(LuckyDetailActivity.class, new Intent().putExtra("id", phone.id));
        try {
            Backend.waitFor(() -> shown(d.getWindow().getDecorView(), R.id.empty_failed));
        } finally {
            Backend.network(true);
        }
        d.findViewById(R.id.detail_participate).performClick();
        // With no product loaded, joining starts nothing.
        assertNull(shadowOf(d).getNextStartedActivity());
        d.findViewById(R.id.detail_shared).performClick();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SharedDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Tapping the failure view retries the load, with the network back on.
        d.findViewById(R.id.empty_failed).performClick();
        Backend.waitFor(() -> head(d) != null);
        Thread.sleep(500); // the refresh's share info comes with the detail
        idle(10);
        // Share data arriving with the reloaded detail must not reopen the dismissed share dialog.
        // The dialog opens only on a tap.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void drawnPhaseShowsItsWinnerCalculationPastPhasesAndTheNextPhase() throws Exception {
        // Needs no user. Phone Card 5 must be at phase 2 or later here so that a past phase
        // exists; earlier tests' buy-outs and the server's draws supply that.
        ProductData card = current("Phone Card 5");
        LuckyDetailActivity now = detail(new Intent().putExtra("id", card.id));
        View history = head(now).findViewById(R.id.lucky_detail_product_history);
        assertTrue(history.getVisibility() == View.VISIBLE);
        history.performClick();
        ProductHistoryActivity h = open(ProductHistoryActivity.class, next(now, ProductHistoryActivity.class));
        ListView rows = (ListView) h.findViewById(R.id.list);
        Backend.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= card.phase - 1);
        // The history lists newest first and excludes the open phase. Example: at phase 4, rows 0,
        // 1 and 2 hold phases 3, 2 and 1, so phase 1 sits at index phase-2 = 2.
        int first = card.phase - 2;
        View row = rows.getAdapter().getView(first, null, rows);
        assertEquals("第1期", text(row, R.id.phase));
        String number = text(row, R.id.luck_number), winner = text(row, R.id.winner_name);
        // The card's lucky numbers run 10000001 to 10000005. The winner must be one of the two
        // named accounts.
        assertTrue(number.matches("1000000[1-5]") && (winner.equals("招财猫") || winner.equals("幸运星")));
        rows.performItemClick(row, first, 0);
        // The history rows hold a ProductData from another package. Its id is the drawn phase's
        // own id, and the detail opened by the click must carry that id.
        int phase1 = ((com.ralnevio.lucky.api.data.history.ProductData) rows.getAdapter().getItem(first)).id;

        LuckyDetailActivity d = detail(next(h, LuckyDetailActivity.class));
        assertEquals(phase1, d.getIntent().getIntExtra("id", 0));
        View head = head(d);
        assertTrue(shown(head, R.id.lucky_detial_winner_layout) && !shown(head, R.id.lucky_detail_progress_layout));
        assertEquals(number, text(head, R.id.luck_number));
        assertEquals("获奖者：" + winner, text(head, R.id.winner_name));
        assertTrue(shown(d.getWindow().getDecorView(), R.id.detail_next_phase));
        // A drawn phase offers the next phase instead of joining.
        assertFalse(shown(d.getWindow().getDecorView(), R.id.detail_participate_layout));
        assertEquals("本期您还没有参与，赶快试试吧", text(head, R.id.lucky_detail_not_participate_in));
        head.findViewById(R.id.lucky_detial_winner_layout).performClick();
        assertEquals(winner, ((UserData) next(d, UserParticipationRecordActivity.class).getSerializableExtra("instance")).nickname);
        head.findViewById(R.id.priview_calculate).performClick();
        assertEquals(phase1, ((ProductData) next(d, CalculateActivity.class).getSerializableExtra("instance")).id);
        d.findViewById(R.id.detail_next_phase_btn).performClick();
        // The next-phase button opens the card's current open phase, read at the start of the
        // test.
        assertEquals(card.id, next(d, LuckyDetailActivity.class).getIntExtra("id", 0));
    }

    @Test
    public void pushNotificationOpensItsProductAndOneWithoutAProductOpensHome() throws Exception {
        ProductData card = current("Phone Card 5");
        // The push payload's id wins over the plain "id" extra of 9999. The title shows the card,
        // not a product 9999.
        LuckyDetailActivity d = detail(new Intent().putExtra("id", 9999)
                .putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT, "{\"id\":" + card.id + ",\"url\":\"\"}"));
        assertEquals("(第" + card.phase + "期)" + card.name, text(head(d), R.id.lucky_detail_title));

        // A push payload with no id leaves nothing to show. The detail finishes itself and starts
        // Home with the three flags asserted below.
        LuckyDetailActivity none = open(LuckyDetailActivity.class, new Intent().putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT, "{}"));
        assertTrue(none.isFinishing());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                next(none, Home.class).getFlags());
    }

    @Test
    public void soldOutPhaseCountsDownThenShowsItsWinner() throws Exception {
        user(5);
        ProductData card = current("Phone Card 5");
        // A 60 s draw delay keeps the sold-out phase counting down while the screen is checked.
        // finally puts back the 5 s delay that HomeTest's @After also uses.
        server.setDrawDelayMillis(60000);
        try {
            // Buying every share left sells the open phase out, which starts its countdown to the
            // draw.
            buy(card.id, card.nowLeft);
            LuckyDetailActivity d = detail(new Intent().putExtra("id", card.id));
            View head = head(d), root = d.getWindow().getDecorView();
            assertTrue(shown(head, R.id.lucky_detail_countDown_layout) && shown(head, R.id.lucky_detail_countdown_time));
            assertFalse(shown(head, R.id.lucky_detial_winner_layout) || shown(root, R.id.detail_participate_layout));
            assertTrue(shown(root, R.id.detail_next_phase));
            // With the delay now 0, advancing the clock 61 s lets the 60 s countdown end. The
            // screen's refetch then finds the phase drawn.
            server.setDrawDelayMillis(0);
            idle(61000);
            Backend.waitFor(() -> shown(head(d), R.id.lucky_detial_winner_layout));
            assertTrue(text(head(d), R.id.luck_number).matches("1000000[1-5]"));
        } finally {
            server.setDrawDelayMillis(5000);
        }
    }

    @Test
    public void payWithCoinsTakesQuantityAndCouponShowsTheNumbersAndTheNewBalance() throws Exception {
        user(30);
        ProductData phone = current("iPhone 6s");
        LuckyDetailActivity d = detail(new Intent().putExtra("id", phone.id));
        d.findViewById(R.id.detail_participate).performClick();
        Intent payIntent = next(d, PayActivity.class);
        PayActivity p = open(PayActivity.class, payIntent);
        View root = p.getWindow().getDecorView();
        // 30 coins from user(30). The stub server gives a new account two coupons.
        Backend.waitFor(() -> text(root, R.id.pay_yuer).equals("余额：30夺宝币") && text(root, R.id.pay_bonus_value).equals("2个红包可用"));
        EditText bet = (EditText) p.findViewById(R.id.buy_bet_value);
        p.findViewById(R.id.buy_increment).performClick();
        assertEquals("2", bet.getText().toString());
        assertEquals("共2人次", text(root, R.id.buy_total));
        bet.setText("999");
        // Any value above the shares left is replaced with nowLeft.
        assertEquals(String.valueOf(phone.nowLeft), bet.getText().toString());
        bet.setText("20");
        assertEquals("中奖概率：33.33%", text(root, R.id.bet_odds));

        p.findViewById(R.id.pay_bonus_layout).performClick();
        Intent pick = next(p, SelectBonusActivity.class);
        assertEquals(1, pick.getIntExtra("mode", 0));
        // The coupon picker is told the amount due, 20 coins for 20 shares, so it can offer
        // coupons that fit it.
        assertEquals(20, pick.getIntExtra("money", 0));
        SelectBonusActivity s = open(SelectBonusActivity.class, pick);
        ListView coupons = (ListView) s.findViewById(android.R.id.list);
        Backend.waitFor(() -> coupons.getAdapter() != null && coupons.getAdapter().getCount() > 2);
        int at = 1;
        while (((BonusData) coupons.getAdapter().getItem(at)).discount != 5) at++;
        coupons.performItemClick(coupons.getAdapter().getView(at, null, coupons), at, 0);
        assertTrue(s.isFinishing());
        // Robolectric does not deliver activity results by itself. The picker's result intent is
        // handed to PayActivity under the same request intent.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertEquals("红包抵扣5夺宝币", text(root, R.id.pay_bonus_value));
        // 20 shares less the 5-coin coupon leaves 15 coins to pay.
        assertEquals("15夺宝币", text(root, R.id.pay_coins));

        p.findViewById(R.id.buy_submit).performClick();
        Backend.waitFor(() -> shown(root, R.id.pay_result_stub));
        assertTrue(shown(root, R.id.pay_succ_layout));
        assertEquals("您成功参与了20人次", text(root, R.id.pay_buy_count));
        // Points earned equal the 15 coins paid, not the 20 shares.
        assertEquals("获得15积分", text(root, R.id.pay_get_points));
        assertEquals(20, ((android.widget.GridView) p.findViewById(R.id.pay_result_numbers)).getAdapter().getCount());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        p.findViewById(R.id.continue_bet).performClick();
        assertTrue(p.isFinishing());

        // Passing RESULT_OK back to the detail makes it reload the user's share of the phase: 20
        // now.
        shadowOf(d).receiveResult(payIntent, Activity.RESULT_OK, null);
        Backend.waitFor(() -> text(head(d), R.id.lucky_detail_not_participate_in).equals("本期您已参与20人次，中奖概率33.33%"));
        PayActivity again = open(PayActivity.class, payIntent);
        // A new pay screen reads the balance again: 30 - 15 = 15.
        Backend.waitFor(() -> text(again.getWindow().getDecorView(), R.id.pay_yuer).equals("余额：15夺宝币"));
    }

    @Test
    public void tooFewCoinsCapTheCoinChannelTheRestGoesToAnOrderLeftUnpaidAndAStaleBalanceIsRefused() throws Exception {
        // A balance of 3 makes every cap below show, since each request asks for 5 shares.
        user(3);
        ProductData phone = current("iPhone 6s");
        PayActivity p = open(PayActivity.class, new Intent().putExtra("instance", phone));
        View root = p.getWindow().getDecorView();
        RadioGroup channels = (RadioGroup) p.findViewById(R.id.pay_radio_group);
        Backend.waitFor(() -> text(root, R.id.pay_yuer).equals("余额：3夺宝币") && channels.getCheckedRadioButtonId() == R.id.pay_wx_pay);
        EditText bet = (EditText) p.findViewById(R.id.buy_bet_value);
        p.findViewById(R.id.pay_lucky_coins_pay).performClick();
        bet.setText("5");
        // When coins are the only channel, the bet is capped at the balance: 5 becomes 3, and the
        // increment button cannot pass it.
        assertEquals("3", bet.getText().toString());
        p.findViewById(R.id.buy_increment).performClick();
        assertEquals("3", bet.getText().toString());

        p.findViewById(R.id.pay_wx_pay).performClick();
        bet.setText("5");
        assertEquals("3夺宝币", text(root, R.id.pay_coins));
        // With WeChat chosen, 5 shares split into the 3 coins held plus 2 to pay through the
        // channel.
        assertEquals("2夺宝币", text(root, R.id.other_pay_value));
        p.findViewById(R.id.buy_submit).performClick();
        Backend.waitFor(() -> shown(root, R.id.pay_result_stub));
        // The channel part is never paid, so the result screen reports the order as still being
        // checked.
        assertEquals("正在查询订单支付状态", text(root, R.id.pay_title));
        assertEquals("订单确认中，请稍后查看夺宝记录", text(root, R.id.pay_result_succ_summary));
        p.findViewById(R.id.view_order).performClick();
        next(p, PayHistoryListActivity.class);

        PayActivity stale = open(PayActivity.class, new Intent().putExtra("instance", phone));
        View staleRoot = stale.getWindow().getDecorView();
        // The unpaid order above left the balance at 3.
        Backend.waitFor(() -> text(staleRoot, R.id.pay_yuer).equals("余额：3夺宝币"));
        // Spends 2 coins behind this screen's back, leaving 1. The 3-coin payment the screen still
        // believes it can make is then refused by the server.
        buy(phone.id, 2);
        stale.findViewById(R.id.pay_lucky_coins_pay).performClick();
        type(stale, R.id.buy_bet_value, "3");
        stale.findViewById(R.id.buy_submit).performClick();
        Backend.waitFor(() -> shown(staleRoot, R.id.pay_failed_layout));
        assertEquals("支付失败，请重新选择支付方式", text(staleRoot, R.id.pay_result_failed_summary));
    }

    @Test
    public void topUpLeavesItsOrderUnpaidAndTheWebPayReturnShowsTheOrderState() throws Exception {
        user(0);
        // Web pay opens a payment page instead of paying in-app. The order stays unpaid until the
        // server is told otherwise.
        PayTopUpActivity t = topUp("50", R.id.pay_web_pay);
        Backend.waitFor(() -> shadowOf(t).peekNextStartedActivity() != null);
        String no = server.lastOrderNo();
        // The payment page URL ends with the order number the server just created.
        assertEquals("http://api.lucky.example/webPay/page/" + no, next(t, DisplayWebActivity.class).getStringExtra("url"));

        // The query URL is URL-encoded because it travels inside another URL's query string.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("ralneviolucky://pay?type=charge&queryOrderUrl="
                + URLEncoder.encode("http://api.lucky.example/webPay/queryOrder/" + no, "UTF-8")));
        // The package manager must route this scheme and host to ForwardActivity, as the manifest
        // declares.
        assertEquals(ForwardActivity.class.getName(), t.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ForwardActivity f = open(ForwardActivity.class, view);
        assertTrue(f.isFinishing());
        // The link starts the top-up screen first and Home second. The next() calls follow that
        // order.
        Intent charge = next(f, PayTopUpActivity.class);
        next(f, Home.class);
        PayTopUpActivity unpaid = open(PayTopUpActivity.class, charge);
        View root = unpaid.getWindow().getDecorView();
        Backend.waitFor(() -> shown(root, R.id.pay_layout));
        assertEquals("正在查询订单支付状态", text(root, R.id.pay_result_success_title));
        // While the order is unpaid, the button leads to the transaction records instead of
        // buying.
        assertEquals("查看交易记录", text(root, R.id.continue_bet));
        root.findViewById(R.id.continue_bet).performClick();
        next(unpaid, PayHistoryListActivity.class);

        // The same link again, within 3 s of the first, is dropped: ForwardActivity finishes and
        // starts nothing.
        ForwardActivity dropped = open(ForwardActivity.class, view);
        assertNull(shadowOf(dropped).getNextStartedActivity());
        assertTrue(dropped.isFinishing());
        server.markOrderPaid(no);
        // Reopening with the same charge intent makes the screen query the order again, and it now
        // finds it paid.
        PayTopUpActivity paid = open(PayTopUpActivity.class, charge);
        View paidRoot = paid.getWindow().getDecorView();
        Backend.waitFor(() -> "立即夺宝".equals(text(paidRoot, R.id.continue_bet)));
        assertEquals("支付成功", text(paidRoot, R.id.pay_result_success_title));
        paidRoot.findViewById(R.id.continue_bet).performClick();
        // From a paid top-up, buying leads to Home with display_mode 0.
        assertEquals(0, next(paid, Home.class).getIntExtra("display_mode", -1));

        // Without this wait, the link below would arrive within 3 s of the last one and be
        // dropped.
        Thread.sleep(3000); // ForwardActivity drops a link that comes within 3 s of the last
        ForwardActivity pay = open(ForwardActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ralneviolucky://pay?type=pay&queryOrderUrl=x")));
        org.robolectric.android.controller.ActivityController<PayActivity> back =
                Robolectric.buildActivity(PayActivity.class, next(pay, PayActivity.class)).setup();
        assertEquals(0, next(pay, Home.class).getIntExtra("display_mode", -1));
        assertTrue(back.get().isFinishing());
        back.destroy();
    }

    @Test
    public void accountTabShowsTheProfileLeadsToItsScreensAndLogoutStartsANewAnonymousSession() throws Exception {
        // 7 coins less the 2-coin buy below leaves the 5 checked on the account tab. The 2 points
        // match the 2 coins spent.
        UserData me = user(7);
        buy(current("iPhone 6s").id, 2);
        Home home = open(Home.class, null);
        View root = home.getWindow().getDecorView();
        home.findViewById(R.id.radio_home_me).performClick();
        // The account tab's views are inflated only after the tab is chosen, so the wait first
        // checks that the view exists.
        Backend.waitFor(() -> root.findViewById(R.id.center_coins_value) != null && text(root, R.id.center_coins_value).equals("5"));
        assertEquals("2", text(root, R.id.center_scope_value));
        assertEquals("2", text(root, R.id.center_bonus_value));
        assertEquals(me.username, text(root, R.id.center_name));
        assertEquals("未绑定", text(root, R.id.phone_text));
        assertTrue(shown(root, R.id.center_show_account));

        // ids and to are parallel arrays: entry k is clicked and must start screen k. Each started
        // screen is then built through setup(), so it must be able to start with that intent.
        int[] ids = {R.id.center_achievement_button, R.id.center_bingo_button, R.id.center_price_button, R.id.me_history_layout,
                R.id.coins_layout, R.id.btn_pay_topup, R.id.center_logistics_button, R.id.center_treasure_button,
                R.id.center_my_shared, R.id.center_about, R.id.center_wenti, R.id.me_bind_layout, R.id.bonus_layout, R.id.scope_layout};
        Class<?>[] to = {DisplayWebActivity.class, PrizeDeliveryActivity.class, PrizeDeliveryActivity.class, PayHistoryListActivity.class,
                PayHistoryListActivity.class, PayTopUpActivity.class, LogisticsActivity.class, TreasureRecordActivity.class,
                MyShareOrderActivity.class, AboutActivity.class, QAActivity.class, BindPhoneActivity.class, SelectBonusActivity.class,
                DisplayWebActivity.class};
        for (int k = 0; k < ids.length; k++) {
            root.findViewById(ids[k]).performClick();
            Robolectric.buildActivity(to[k].asSubclass(Activity.class), next(home, to[k])).setup();
        }

        root.findViewById(R.id.center_avatar).performClick();
        Intent profile = next(home, ProfileActivity.class);
        ProfileActivity pr = open(ProfileActivity.class, profile);
        String cookie = Preferences.getCookie();
        pr.findViewById(R.id.center_exit_button).performClick();
        // Logging out finishes the profile screen asynchronously with RESULT_OK.
        Backend.waitFor(pr::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pr).getResultCode());
        // Home acts on the profile screen's result only once the test hands it over. It then
        // starts a new anonymous session, with a new cookie and a zero balance.
        shadowOf(home).receiveResult(profile, Activity.RESULT_OK, null);
        Backend.waitFor(() -> Preferences.getUserInfo() != null && Preferences.getUserInfo().isAnonymous);
        assertNotEquals(cookie, Preferences.getCookie());
        assertTrue(shown(root, R.id.action_bar_register));
        Backend.waitFor(() -> text(root, R.id.center_name).startsWith("游客") && text(root, R.id.center_coins_value).equals("0"));
    }
}
