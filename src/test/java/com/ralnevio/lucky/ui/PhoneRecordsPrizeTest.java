/*
 * Robolectric UI tests for phone registration, phone binding, the record screens of the current
 * user and of another user, and the claim of a won prize, all run against a stub server reached
 * through Backend. Backend.fresh runs once for the class, so users, purchases, draws and share
 * orders made by one test stay in the backend for later ones. Every test starts with
 * Backend.server(). Static helpers flatten a row's visible texts into one string and unwrap header
 * adapters, so assertions can search row contents. The claim test buys whole card phases until the
 * user wins one, then goes through the address dialog, the share sheet, a failed claim with the
 * network off, the shipped state and the share-order result.
 */
package com.ralnevio.lucky.ui;

import static com.ralnevio.lucky.Backend.call;
import static com.ralnevio.lucky.Backend.click;
import static com.ralnevio.lucky.Backend.idle;
import static com.ralnevio.lucky.Backend.next;
import static com.ralnevio.lucky.Backend.text;
import static com.ralnevio.lucky.Backend.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnevio.lucky.Backend;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.ProductApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.PayResultData;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.api.data.ProductResult;
import com.ralnevio.lucky.api.data.PrizeResult;
import com.ralnevio.lucky.api.data.ShareItemData;
import com.ralnevio.lucky.api.data.ShareOrdersResult;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.shared.SharedDialog;
import com.ralnevio.lucky.ui.activity.BindPhoneActivity;
import com.ralnevio.lucky.ui.activity.Home;
import com.ralnevio.lucky.ui.activity.LoginActivity;
import com.ralnevio.lucky.ui.activity.LogisticsActivity;
import com.ralnevio.lucky.ui.activity.PrizeDeliveryActivity;
import com.ralnevio.lucky.ui.activity.PublishShareOrder;
import com.ralnevio.lucky.ui.activity.RegisterByPhoneActivity;
import com.ralnevio.lucky.ui.activity.TreasureRecordActivity;
import com.ralnevio.lucky.ui.activity.UserParticipationRecordActivity;
import com.ralnevio.lucky.ui.activity.adapter.UserBingoAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import java.util.Arrays;

import stubserver.LuckyServer;

