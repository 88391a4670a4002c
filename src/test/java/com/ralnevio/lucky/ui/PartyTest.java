/*
 * Robolectric tests that drive the party screens against a stub server reached through Backend
 * helpers: joining by passcode, creating and paying for a party, running a draw, listing my
 * parties and adding a custom product. The backend is reset once for the whole class, and each
 * test fetches the server handle so it can read or change order state. Helpers prepare state
 * directly through the API: they log in through the real login screen, register throwaway users,
 * look up template ids and create parties. Each test then builds an activity and polls with
 * Backend.waitFor until the asynchronous load shows up, before it checks texts, visibility and
 * started intents. Login and register change which user later screens and API calls act as, so the
 * order of these calls within a test matters.
 */
package com.ralnevio.lucky.ui;

import static com.ralnevio.lucky.Backend.call;
import static com.ralnevio.lucky.Backend.next;
import static com.ralnevio.lucky.Backend.text;
import static com.ralnevio.lucky.Backend.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ralnevio.lucky.Backend;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.PartyApi;
import com.ralnevio.lucky.api.PayApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.CrearePartyResultBase;
import com.ralnevio.lucky.api.data.LogisticsData;
import com.ralnevio.lucky.api.data.PartyData;
import com.ralnevio.lucky.api.data.PartyHomeData;
import com.ralnevio.lucky.api.data.PartyProduct;
import com.ralnevio.lucky.api.data.PayResultData;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.ui.activity.AddCustomProductActivity;
import com.ralnevio.lucky.ui.activity.DisplayWebActivity;
import com.ralnevio.lucky.ui.activity.ForwardActivity;
import com.ralnevio.lucky.ui.activity.LoginActivity;
import com.ralnevio.lucky.ui.activity.MyPartyListActivity;
import com.ralnevio.lucky.ui.activity.PartyCreateActivity;
import com.ralnevio.lucky.ui.activity.PartyDetailActivity;
import com.ralnevio.lucky.ui.activity.PartyHome;
import com.ralnevio.lucky.ui.activity.PartyPay;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.LuckyServer;

/**
 * Each test builds its own activities, but all of them talk to the one backend prepared in
 * freshBackend.
 */
@RunWith(RobolectricTestRunner.class)
public class PartyTest {

    /**
     * Runs once before all tests, so parties created by one test stay on the server for the next;
     * that is why passcodes and user names carry System.nanoTime() to keep them distinct.
     */
    @BeforeClass
    public static void freshBackend() throws Exception {
        Backend.fresh();
    }
    private LuckyServer server;

    /**
     * The handle is needed by the web-pay test, which reads the last order number and marks that
     * order paid.
     */
    @Before
    public void start() throws Exception {
        server = Backend.server();
    }

