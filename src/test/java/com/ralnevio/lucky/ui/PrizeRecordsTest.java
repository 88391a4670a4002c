/*
 * Robolectric tests, run against the stub server, cover the address form and city picker, claiming
 * a prize from the win list, publishing and deleting share orders, paging the pay history, a
 * phase's lucky numbers and its draw arithmetic, coupon choice, and the product detail page.
 * Before each test the draw delay is set to 0 and demo_user logs in through UserApi. winPrize then
 * buys a whole card phase and polls the prize list until the win appears. Backend.fresh runs only
 * once for the class, so prizes, share orders, purchases and coupons pile up across tests. Row
 * views are built directly from the unwrapped adapter, and dialogs are driven through
 * ShadowDialog.
 */
package com.ralnevio.lucky.ui;

import static com.ralnevio.lucky.Backend.call;
import static com.ralnevio.lucky.Backend.idle;
import static com.ralnevio.lucky.Backend.next;
import static com.ralnevio.lucky.Backend.text;
import static com.ralnevio.lucky.Backend.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevio.lucky.Backend;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.PayApi;
import com.ralnevio.lucky.api.ProductApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.BonusData;
import com.ralnevio.lucky.api.data.BonusResult;
import com.ralnevio.lucky.api.data.CityData;
import com.ralnevio.lucky.api.data.LogisticsData;
import com.ralnevio.lucky.api.data.PayResultData;
import com.ralnevio.lucky.api.data.PrizeListData;
import com.ralnevio.lucky.api.data.PrizeResult;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.api.data.ProductResult;
import com.ralnevio.lucky.api.data.ShareItemData;
import com.ralnevio.lucky.api.data.ShareOrdersResult;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.ui.activity.BingoActivity;
import com.ralnevio.lucky.ui.activity.CalculateActivity;
import com.ralnevio.lucky.ui.activity.GalleryActivity;
import com.ralnevio.lucky.ui.activity.LogisticsActivity;
import com.ralnevio.lucky.ui.activity.MyShareOrderActivity;
import com.ralnevio.lucky.ui.activity.PayHistoryListActivity;
import com.ralnevio.lucky.ui.activity.PriviewLuckNumberActivity;
import com.ralnevio.lucky.ui.activity.PriviewProductActivity;
import com.ralnevio.lucky.ui.activity.PublishShareOrder;
import com.ralnevio.lucky.ui.activity.SelectBonusActivity;
import com.ralnevio.lucky.ui.view.CityPicker;
import com.ralnevio.lucky.ui.view.WheelView;
import com.ralnevio.lucky.utils.CityHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PrizeRecordsTest {

    @BeforeClass
    public static void freshBackend() throws Exception {
        Backend.fresh();
    }

    /**
     * Runs before every test. With a draw delay of 0 a sold-out phase is drawn at once, and the
     * login must report status 1.
     */
    @Before
    public void login() throws Exception {
        Backend.server().setDrawDelayMillis(0);
        UserData user = call(l -> new UserApi().login("demo_user", "demo123", l));
        assertEquals(1, user.status);
    }

    private static ProductData current(String name) throws Exception {
        // Only the first 10 products are searched. The failure message is the missing name.
        ProductResult list = call(l -> new ProductApi().getProductList(1, 10, l));
        for (ProductData p : list.rows) if (p.name.equals(name)) return p;
        throw new AssertionError(name);
    }

    /** Buys a whole phase of the 5-share card, so the draw makes the user its winner. */
    private static PrizeResult winPrize() throws Exception {
        ProductData card = current("5元话费充值卡");
        // Buys the phase's remaining shares with coupon id 0.
        PayResultData paid = call(l -> new PayApi().pay4Coins(card.id, card.nowLeft, 0, l));
        assertEquals(1, paid.success);
        // The draw finishes asynchronously. The prize list is polled up to 100 times, 20 ms apart,
        // for a row whose productId is this phase's id.
        for (int i = 0; i < 100; i++) {
            PrizeListData prizes = call(l -> new UserApi().getMyPrizeList(1, 15, l));
            for (PrizeResult p : prizes.rows) if (p.productId == card.id) return p;
            Thread.sleep(20);
        }
        throw new AssertionError("no prize");
    }

    private static void drag(View v, float fromY, float toY) {
        // Sends a synthetic gesture at x = 10: a down at fromY, five moves evenly spaced 100 ms
        // apart, and an up at 600 ms. Example: fromY 300 and toY 100 give moves at 260, 220, 180,
        // 140 and 100.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 10, fromY + (toY - fromY) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    /** The screen's own adapter, once its first rows have arrived. */
    private static ListAdapter rows(AdapterView<ListAdapter> list) throws Exception {
        // Unwraps header adapters the same way, so indexes count data items only.
        Backend.waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fillAddress(String details) throws Exception {
        LogisticsActivity a = Robolectric.buildActivity(LogisticsActivity.class).setup().get();
        type(a, R.id.logistics_name, "张三");
        type(a, R.id.logistics_phone, "13900000000");
        // Confirms the picker without moving its wheels, so the region is whatever the picker
        // selects by default.
        a.findViewById(R.id.logistics_city).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.city_confrim).performClick();
        type(a, R.id.logistics_details, details);
        a.findViewById(R.id.logistics_save).performClick();
        Backend.waitFor(a::isFinishing);
    }

    @Test
    public void deliveryAddressIsSetWithTheCityPickerAndChanged() throws Exception {
        LogisticsActivity a = Robolectric.buildActivity(LogisticsActivity.class).setup().get();
        type(a, R.id.logistics_name, "张三");
        // Checks run in order: the phone number first, then the region, each with its own toast
        // and no save.
        a.findViewById(R.id.logistics_save).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(a, R.id.logistics_phone, "13900000000");
        a.findViewById(R.id.logistics_save).performClick();
        assertEquals("请选择所在地区", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.logistics_city).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View picker = ShadowDialog.getLatestDialog().findViewById(R.id.citypicker);
        WheelView province = (WheelView) picker.findViewById(R.id.province);
        // A fifth of the wheel's height counts as one row, so dragging from row 3 to row 1 scrolls
        // two rows. idle(2000) lets the wheel settle before confirming, and the chosen province
        // must be the one whose text starts the city field.
        int h = province.getHeight() / 5;
        drag(province, 3 * h, h);
        idle(2000);
        picker.getRootView().findViewById(R.id.city_confrim).performClick();
        String city = text(a, R.id.logistics_city);
        assertTrue(city, city.startsWith("上海 "));

        type(a, R.id.logistics_details, "南京路1号");
        a.findViewById(R.id.logistics_save).performClick();
        Backend.waitFor(a::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        LogisticsData saved = Preferences.getLogisticsData();
        // The saved city matches the shown text, and the server assigns a positive id.
        assertEquals(city, saved.city);
        assertTrue(saved.id > 0);

        // A second screen is filled from the saved address. Saving an edit keeps the same id, so
        // it updates the address instead of adding one.
        LogisticsActivity b = Robolectric.buildActivity(LogisticsActivity.class).setup().get();
        assertEquals("南京路1号", text(b, R.id.logistics_details));
        type(b, R.id.logistics_details, "南京路2号");
        b.findViewById(R.id.logistics_save).performClick();
        Backend.waitFor(b::isFinishing);
        assertEquals(saved.id, Preferences.getLogisticsData().id);
        assertEquals("南京路2号", Preferences.getLogisticsData().details);
    }

    @Test
    public void eachCityOfTheAddressPickerHasItsOwnAreas() {
        CityHelper helper = new CityHelper();
        Map<String, List<String>> areas = new HashMap<String, List<String>>();
        // Keys each city by province name plus city name, with its areas as strings. Each expected
        // pair checks that the city has an area of its own, e.g. "广东广州" must contain "天河区".
        for (CityData province : helper.getCitys()) {
            for (CityData city : province.area) areas.put(province.name + city.name, helper.convertCity2String(city.area));
        }
        String[][] expected = {{"广东广州", "天河区"}, {"河南许昌", "魏都区"}, {"福建三明", "三元区"}, {"山西朔州", "朔城区"},
                {"安徽宿州", "埇桥区"}, {"江苏泰州", "海陵区"}, {"江西抚州", "临川区"}};
        for (String[] e : expected) assertTrue(e[0] + areas.get(e[0]), areas.get(e[0]).contains(e[1]));
    }

    @Test
    public void cityPickerTakesAProvinceAndAreaWithoutACityName() throws Exception {
        LogisticsActivity a = Robolectric.buildActivity(LogisticsActivity.class).setup().get();
        a.findViewById(R.id.logistics_city).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CityPicker picker = (CityPicker) ShadowDialog.getLatestDialog().findViewById(R.id.citypicker);
        // setDefault gets an empty city name. The shown value still has a city, which the test
        // expects to be the one that holds the given area.
        picker.setDefault("广东", "", "福田区");
        picker.getRootView().findViewById(R.id.city_confrim).performClick();
        assertEquals("广东 深圳 福田区", text(a, R.id.logistics_city));
    }

    @Test
    public void prizeIsClaimedWithAnAddressAndAShareFromTheBingoList() throws Exception {
        PrizeResult prize = winPrize();
        BingoActivity a = Robolectric.buildActivity(BingoActivity.class).setup().get();
        AdapterView<ListAdapter> list = (AdapterView<ListAdapter>) a.findViewById(R.id.bingo_list);
        // Row 0 must be the prize just won, which shows its lucky number and a title built from
        // its phase.
        View row = rows(list).getView(0, null, list);
        assertEquals(prize.result, text(row, R.id.bingo_lucky_number));
        assertEquals("(第" + prize.product.phase + "期)5元话费充值卡", text(row, R.id.bingo_title));

        // With no address yet, the share button leads through a confirm dialog to
        // LogisticsActivity.
        row.findViewById(R.id.bingo_share).performClick();
        confirm();
        assertEquals(LogisticsActivity.class.getName(), next(a).getComponent().getClassName());
        fillAddress("人民路8号");

        // With an address saved, the dialog repeats the name and the details. Confirming opens the
        // share sheet, whose item sends the claim.
        row.findViewById(R.id.bingo_share).performClick();
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(shown, shown.contains("张三") && shown.contains("人民路8号"));
        confirm();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shared_pyq) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.shared_pyq).performClick();
        Backend.waitFor(() -> "领奖成功，请耐心等待奖品送达".equals(ShadowToast.getTextOfLatestToast()));
        // Makes up to 100 list calls until this prize has a takeTime, copying it into the local
        // object.
        for (int i = 0; i < 100 && prize.takeTime == null; i++) {
            PrizeListData prizes = call(l -> new UserApi().getMyPrizeList(1, 15, l));
            for (PrizeResult p : prizes.rows) if (p.productId == prize.productId) prize.takeTime = p.takeTime;
        }
        assertNotNull(prize.takeTime);
    }

    @Test
    public void shareOrderIsPublishedWithAPhotoFromTheGallery() throws Exception {
        PrizeResult prize = winPrize();
        PublishShareOrder a = Robolectric.buildActivity(PublishShareOrder.class,
                new Intent().putExtra("instance", prize)).setup().get();
        assertEquals("(第" + prize.product.phase + "期) 5元话费充值卡", text(a, R.id.publish_title));
        // Checks run in order: empty text first, then a missing picture.
        a.findViewById(R.id.submit_btn).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        type(a, R.id.publish_content, "话费秒到账");
        a.findViewById(R.id.submit_btn).performClick();
        assertEquals("必须上传图片", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.publish_image).performClick();
        // The gallery choice starts an activity for result. The test answers it with a 64×48 PNG
        // written to a temp file, and the delete icon then shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.from_gallery).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        File photo = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.publish_delete_img).getVisibility());

        // Success finishes with RESULT_OK and the productId as a string under "id", the form
        // PrizeDeliveryActivity receives back.
        a.findViewById(R.id.submit_btn).performClick();
        Backend.waitFor(a::isFinishing);
        assertEquals("晒单成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(String.valueOf(prize.productId), shadowOf(a).getResultIntent().getStringExtra("id"));
    }

    @Test
    public void myShareOrderUnderReviewIsListedAndDeleted() throws Exception {
        PrizeResult prize = winPrize();
        ShareOrdersResult before = call(l -> new UserApi().getMyShareOrderList(1, 100, l));
        int mine = before.rows.size();
        // Tops up the user's share orders to 14 and then posts one more. That makes 15 rows, as
        // many as the first page shows.
        for (int i = mine; i < 14; i++) {
            String image = "http://files.lucky.example/img/b_phone.png?" + i;
            Backend.<ShareItemData>call(l -> new UserApi().postSharedOrder(prize.productId, "晒单", image, l));
        }
        ShareItemData posted = call(l -> new UserApi().postSharedOrder(prize.productId, "等待审核的晒单", "http://files.lucky.example/img/p_card.png", l));
        boolean[] inMemory = {false};
        // Fetching through Picasso puts the posted picture in its cache. Each check idles 200 ms
        // so the success callback can run.
        Picasso.with(RuntimeEnvironment.getApplication()).load(posted.image).fetch(new Callback.EmptyCallback() {
            public void onSuccess() { inMemory[0] = true; }
        });
        Backend.waitFor(() -> { idle(200); return inMemory[0]; });
        MyShareOrderActivity a = Robolectric.buildActivity(MyShareOrderActivity.class).setup().get();
        AdapterView<ListAdapter> list = (AdapterView<ListAdapter>) a.findViewById(R.id.list);
        ListAdapter adapter = rows(list);
        int count = adapter.getCount();
        assertEquals(15, count);

        // a row bound again while its first picture is on its way shows the picture of its new order
        View old = adapter.getView(count - 1 - mine, null, list);
        old.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        old.layout(0, 0, 480, old.getMeasuredHeight());
        ImageView img = (ImageView) adapter.getView(0, old, list).findViewById(R.id.my_share_order_item_img);
        for (int i = 0; i < 20; i++) { idle(100); Thread.sleep(50); } // the answer for the first picture comes meanwhile
        Backend.waitFor(() -> img.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) img.getDrawable()).getBitmap();
        assertEquals(shown.getWidth(), shown.getHeight());

        // the page after the last full one is empty; asking again sends nothing and the footer stops
        ListAdapter whole = list.getAdapter();
        // The footer is the last item of the wrapped adapter. The first click loads an empty page
        // and the spinner stops. A second click must not start it again or change the count.
        View footer = whole.getView(whole.getCount() - 1, null, list), spinner = footer.findViewById(R.id.footer_progressbar);
        footer.performClick();
        Backend.waitFor(() -> spinner.getVisibility() != View.VISIBLE);
        footer.performClick();
        idle(100);
        assertNotEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(count, adapter.getCount());
        View row = adapter.getView(0, null, list);
        // Row 0 is the newest order, still under review.
        assertEquals("审核中", text(row, R.id.my_shared_status));
        assertEquals("等待审核的晒单", text(row, R.id.my_share_order_item_desc));
        assertEquals("第" + prize.product.phase + "期5元话费充值卡", text(row, R.id.my_share_order_item_title));

        row.findViewById(R.id.my_share_order_item_img).performClick();
        Intent gallery = next(a);
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("http://files.lucky.example/img/p_card.png", gallery.getStringExtra("url"));

        // Deleting after the confirm dialog leaves one row fewer, and the posted id is gone.
        row.findViewById(R.id.my_shared_order_delete).performClick();
        confirm();
        Backend.waitFor(() -> adapter.getCount() == count - 1);
        for (int i = 0; i < adapter.getCount(); i++) assertNotEquals(posted.id, ((ShareItemData) adapter.getItem(i)).id);
    }

    @Test
    public void payHistoryPagesInTheNextFifteenAtTheBottom() throws Exception {
        ProductData phone = current("Apple iPhone 6s 16G 玫瑰金");
        // 16 one-share purchases push the history past one page of 15. The newest row shows -1 and
        // the purchase label.
        for (int i = 0; i < 16; i++) {
            PayResultData paid = call(l -> new PayApi().pay4Coins(phone.id, 1, 0, l));
            assertEquals(1, paid.success);
        }
        PayHistoryListActivity a = Robolectric.buildActivity(PayHistoryListActivity.class).setup().get();
        AdapterView<ListAdapter> list = (AdapterView<ListAdapter>) a.findViewById(R.id.list);
        ListAdapter adapter = rows(list);
        View row = adapter.getView(0, null, list);
        assertEquals("-1", text(row, R.id.pay_history_value));
        assertEquals("夺宝消费", text(row, R.id.pay_history_which));
        assertEquals(15, adapter.getCount());

        // Drags upward to reach the bottom, up to 20 times with 2 s idles, until a second page
        // arrives.
        for (int i = 0; i < 20 && adapter.getCount() == 15; i++) {
            drag(list, 400, 100);
            idle(2000);
        }
        Backend.waitFor(() -> adapter.getCount() > 15);
    }

    @Test
    public void allLuckyNumbersOfAPhaseAndHowItsDrawWasComputed() throws Exception {
        PriviewLuckNumberActivity before = Robolectric.buildActivity(PriviewLuckNumberActivity.class,
                new Intent().putExtra("instance", current("5元话费充值卡"))).setup().get();
        // Before the win the screen shows its failure view. A tap on it after winPrize reloads and
        // finds the 5 numbers.
        Backend.waitFor(() -> before.findViewById(R.id.empty_failed).getVisibility() == View.VISIBLE);
        PrizeResult prize = winPrize();
        before.findViewById(R.id.empty_failed).performClick();
        assertEquals(5, rows((AdapterView<ListAdapter>) before.findViewById(R.id.priview_numver_grid)).getCount());
        PriviewLuckNumberActivity a = Robolectric.buildActivity(PriviewLuckNumberActivity.class,
                new Intent().putExtra("instance", prize.product)).setup().get();
        AdapterView<ListAdapter> grid = (AdapterView<ListAdapter>) a.findViewById(R.id.priview_numver_grid);
        ListAdapter adapter = rows(grid);
        List<String> numbers = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) numbers.add(((TextView) adapter.getView(i, null, grid)).getText().toString());
        // The numbers are sorted before comparing, so the test does not depend on grid order.
        Collections.sort(numbers);
        assertEquals(Arrays.asList("10000001", "10000002", "10000003", "10000004", "10000005"), numbers);
        assertEquals("第" + prize.product.phase + "期 5元话费充值卡", text(a, R.id.priview_numver_title));
        assertEquals("本期您共有5个夺宝号码", text(a, R.id.priview_numver_summary));

        CalculateActivity c = Robolectric.buildActivity(CalculateActivity.class,
                new Intent().putExtra("instance", prize.product)).setup().get();
        View root = c.getWindow().getDecorView();
        Backend.waitFor(() -> text(root, R.id.calculate_value).length() > 0);
        // Recomputes the draw: the value plus the number before '(' in the phase text, mod the 5
        // shares, plus 10000001. Example: 123 + 4 = 127, 127 % 5 = 2, giving 10000003.
        long num1 = Long.parseLong(text(root, R.id.calculate_value));
        String phase = text(root, R.id.calculate_phase);
        long num2 = Long.parseLong(phase.substring(0, phase.indexOf('(')));
        assertEquals(String.valueOf((num1 + num2) % 5 + 10000001), text(root, R.id.calculate_luck_number));
        assertEquals(prize.result, text(root, R.id.calculate_luck_number));
        // Expanding changes the button label and shows the participation list.
        root.findViewById(R.id.calculate_expand).performClick();
        assertEquals("收起", text(root, R.id.calculate_expand));
        assertEquals(View.VISIBLE, root.findViewById(R.id.calculate_participate_layout).getVisibility());
    }

    @Test
    public void aCouponIsPickedForAPurchaseAndAllAreShownInViewMode() throws Exception {
        ProductData phone = current("Apple iPhone 6s 16G 玫瑰金");
        // Mode 1 chooses a coupon for a purchase of 20 for the given product. Id 0 means no coupon
        // is chosen yet.
        Intent use = new Intent().putExtra("mode", 1).putExtra("id", 0).putExtra("productId", String.valueOf(phone.id)).putExtra("money", 20);
        SelectBonusActivity a = Robolectric.buildActivity(SelectBonusActivity.class, use).setup().get();
        AdapterView<ListAdapter> list = (AdapterView<ListAdapter>) a.findViewById(android.R.id.list);
        ListAdapter adapter = rows(list);
        int pick = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (text(row, R.id.bouns_item_rule).equals("满50元减10元（明天起可用）")) {
                // List positions are passed as i + 1, one ahead of the data index. A coupon not
                // yet valid only raises a toast.
                list.performItemClick(row, i + 1, i);
                assertEquals("还未到使用时间", ShadowToast.getTextOfLatestToast());
            } else if (text(row, R.id.bouns_item_rule).equals("满20元减5元")) {
                pick = i;
            }
        }
        list.performItemClick(adapter.getView(pick, null, list), pick + 1, pick);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        BonusData chosen = (BonusData) shadowOf(a).getResultIntent().getSerializableExtra("instance");
        assertEquals(5, chosen.discount);

        // Reopening with the chosen id marks that row as checked. Tapping it again returns
        // RESULT_OK with no data.
        use.putExtra("id", chosen.id);
        SelectBonusActivity again = Robolectric.buildActivity(SelectBonusActivity.class, use).setup().get();
        AdapterView<ListAdapter> list2 = (AdapterView<ListAdapter>) again.findViewById(android.R.id.list);
        View checked = rows(list2).getView(pick, null, list2);
        assertEquals(View.VISIBLE, checked.findViewById(R.id.bonus_item_checked).getVisibility());
        list2.performItemClick(checked, pick + 1, pick);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertNull(shadowOf(again).getResultIntent());

        // Mode 0 only shows coupons. A tap explains the rule in a toast and leaves the screen
        // open.
        SelectBonusActivity view = Robolectric.buildActivity(SelectBonusActivity.class, new Intent().putExtra("mode", 0)).setup().get();
        AdapterView<ListAdapter> list3 = (AdapterView<ListAdapter>) view.findViewById(android.R.id.list);
        ListAdapter all = rows(list3);
        assertEquals(3, all.getCount());
        list3.performItemClick(all.getView(pick, null, list3), pick + 1, pick);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("这张抵用券须满"));
        assertTrue(!view.isFinishing());

        // a first page holding a used coupon still leads to the second page, also after a pull that failed
        Backend.<UserData>call(l -> new UserApi().register("coupon_holder", "secret1", l));
        Backend.server().giveCoupons("coupon_holder", 13);
        int first = Backend.<BonusResult>call(l -> new UserApi().getAvailBonus(1, 15, "", l)).bonusDatas.get(0).id;
        assertEquals(1, Backend.<PayResultData>call(l -> new ProductApi().pay(phone.id, 1, first, l)).success);
        SelectBonusActivity many = Robolectric.buildActivity(SelectBonusActivity.class, use.putExtra("id", 0)).setup().get();
        ListView list4 = (ListView) many.findViewById(android.R.id.list);
        ListAdapter coupons = rows(list4);
        assertEquals(14, coupons.getCount());
        Backend.failedPage(list4);
        list4.getAdapter().getView(list4.getAdapter().getCount() - 1, null, list4).performClick();
        Backend.waitFor(() -> coupons.getCount() == 15);
    }

    @Test
    public void productPicturePageIsLoaded() throws Exception {
        ProductData phone = current("Apple iPhone 6s 16G 玫瑰金");
        // The detail URL and the type go in as extras. The WebView must load that URL, and the
        // toolbar shows the detail title.
        PriviewProductActivity a = Robolectric.buildActivity(PriviewProductActivity.class,
                new Intent().putExtra("url", phone.product_detail.details).putExtra("type", "focus")).setup().get();
        assertEquals(phone.product_detail.details, shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("图文详情", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
    }
}