/**
 * Robolectric simulates activities, dialogs, toasts and the main looper on the JVM, so screens are
 * built and clicked without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRecordsPrizeTest {

    /**
     * Runs once before all tests of the class rather than before each one, so the tests share one
     * backend.
     */
    @BeforeClass
    public static void freshBackend() throws Exception {
        Backend.fresh();
    }

    /**
     * Joins the text of every visible TextView in the tree in child order, each followed by '|'. A
     * hidden view adds nothing, and neither do its children. Any TextView subclass, such as a
     * Button or an EditText, is taken as a leaf. Example: a visible group holding a TextView "A"
     * and a GONE TextView "B" gives "A|".
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * A list with header or footer views wraps its adapter in HeaderViewListAdapter. Unwrapping it
     * makes position 0 the first data item rather than a header. The result is null while no
     * adapter is set, which page() waits out.
     */
    private static ListAdapter adapter(ListView l) {
        ListAdapter a = l.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /**
     * Builds a fresh row with no convertView, so the result does not depend on the list having
     * been laid out. The row is detached, so a click on it reaches only that view's own listeners.
     */
    private static View row(ListView l, int pos) {
        return adapter(l).getView(pos, null, l);
    }

    /**
     * Returns the first data position whose rendered text contains the given text, and fails the
     * test when no row does.
     */
    private static int indexOf(ListView l, String text) {
        for (int i = 0; i < adapter(l).getCount(); i++) if (texts(row(l, i)).contains(text)) return i;
        throw new AssertionError("no row with " + text);
    }

    /**
     * Puts one line per data item, which serves both the contains checks and the assertion
     * messages.
     */
    private static String rows(ListView l) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < adapter(l).getCount(); i++) b.append(texts(row(l, i))).append('\n');
        return b.toString();
    }

    /**
     * Logs in through the real login screen. The request is asynchronous, so the wait ends only
     * once Preferences holds a user.
     */
    private static void login(String name, String pass) throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.login_username, name);
        type(a, R.id.login_password, pass);
        click(a, R.id.login_btn);
        Backend.waitFor(() -> Preferences.getUserInfo() != null);
    }

    /** Waits a few seconds of device time so that the SMS resend cooldowns read as over, as on a phone that has been on a while. */
    private static void deviceUp() {
        // Hands 180000 ms to Backend.idle. That is longer than the 120-second countdown which the
        // registration test clears with idle(121000).
        idle(180000);
    }

    @Test
    public void registerByPhoneInThreeStepsWithTheSmsCode() throws Exception {
        LuckyServer server = Backend.server();
        // Runs before the activity is built, so the screen starts with the clock already past any
        // earlier send time.
        deviceUp();
        RegisterByPhoneActivity a = Robolectric.buildActivity(RegisterByPhoneActivity.class).setup().get();
        final ViewPager pager = (ViewPager) a.findViewById(R.id.step_pager);
        // The phone field lives in a pager page, which may not be inflated as soon as setup
        // returns.
        Backend.waitFor(() -> a.findViewById(R.id.edit_phone) != null);

        // An already registered number only raises a toast, and the pager stays on step 0.
        type(a, R.id.edit_phone, "13800000001");
        click(a, R.id.step_1_get_sms_code);
        Backend.waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, pager.getCurrentItem());

        String phone = "13900000808";
        Thread.sleep(1000); // step 1 drops a second tap within a second
        type(a, R.id.edit_phone, phone);
        click(a, R.id.step_1_get_sms_code);
        // A new number moves the pager to the code step, whose label repeats the number.
        Backend.waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals("验证码已发送至 " + phone, text(a, R.id.step_2_phone_text));
        View resend = a.findViewById(R.id.sms_code_text);
        // The resend control is disabled during the countdown. idle(121000) runs past the 120
        // seconds and enables it.
        assertFalse(resend.isEnabled());
        idle(121000);
        assertTrue(resend.isEnabled());
        resend.performClick();
        // Waiting for the latest dialog to close means the resend request has finished, so
        // lastSmsCode returns the code that was sent again.
        Backend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        String code = server.lastSmsCode(phone);

        // Prefixing "9" makes a code that cannot equal the one sent. The server rejects it and the
        // pager stays on step 1.
        type(a, R.id.eidt_verification_code, "9" + code);
        click(a, R.id.submit_verification_code);
        Backend.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, pager.getCurrentItem());
        type(a, R.id.eidt_verification_code, code);
        click(a, R.id.submit_verification_code);
        Backend.waitFor(() -> pager.getCurrentItem() == 2);

        // A 3-character password is refused on the device, so the toast is checked right away with
        // no wait.
        type(a, R.id.edit_set_password, "abc");
        click(a, R.id.finish_register);
        assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());
        type(a, R.id.edit_set_password, "secret1");
        click(a, R.id.finish_register);
        // Success finishes the screen and starts Home with display_mode 0. The stored user then
        // has the new phone, is not anonymous, and the saved cookie starts with "sid=".
        Backend.waitFor(a::isFinishing);
        Intent home = next(a);
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getIntExtra("display_mode", -1));
        UserData me = Preferences.getUserInfo();
        assertEquals(phone, me.phone);
        assertFalse(me.isAnonymous);
        assertTrue(Preferences.getCookie().startsWith("sid="));
    }

    @Test
    public void bindAPhoneWithTheSmsCode() throws Exception {
        LuckyServer server = Backend.server();
        // Registers through the API and stores the result, so the bind screen has a signed-in
        // account without the login UI.
        Preferences.saveUserInfo(call(l -> new UserApi().register("binder", "secret1", l)));
        deviceUp();
        // a send time kept from before a reboot lies ahead of the new boot clock
        RuntimeEnvironment.getApplication().getSharedPreferences("verification_info", Context.MODE_PRIVATE).edit()
                .putLong("timestamp", SystemClock.elapsedRealtime() + 60000).commit();
        BindPhoneActivity a = Robolectric.buildActivity(BindPhoneActivity.class).setup().get();
        TextView sms = (TextView) a.findViewById(R.id.btn_get_sms_code);
        // The send button starts enabled even though the stored send time lies ahead of
        // elapsedRealtime.
        assertTrue(sms.isEnabled());

        // A 7-digit number and an empty code each set an error on their own field, and both are
        // checked after a single tap.
        type(a, R.id.bind_phone_number, "1380000");
        click(a, R.id.btn_bing_phone);
        assertEquals("手机号码格式不正确", ((EditText) a.findViewById(R.id.bind_phone_number)).getError().toString());
        assertEquals("请输入短信验证码", ((EditText) a.findViewById(R.id.bind_sms_code)).getError().toString());
        type(a, R.id.bind_phone_number, "13800000001");
        click(a, R.id.btn_get_sms_code);
        // A number that is already bound leaves the send button enabled.
        Backend.waitFor(() -> "该手机号已被绑定".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sms.isEnabled());

        String phone = "13900000909";
        type(a, R.id.bind_phone_number, phone);
        click(a, R.id.btn_get_sms_code);
        Backend.waitFor(() -> "验证码已发送，请注意查收短信".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful send the button disables and shows the 120-second countdown.
        assertFalse(sms.isEnabled());
        assertEquals("120秒后重新获取", sms.getText().toString());
        // A wrong code gives a toast but keeps the screen open.
        type(a, R.id.bind_sms_code, "9" + server.lastSmsCode(phone));
        click(a, R.id.btn_bing_phone);
        Backend.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());

        type(a, R.id.bind_sms_code, server.lastSmsCode(phone));
        click(a, R.id.btn_bing_phone);
        // A correct code finishes the screen, updates the stored user's phone and opens Home on
        // select_page 4.
        Backend.waitFor(a::isFinishing);
        assertEquals("绑定手机号成功", ShadowToast.getTextOfLatestToast());
        assertEquals(phone, Preferences.getUserInfo().phone);
        Intent home = next(a);
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(4, home.getIntExtra("select_page", -1));
    }

    @Test
    public void aNewUserSeesEmptyRecordsAndPrizes() throws Exception {
        Backend.server();
        // A freshly registered user has no purchases, so both screens end on their empty-state
        // views.
        Preferences.saveUserInfo(call(l -> new UserApi().register("newcomer", "secret1", l)));
        TreasureRecordActivity records = Robolectric.buildActivity(TreasureRecordActivity.class).setup().get();
        final View none = records.findViewById(R.id.treasure_empty_record);
        Backend.waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals("您还没有夺宝记录", ((TextView) none).getText().toString());
        PrizeDeliveryActivity prizes = Robolectric.buildActivity(PrizeDeliveryActivity.class).setup().get();
        final View noPrize = prizes.findViewById(R.id.empty_record);
        Backend.waitFor(() -> noPrize.getVisibility() == View.VISIBLE);
        assertEquals("暂无记录", ((TextView) noPrize).getText().toString());
    }

    /**
     * Checking the radio button switches the tab. The fragment at index tab in the fragment
     * manager's list supplies the ListView, so that order must match the tabs. The wait requires
     * at least one row, so an empty tab never passes it.
     */
    private static ListView page(FragmentActivity a, int tab, int radio) throws Exception {
        ((RadioGroup) a.findViewById(R.id.record_page_radio_group)).check(radio);
        final ListView l = (ListView) a.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.list);
        Backend.waitFor(() -> adapter(l) != null && adapter(l).getCount() > 0);
        return l;
    }

    @Test
    public void myRecordsAllInProgressAndDrawn() throws Exception {
        Backend.server();
        // This account's records hold both the phone product and a drawn card phase.
        login("demo_user", "demo123");
        TreasureRecordActivity a = Robolectric.buildActivity(TreasureRecordActivity.class).setup().get();

        ListView all = page(a, 0, R.id.record_all);
        String mine = rows(all);
        assertTrue(mine, mine.contains("Apple iPhone 6s 16G 玫瑰金") && mine.contains("(第1期)5元话费充值卡"));
        int i = indexOf(all, "Apple");
        View phone = row(all, i);
        // The click position adds the header count because item listeners see list positions. The
        // started intent carries the product's id.
        all.performItemClick(phone, all.getHeaderViewsCount() + i, 0);
        assertEquals(((ProductData) adapter(all).getItem(i)).id, next(a).getIntExtra("id", -1));
        // The continue-buy button passes the whole ProductData under "instance".
        phone.findViewById(R.id.my_record_continue_buy).performClick();
        assertEquals("Apple iPhone 6s 16G 玫瑰金", ((ProductData) next(a).getSerializableExtra("instance")).name);

        // The in-progress tab lists only unfinished phases, and the drawn tab lists only finished
        // ones with winner and lucky number.
        String progress = rows(page(a, 1, R.id.record_processing));
        assertTrue(progress, progress.contains("Apple iPhone") && progress.contains("剩余") && !progress.contains("话费"));
        String drawn = rows(page(a, 2, R.id.record_result));
        assertTrue(drawn, drawn.contains("(第1期)5元话费充值卡") && drawn.contains("获奖者：") && drawn.contains("幸运号码：1000000")
                && !drawn.contains("Apple"));

        // prize-record rows: a reused row shows only what its own item has; with the winner block the number is in it
        ProductData selling = (ProductData) adapter(all).getItem(i), won = (ProductData) adapter(all).getItem(indexOf(all, "话费"));
        // Row 1 reuses row 0's view, so the won item's lucky number must be cleared for the
        // selling item. Row 2 reuses the selling row, so the progress text, the waiting text and
        // the progress bar must go. With the flag set to false, a full row shows the labelled
        // lucky number.
        UserBingoAdapter bare = new UserBingoAdapter(a, Arrays.asList(won, selling, won), true);
        View r = bare.getView(1, bare.getView(0, null, all), all);
        assertFalse(texts(r), texts(r).contains(won.prize_result.result));
        r = bare.getView(2, r, all);
        assertTrue(texts(r), texts(r).contains(won.prize_result.result) && !texts(r).contains("剩余") && !texts(r).contains("等待揭晓"));
        assertEquals(View.GONE, r.findViewById(R.id.user_participation_progress).getVisibility());
        String full = texts(new UserBingoAdapter(a, Arrays.asList(won), false).getView(0, null, all));
        assertTrue(full, full.contains("幸运号码：" + won.prize_result.result));
    }

    @Test
    public void anotherUsersParticipationsPrizesAndShareOrders() throws Exception {
        Backend.server();
        UserData poster = null;
        // Picks the author of the share order whose text starts with the given words, from the
        // first 50 share orders.
        for (ShareItemData s : Backend.<ShareOrdersResult>call(l -> new ProductApi().getShareOrders(1, 50, l)).rows)
            if (s.description.startsWith("第一次就中了")) poster = s.user;
        // The other user is passed under "instance". The header shows that user's nickname and id.
        Intent i = new Intent().putExtra("instance", poster);
        UserParticipationRecordActivity a = Robolectric.buildActivity(UserParticipationRecordActivity.class, i).setup().get();
        assertEquals(poster.nickname, text(a, R.id.user_participation_name));
        assertEquals("用户ID：" + poster.userid, text(a, R.id.user_participation_id));

        String parts = rows(page(a, 0, R.id.record_all));
        assertTrue(parts, parts.contains("(第1期)5元话费充值卡") && parts.contains("Apple iPhone"));
        // On this screen the second radio button shows prizes, whose items are PrizeResult. A
        // click opens the prize's productId.
        ListView prizes = page(a, 1, R.id.record_processing);
        String won = rows(prizes);
        assertTrue(won, won.contains("(第1期)5元话费充值卡") && won.contains("揭晓时间："));
        prizes.performItemClick(row(prizes, 0), prizes.getHeaderViewsCount(), 0);
        assertEquals(((PrizeResult) adapter(prizes).getItem(0)).productId, next(a).getIntExtra("id", -1));
        // The third tab lists the share orders. Tapping the picture opens the gallery screen.
        ListView shares = page(a, 2, R.id.record_result);
        assertTrue(rows(shares), rows(shares).contains("第一次就中了，话费已经到账，感谢一元夺宝！"));
        row(shares, 0).findViewById(R.id.user_share_img).performClick();
        assertEquals("com.ralnevio.lucky.ui.activity.GalleryActivity", next(a).getComponent().getClassName());
    }

    /**
     * Searches only the first 20 products for the card.
     */
    private static ProductData card() throws Exception {
        for (ProductData p : Backend.<ProductResult>call(l -> new ProductApi().getProductList(1, 20, l)).rows) if (p.name.equals("5元话费充值卡")) return p;
        throw new AssertionError("no card");
    }

    private static void buy(ProductData p) throws Exception {
        // Buys every remaining share (nowLeft) with coupon id 0 and requires success to be 1.
        assertEquals(1, Backend.<PayResultData>call(l -> new ProductApi().pay(p.id, p.nowLeft, 0, l)).success);
    }

    /** Buys every share of an open card phase, so this user wins it; returns the phase id. */
    private static int winACard(LuckyServer server) throws Exception {
        // A draw delay of 0 lets the phase be drawn as soon as it sells out.
        server.setDrawDelayMillis(0);
        ProductData card = card();
        // If others already hold shares, buying the rest only closes that phase. The card is read
        // again so the second purchase covers a whole new phase. Example: allNeed 5 and nowLeft 3
        // means 3 shares close the old phase, then 5 shares buy the next one entirely.
        if (card.nowLeft < card.allNeed) {
            buy(card);
            card = card();
        }
        buy(card);
        return card.id;
    }

    /**
     * Rows are matched by PrizeResult.productId, the phase id that winACard returns.
     */
    private static View prizeRow(ListView l, int productId) {
        for (int i = 0; i < adapter(l).getCount(); i++)
            if (((PrizeResult) adapter(l).getItem(i)).productId == productId) return row(l, i);
        throw new AssertionError("no prize " + productId);
    }

    private static String prizeButton(ListView l, int productId) {
        return text(prizeRow(l, productId), R.id.wait_text);
    }

    private static ListView prizes(PrizeDeliveryActivity a) throws Exception {
        final ListView l = (ListView) a.findViewById(R.id.send_list);
        // Waits only for an adapter. The row lookups that follow fail if the prize has not arrived
        // yet.
        Backend.waitFor(() -> adapter(l) != null);
        return l;
    }

    @Test
    public void claimAPrizeWithAnAddressAndAShareThenTheShareOrderEntry() throws Exception {
        LuckyServer server = Backend.server();
        login("coin_cat", "cat12345");
        int id;
        // The finally block restores the 5000 ms delay even when winning fails, so later tests
        // meet the delay again.
        try {
            id = winACard(server);
        } finally {
            server.setDrawDelayMillis(5000);
        }
        PrizeDeliveryActivity a = Robolectric.buildActivity(PrizeDeliveryActivity.class).setup().get();
        ListView l = prizes(a);
        assertEquals("立即领奖", prizeButton(l, id));

        // With no address stored, the dialog asks for one. Its positive button starts
        // LogisticsActivity, which the test builds from that intent.
        prizeRow(l, id).findViewById(R.id.wait_text).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("还没有收货地址，请设置物流信息", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LogisticsActivity address = Robolectric.buildActivity(LogisticsActivity.class, next(a)).setup().get();
        type(address, R.id.logistics_name, "张三");
        type(address, R.id.logistics_phone, "13900000707");
        ((TextView) address.findViewById(R.id.logistics_city)).setText("北京市东城区");
        type(address, R.id.logistics_details, "长安街1号");
        click(address, R.id.logistics_save);
        Backend.waitFor(address::isFinishing);

        // With an address saved, the dialog shows the name and the region joined to the details.
        prizeRow(l, id).findViewById(R.id.wait_text).performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        assertTrue(msg, msg.contains("张三") && msg.contains("北京市东城区长安街1号"));
        // Confirming opens the share sheet, and the claim is sent only once a share target is
        // chosen.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SharedDialog);
        // the claim fails with the network gone: the user is told so and may claim again
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The finally block turns the network back on even if the wait fails. A failed claim
        // leaves the claim button as it was.
        Backend.network(false);
        try {
            sheet.findViewById(R.id.shared_wx_friend).performClick();
            Backend.waitFor(() -> "领奖失败，请重新领奖".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Backend.network(true);
        }
        assertEquals("立即领奖", prizeButton(l, id));
        Thread.sleep(1000); // share results within a second of the last one are dropped
        prizeRow(l, id).findViewById(R.id.wait_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a new sheet, not the one from the failed claim.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != sheet && ShadowDialog.getLatestDialog() instanceof SharedDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.shared_wx_friend).performClick();
        Backend.waitFor(() -> "领奖成功，请耐心等待奖品送达".equals(ShadowToast.getTextOfLatestToast()));
        Backend.waitFor(() -> "备货中".equals(prizeButton(l, id)));

        // After the server ships the prize, a new screen loads fresh data. The row shows the share
        // label, the address, the courier and the name.
        server.shipPrize(id);
        PrizeDeliveryActivity again = Robolectric.buildActivity(PrizeDeliveryActivity.class).setup().get();
        ListView l2 = prizes(again);
        String shipped = texts(prizeRow(l2, id));
        assertTrue(shipped, shipped.contains("晒单|") && shipped.contains("北京市东城区长安街1号") && shipped.contains("顺丰速运") && shipped.contains("张三"));
        prizeRow(l2, id).findViewById(R.id.wait_text).performClick();
        Intent post = next(again);
        assertEquals(PublishShareOrder.class.getName(), post.getComponent().getClassName());
        assertEquals(id, ((PrizeResult) post.getSerializableExtra("instance")).productId);
        // A RESULT_OK carrying the id as a string marks the row as shared.
        shadowOf(again).receiveResult(post, Activity.RESULT_OK, new Intent().putExtra("id", String.valueOf(id)));
        assertEquals("已晒单", prizeButton(l2, id));
    }
}