    /**
     * Signs in through the real LoginActivity UI and blocks until the screen finishes. It then
     * takes the intent the login screen started off the started-activity queue, so a later
     * next(...) call sees the intent of the screen under test instead.
     */
    private static void login(String name, String pw) throws Exception {
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.login_username, name);
        type(a, R.id.login_password, pw);
        a.findViewById(R.id.login_btn).performClick();
        Backend.waitFor(() -> a.isFinishing());
        shadowOf(a).getNextStartedActivity();
    }

    private static void register() throws Exception {
        // Makes a brand-new account with a unique name and stores it through Preferences without
        // any UI. In the tests that use it, the later screens then act as a user with no coins;
        // for example, the pay screen shows 0 coins after register().
        Preferences.saveUserInfo(call(l -> new UserApi().register("party" + System.nanoTime(), "pw123456", l)));
    }

    /**
     * Returns the id of the first home-data product whose name matches. A missing name fails the
     * test with an AssertionError carrying that name.
     */
    private static int template(String name) throws Exception {
        for (PartyProduct p : Backend.<PartyHomeData>call(l -> new PartyApi().getPartHomeData(l)).products) if (p.name.equals(name)) return p.id;
        throw new AssertionError(name);
    }

    /** Creates a party of the snack template as the logged-in user (unpaid unless paid is set). */
    private static PartyProduct party(String nick, String pwd, int count, boolean paid) throws Exception {
        // The product is read from the create result's data.product. Its id is what the detail and
        // pay screens are opened with later.
        int id = template("零食大礼包");
        PartyProduct p = Backend.<CrearePartyResultBase>call(l -> new PartyApi().createParty(id, nick, pwd, "聚会主题", count, 2, 2, l)).data.product;
        // In every paid call here, an existing account has just logged in. Freshly registered
        // users always pass false, because the coin payment must report success == 1.
        if (paid) {
            assertEquals(1, Backend.<PayResultData>call(l -> new PayApi().partyPay4Coins(String.valueOf(p.id), l)).success);
        }
        return p;
    }

    /**
     * Counts only VISIBLE as shown, so both INVISIBLE and GONE read as hidden.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void partyHomeListsCustomSlotAndHotProductsAndNeedsLoginToJoin() throws Exception {
        // No login happens in this test, so the join button further down goes to the login screen
        // instead of opening the join dialog.
        final PartyHome home = Robolectric.buildActivity(PartyHome.class).setup().get();
        final ListView list = (ListView) home.findViewById(R.id.party_home_list);
        Backend.waitFor(() -> list.getAdapter() != null);
        // The ListView wraps its adapter for header views. Unwrapping it puts the custom-product
        // slot at position 0 and the first hot product at 1.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        View empty = rows.getView(0, null, list);
        assertEquals("自定义商品", text(empty, R.id.product_item_title));
        View hot = rows.getView(1, null, list);
        assertEquals("热门商品", text(hot, R.id.product_item_title));
        assertEquals("零食大礼包", text(hot, R.id.product_name));
        assertEquals("¥30", text(hot, R.id.product_item_n_price));
        // With no party joined, the empty view is visible and the "more parties" control stays
        // hidden.
        assertTrue(shown(home, R.id.party_home_empty));
        assertFalse(shown(home, R.id.more_party));

        // Tapping a hot product opens PartyDetailActivity with the template's id in the "id"
        // extra.
        hot.findViewById(R.id.product_item_layout).performClick();
        Intent detail = next(home);
        assertEquals(PartyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(template("零食大礼包"), detail.getIntExtra("id", 0));
        home.findViewById(R.id.party_bottom_join_btn).performClick();
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
    }

    /**
     * Opens the join dialog, fills in nick and passcode, and sends the request without waiting.
     * Callers then poll for a toast or for the party layout.
     */
    private static void join(PartyHome home, String nick, String pwd) {
        home.findViewById(R.id.party_bottom_join_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.party_person_nick)).setText(nick);
        ((EditText) dialog.findViewById(R.id.party_password)).setText(pwd);
        dialog.findViewById(R.id.join_party_request).performClick();
    }

    @Test
    public void joinPartyByPasscodeShowsItInTheHeaderAndAWrongPasscodeFails() throws Exception {
        login("demo_user", "demo123");
        String pwd = "join" + System.nanoTime();
        // The existing account creates and pays for a party of 5 entries. register() then switches
        // to a new user, who is the one joining.
        party("小明", pwd, 5, true);
        register();
        PartyHome home = Robolectric.buildActivity(PartyHome.class).setup().get();
        // A wrong passcode only produces the failure toast, and the home screen keeps its empty
        // state.
        join(home, "小明", "wrong");
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("加入聚会失败 没有找到该聚会", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(home, R.id.party_home_empty));

        join(home, "小明", pwd);
        Backend.waitFor(() -> shown(home, R.id.party_info_layout));
        assertEquals("加入聚会成功", ShadowToast.getTextOfLatestToast());
        assertEquals("聚会主题", text(home, R.id.party_home_subject));
        assertEquals("10000001", text(home, R.id.party_lucky_number));
        // The party was created with a count of 5, and this join takes one entry, which leaves 4.
        assertEquals("剩余：4人次", text(home, R.id.party_already_join));
        assertTrue(shown(home, R.id.more_party));
    }

    /**
     * Builds the pay screen and waits until the balance text has loaded and the default WeChat
     * channel is checked. The controller is returned so callers can drive pause, resume and
     * newIntent.
     */
    private static ActivityController<PartyPay> payScreen(Intent i) throws Exception {
        ActivityController<PartyPay> c = Robolectric.buildActivity(PartyPay.class, i).setup();
        final PartyPay pay = c.get();
        final RadioGroup channels = (RadioGroup) pay.findViewById(R.id.pay_radio_group);
        Backend.waitFor(() -> text(pay, R.id.pay_yuer).contains("余额") && channels.getCheckedRadioButtonId() == R.id.pay_wx_pay);
        return c;
    }

    @Test
    public void createAPartyFromItsTemplateAndPayWithCoins() throws Exception {
        login("demo_user", "demo123");
        final PartyDetailActivity detail = Robolectric.buildActivity(PartyDetailActivity.class,
                new Intent().putExtra("id", template("零食大礼包"))).setup().get();
        // The create button only becomes visible once the template detail has loaded.
        Backend.waitFor(() -> shown(detail, R.id.create_party));
        detail.findViewById(R.id.create_party).performClick();
        Intent form = next(detail);
        assertEquals(PartyCreateActivity.class.getName(), form.getComponent().getClassName());
        final PartyCreateActivity create = Robolectric.buildActivity(PartyCreateActivity.class, form).setup().get();
        String pwd = "coins" + System.nanoTime();
        type(create, R.id.initiator_persion_name, "小红");
        // A count of 1 is rejected on the client with a toast, before any request is made.
        // Retyping 3 then lets the submit go through.
        type(create, R.id.initiator_persion_count, "1");
        type(create, R.id.initiator_password, pwd);
        create.findViewById(R.id.initiator_submit).performClick();
        assertEquals("参与人数必须大于2人", ShadowToast.getTextOfLatestToast());
        type(create, R.id.initiator_persion_count, "3");
        create.findViewById(R.id.initiator_submit).performClick();
        // Creation is asynchronous, so the test polls until PartyCreateActivity has started the
        // next screen.
        Backend.waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);

        Intent next = next(create);
        assertEquals(PartyPay.class.getName(), next.getComponent().getClassName());
        final PartyPay pay = payScreen(next).get();
        assertEquals("零食大礼包", text(pay, R.id.product_title));
        // The template costs 30. The existing account's coins cover all of it, so 30 is taken from
        // coins and 0 is left for another channel.
        assertEquals("总计：30 元", text(pay, R.id.party_total_price));
        assertEquals("30夺宝币", text(pay, R.id.pay_coins));
        assertEquals("0夺宝币", text(pay, R.id.other_pay_value));
        // The balance is captured before paying so the drop can be checked at the end.
        int balance = Preferences.getUserInfo().balance;
        pay.findViewById(R.id.buy_submit).performClick();
        Backend.waitFor(() -> shown(pay, R.id.pay_succ_layout));
        assertEquals("支付成功", text(pay, R.id.pay_title));
        assertTrue(shown(pay, R.id.tell_friends_layout));
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        int id = shadowOf(pay).getResultIntent().getIntExtra("id", 0);

        // Feeds the pay screen's result back into the create screen as if pay had returned. The
        // create screen then finishes and passes the same party id on as its own result.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
        assertTrue(create.isFinishing());
        assertEquals(id, shadowOf(create).getResultIntent().getIntExtra("id", 0));
        // The balance falls by exactly the 30 total.
        assertEquals(balance - 30, Backend.<UserData>call(l -> new UserApi().profile(l)).balance);
    }

    @Test
    public void tooFewCoinsPaysThroughAChannelAndTheOrderStaysUnpaidUntilPaid() throws Exception {
        register();
        String pwd = "chan" + System.nanoTime();
        // A fresh user creates the party unpaid. The pay screen is then opened directly with the
        // "instance" and "pwd" extras, skipping the create form.
        PartyProduct p = party("小刚", pwd, 3, false);
        ActivityController<PartyPay> c = payScreen(new Intent().putExtra("instance", p).putExtra("pwd", pwd));
        final PartyPay pay = c.get();
        // With zero coins, the full 30 falls to the selected channel.
        assertEquals("0夺宝币", text(pay, R.id.pay_coins));
        assertEquals("30夺宝币", text(pay, R.id.other_pay_value));
        // Submitting through the default channel shows the result layout, but only with the
        // "querying payment result" title. The share section stays hidden because the order is not
        // yet paid.
        pay.findViewById(R.id.buy_submit).performClick();
        Backend.waitFor(() -> shown(pay, R.id.pay_succ_layout));
        assertEquals("正在查询支付结果", text(pay, R.id.pay_title));
        assertFalse(shown(pay, R.id.tell_friends_layout));

        // Rebuy goes back to the form. The web channel then opens DisplayWebActivity on a page URL
        // that ends with the order number the server just issued.
        pay.findViewById(R.id.buy_result_rebuy).performClick();
        ((RadioGroup) pay.findViewById(R.id.pay_radio_group)).check(R.id.pay_web_pay);
        pay.findViewById(R.id.buy_submit).performClick();
        Backend.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent web = next(pay);
        assertEquals(DisplayWebActivity.class.getName(), web.getComponent().getClassName());
        String orderNo = server.lastOrderNo();
        assertEquals("http://api.lucky.example/webPay/page/" + orderNo, web.getStringExtra("url"));
        // Pausing and resuming acts as a return from the web page. The order is still unpaid, so
        // the screen keeps showing the querying state.
        c.pause().resume();
        Backend.waitFor(() -> shown(pay, R.id.pay_result_stub));
        assertEquals("正在查询支付结果", text(pay, R.id.pay_title));

        // The order has to be marked paid before the resume that follows. The new intent carries
        // the query URL and the web-pay flag, and the resume after it is what brings in the
        // success title and the share section.
        server.markOrderPaid(orderNo);
        c.newIntent(new Intent().putExtra("url", "http://api.lucky.example/webPay/queryOrder/" + orderNo)
                .putExtra(ForwardActivity.EXTRA_IS_WEB_PAY, true));
        c.pause().resume();
        Backend.waitFor(() -> shown(pay, R.id.tell_friends_layout));
        assertEquals("支付成功", text(pay, R.id.pay_title));
    }

    /**
     * Waits for the given view to become visible. Each caller passes the view that marks the state
     * it expects: the start controls for the owner, the receive button for the winner.
     */
    private static PartyDetailActivity detail(int id, final int waitFor) throws Exception {
        final PartyDetailActivity a = Robolectric.buildActivity(PartyDetailActivity.class, new Intent().putExtra("id", id)).setup().get();
        Backend.waitFor(() -> shown(a, waitFor));
        return a;
    }

    /**
     * Logs in through the UI and then joins through the API. The join must return an assigned
     * number.
     */
    private static void joinAs(String user, String pw, String nick, String pwd) throws Exception {
        login(user, pw);
        assertTrue(Backend.<PartyData>call(l -> new PartyApi().joinParty(nick, pwd, l)).number != null);
    }

    @Test
    public void theOriginatorStartsTheDrawAndAwardsAndTheWinnerReceives() throws Exception {
        login("demo_user", "demo123");
        String pwd = "draw" + System.nanoTime();
        // The existing account creates and pays for a party of 3 entries. It then joins once
        // itself, and the second account joins once, so exactly two entrants can win.
        int id = party("阿强", pwd, 3, true).id;
        joinAs("demo_user", "demo123", "阿强", pwd);
        joinAs("coin_cat", "cat12345", "阿强", pwd);
        // joinAs left the second account signed in, so the owner logs in again before opening the
        // detail.
        login("demo_user", "demo123");
        final PartyDetailActivity owner = detail(id, R.id.start_party_layout);
        assertEquals("零食大礼包", text(owner, R.id.initiator_product_name));
        // Starting the draw and awarding the prize each need a confirm tap in a dialog. After the
        // award, the award button hides and the screen sets RESULT_OK.
        owner.findViewById(R.id.start_now).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Backend.waitFor(() -> shown(owner, R.id.bingo_layout));
        String winner = text(owner, R.id.winner_user);
        assertTrue(winner.equals("幸运星") || winner.equals("招财猫"));
        assertEquals("颁奖", text(owner, R.id.prize_gift));
        owner.findViewById(R.id.prize_gift).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Backend.waitFor(() -> !shown(owner, R.id.prize_gift));
        assertEquals(Activity.RESULT_OK, shadowOf(owner).getResultCode());

        // The receive step has to run as whichever entrant won, so the second account is signed in
        // only if it was drawn.
        if (winner.equals("招财猫")) login("coin_cat", "cat12345");
        LogisticsData address = new LogisticsData();
        address.name = "张三";
        address.phone = "13800000009";
        address.details = "北京市朝阳区1号";
        Preferences.saveLogisticsData(address);
        final PartyDetailActivity won = detail(id, R.id.receive_gift);
        assertEquals("领奖", text(won, R.id.receive_gift));
        won.findViewById(R.id.receive_gift).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, the label switches to the received text and the button is
        // disabled.
        Backend.waitFor(() -> "已领奖".equals(text(won, R.id.receive_gift)));
        assertFalse(won.findViewById(R.id.receive_gift).isEnabled());
    }

    @Test
    public void myPartyListShowsMyPartiesAndOpensOne() throws Exception {
        register();
        int id = party("小美", "mine" + System.nanoTime(), 4, false).id;
        final MyPartyListActivity a = Robolectric.buildActivity(MyPartyListActivity.class).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.list);
        Backend.waitFor(() -> list.getAdapter() != null);
        // A freshly registered user has exactly one party, so the unwrapped adapter holds a single
        // row.
        assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        // This reads the outer adapter, where the header sits at position 0, so the first party
        // row is at 1.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("零食大礼包", text(row, R.id.my_party_product_name));
        assertEquals("聚会主题", text(row, R.id.my_party_subject));
        assertTrue(text(row, R.id.my_party_owner).contains("小美"));
        list.performItemClick(row, 1, 0);
        Intent opened = next(a);
        assertEquals(id, opened.getIntExtra("id", 0));

        // 15 more parties make 16 in all. The OK result makes the list reload: 1 header, 15 rows
        // of the first page and 1 footer give 17, and tapping the footer fetches the 16th for 18.
        for (int i = 0; i < 15; i++) party("小美", "more" + i + System.nanoTime(), 4, false);
        shadowOf(a).receiveResult(opened, Activity.RESULT_OK, null);
        Backend.waitFor(() -> list.getCount() == 1 + 15 + 1);
        footer(list).performClick();
        Backend.waitFor(() -> list.getCount() == 1 + 16 + 1);
    }

    /**
     * The footer is the last row of the outer adapter, so this relies on the list having a footer
     * view.
     */
    private static View footer(ListView list) {
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    @Test
    public void partyDetailPagesItsParticipantsAndOneWithoutAnIdCloses() throws Exception {
        Robolectric.buildActivity(PartyDetailActivity.class).create().destroy(); // no id: it finishes in onCreate
        login("demo_user", "demo123");
        String pwd = "page" + System.nanoTime();
        // A count of 20 leaves room for the 16 joins below. Each join comes from a newly
        // registered user.
        int id = party("阿宝", pwd, 20, true).id;
        for (int i = 0; i < 16; i++) {
            register();
            Backend.<PartyData>call(l -> new PartyApi().joinParty("阿宝", pwd, l));
        }
        PartyDetailActivity a = Robolectric.buildActivity(PartyDetailActivity.class, new Intent().putExtra("id", id)).setup().get();
        // The participant list belongs to a fragment that exists only after the party detail
        // arrives, so the test polls joinList. The first page shows 15 of 16 participants, plus 1
        // header and 1 footer.
        Backend.waitFor(() -> joinList(a) != null && joinList(a).getCount() == 1 + 15 + 1);
        ListView list = joinList(a);
        footer(list).performClick();
        Backend.waitFor(() -> list.getCount() == 1 + 16 + 1);
        // After loading the last participant, the footer goes back to its idle "pull up to load
        // more" hint.
        assertEquals("上拉加载更多", text(footer(list), R.id.footer_hint_text));
    }

    /**
     * Looks through the support fragments for a JoinPartyFragment that already has its view. It
     * returns null until that fragment exists, so callers can keep polling.
     */
    private static ListView joinList(PartyDetailActivity a) {
        java.util.List<android.support.v4.app.Fragment> fragments = a.getSupportFragmentManager().getFragments();
        if (fragments == null) return null; // no pages yet: the party detail has not arrived
        for (android.support.v4.app.Fragment f : fragments)
            if (f instanceof PartyDetailActivity.JoinPartyFragment && f.getView() != null) return (ListView) f.getView().findViewById(R.id.list);
        return null;
    }

    @Test
    public void addACustomProductWithAPhotoAndSeeItOnPartyHome() throws Exception {
        register();
        final AddCustomProductActivity a = Robolectric.buildActivity(AddCustomProductActivity.class).setup().get();
        type(a, R.id.product_name, "我的台灯");
        // With no photo chosen, submit reports the missing image, even though an oversized price
        // is typed.
        type(a, R.id.product_price, "99999999999");
        a.findViewById(R.id.submit_btn).performClick();
        assertEquals("必须上传一张商品图片", ShadowToast.getTextOfLatestToast());
        // Camera, then gallery in the chooser dialog, starts a pick for result; the test captures
        // that pick intent.
        a.findViewById(R.id.add_product_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_gallery).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // A real 40x40 JPEG is written so the returned file Uri points at actual image data.
        File photo = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Once a photo is set, the camera button is hidden. Valid name and price are then entered,
        // and submit finishes the screen with RESULT_OK.
        assertFalse(shown(a, R.id.add_product_camera));
        type(a, R.id.product_name, "我的台灯");
        type(a, R.id.product_price, "45");
        a.findViewById(R.id.submit_btn).performClick();
        Backend.waitFor(() -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        PartyHome home = Robolectric.buildActivity(PartyHome.class).setup().get();
        final ListView list = (ListView) home.findViewById(R.id.party_home_list);
        Backend.waitFor(() -> list.getAdapter() != null);
        // The new custom product now fills row 0 of the wrapped adapter, where the empty custom
        // slot used to be, with its price shown as ¥45.
        View mine = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
        assertEquals("我的台灯", text(mine, R.id.product_name));
        assertEquals("¥45", text(mine, R.id.product_item_n_price));
    }
}
