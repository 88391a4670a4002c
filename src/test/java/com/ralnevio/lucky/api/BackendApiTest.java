/*
 * Drives the app's API classes against a stub backend server, reached through the Backend test
 * helper, and checks each answer against the server's own rules. In these tests Backend.call
 * yields the parsed data of a request, and Backend.answer yields the whole response, for when the
 * test needs the error or the result code. Login and session tests rest on the cookie kept in
 * Preferences, so later calls run as whichever user last logged in or registered. The coin
 * purchase test ties the pay, product and calculation routes together and recomputes the draw from
 * the returned records. The stats tests read the events the server has received, filtered by app
 * id and start time.
 */
package com.ralnevio.lucky.api;

import static com.ralnevio.lucky.Backend.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.ralnevio.lucky.Backend;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.api.data.CalculateData;
import com.ralnevio.lucky.api.data.LuckyDetailData;
import com.ralnevio.lucky.api.data.OrderInfo;
import com.ralnevio.lucky.api.data.PayResultData;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.api.data.ProductResult;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.api.data.UserParticipationData;
import com.ralnevio.lucky.utils.ImageUtils;
import com.teltanor.android.stats.TeltaNor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import stubserver.LuckyServer;

@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {
    /**
     * Time the class began, so stats events left by earlier runs are not counted as this run's.
     */
    private static long started;
    private final UserApi users = new UserApi();
    private final ProductApi products = new ProductApi();
    private final PayApi pay = new PayApi();

    // Runs before the first test's Application, so its stats events already go through the proxy.
    @BeforeClass
    public static void startBackend() throws Exception {
        started = System.currentTimeMillis();
        Backend.fresh();
    }

    private static int status(VolleyError error) {
        return error.networkResponse.statusCode;
    }

    /**
     * Runs register, then a charge order for the coins, then a paid check that must first say in
     * progress, then the stub marks the order paid and the check must say success. The in-progress
     * check has to come before markOrderPaid, or that state would never be seen. The profile is
     * read last so its balance includes the charge.
     */
    private UserData newUserWithCoins(String name, int coins) throws Exception {
        assertEquals(1, Backend.<UserData>call(l -> users.register(name, "pw1", l)).status);
        OrderInfo order = call(l -> pay.queryPrepareWxOrder(coins, 0, 0, PayApi.TYPE_CHARGE, 0, 0, l));
        assertEquals(PayResultData.STATUS_PROGRESS, Backend.<PayResultData>call(l -> pay.queryWXPayResult(order.outTradeNo, l)).code);
        Backend.server().markOrderPaid(order.outTradeNo);
        assertEquals(PayResultData.STATUS_SUCCESS, Backend.<PayResultData>call(l -> pay.queryWXPayResult(order.outTradeNo, l)).code);
        return call(l -> users.profile(l));
    }

    @Test
    public void anonymousLoginRegisterLoginAndATakenName() throws Exception {
        // Empty name and password give an anonymous account, and the server still opens a session
        // with an sid cookie.
        UserData guest = call(l -> users.login("", "", l));
        assertTrue(guest.isAnonymous);
        assertTrue(Preferences.getCookie().startsWith("sid="));
        assertEquals(guest.id, Backend.<UserData>call(l -> users.profile(l)).id);

        String name = "user_" + System.nanoTime();
        UserData registered = call(l -> users.register(name, "secret", l));
        assertFalse(registered.isAnonymous);
        // A second register with a taken name fails with HTTP 409, so answer is used to read the
        // error rather than the data.
        assertEquals(409, status(Backend.<UserData>answer(l -> users.register(name, "other", l)).error));
        // A wrong password is not an HTTP error; the body comes back with status 0.
        assertEquals(0, Backend.<UserData>call(l -> users.login(name, "wrong", l)).status);
        // Clearing the cookie drops the session, so the matching id below can only come from
        // logging in with the name and password.
        Preferences.setCookie("");
        UserData back = call(l -> users.login(name, "secret", l));
        assertEquals(1, back.status);
        assertEquals(registered.id, back.id);
        assertEquals(name, Backend.<UserData>call(l -> users.profile(l)).username);
    }

    @Test
    public void productListAndDetail() throws Exception {
        List<ProductData> rows = Backend.<ProductResult>call(l -> products.getProductList(1, 10, l)).rows;
        assertEquals(10, rows.size());
        ProductData first = rows.get(0);
        assertEquals("5元话费充值卡", first.name);
        LuckyDetailData detail = call(l -> products.getDetail(first.id, l));
        assertEquals(first.id, detail.product.id);
        assertEquals(5, detail.product.allNeed);
        assertTrue(detail.product.product_detail.thumbnail.startsWith("http://files.lucky.example/"));
    }

    /**
     * Takes the id from the first page of the list, then re-reads the detail so nowLeft and phase
     * are current after earlier purchases.
     */
    private ProductData current(int index) throws Exception {
        int id = Backend.<ProductResult>call(l -> products.getProductList(1, 10, l)).rows.get(index).id;
        return Backend.<LuckyDetailData>call(l -> products.getDetail(id, l)).product;
    }

    private PayResultData buy(int id, int count) throws Exception {
        return call(l -> pay.pay4Coins(id, count, 0, l));
    }

    @Test
    public void buyingWithCoinsDebitsAndASoldOutPhaseIsDrawnByTheRule() throws Exception {
        // The server delays each draw, so the calculation below is polled until its result is
        // filled in.
        Backend.server().setDrawDelayMillis(300);
        UserData me = newUserWithCoins("buyer_" + System.nanoTime(), 12);
        assertEquals(12, me.balance);
        ProductData card;
        int balance = 12;
        // Each pass buys everything left in the open phase and debits that many coins. The loop
        // ends on a pass where nowLeft equaled allNeed, so the last sold-out phase was bought
        // wholly by this user. With allNeed 5 and 2 left at first, the user buys 2 (balance 10),
        // loops, then buys 5 (balance 5) and stops. A partial phase has at most 4 left, so 12
        // coins cover both passes.
        do { // sell out the open phase of the card, then buy a fresh one alone
            card = current(0);
            PayResultData bought = buy(card.id, card.nowLeft);
            balance -= card.nowLeft;
            assertEquals(PayResultData.STATUS_SUCCESS, bought.code);
            assertEquals(card.nowLeft, bought.luckyNumbers.size());
            assertEquals(balance, bought.balance);
        } while (card.nowLeft < card.allNeed);
        assertEquals(balance, Backend.<UserData>call(l -> users.profile(l)).balance);
        // Asking for one more unit than the balance must be refused with BALANCE_NOT_ENOUGH and
        // leave the balance as it was.
        PayResultData poor = buy(current(3).id, balance + 1);
        assertEquals(PayResultData.BALANCE_NOT_ENOUGH, poor.code);
        assertEquals(balance, Backend.<UserData>call(l -> users.profile(l)).balance);

        final int id = card.id;
        // One-element array, so the lambda can keep the last calculation it fetched.
        final CalculateData[] calc = new CalculateData[1];
        Backend.waitFor(() -> (calc[0] = Backend.<CalculateData>call(l -> products.getCalculate(String.valueOf(id), l))).prize_result.result != null);
        List<UserParticipationData> records = calc[0].participation_records;
        long num1 = 0;
        for (UserParticipationData row : records) {
            num1 += row.timeToNumber;
        }
        // The draw uses at most 50 records, and the newest purchase, by this user, must come
        // first.
        assertTrue(records.size() <= 50);
        assertEquals(me.id, records.get(0).user.id);
        assertEquals(num1, calc[0].prize_result.num1);
        // The winning number is (num1 + num2) mod allNeed + 10000001: with num1 100, num2 7 and
        // allNeed 5, 107 mod 5 is 2, giving 10000003.
        assertEquals(String.valueOf((num1 + Long.parseLong(calc[0].prize_result.num2)) % card.allNeed + 10000001),
                calc[0].prize_result.result);
        LuckyDetailData after = call(l -> products.getDetail(id, l));
        assertEquals(calc[0].prize_result.result, after.result.result);
        assertEquals(me.id, after.result.user.id);
        assertEquals(card.phase + 1, after.nextProduct.phase);
        // Claiming the prize answers with result code 0.
        assertEquals(0, Backend.<Void>answer(l -> users.takePrize(id, l)).result.code);
    }

    @Test
    public void partyOrderQueryReachesItsRoute() throws Exception {
        // An unknown party order id gives HTTP 404, and the body carries the server's message.
        VolleyError error = Backend.<PayResultData>answer(l -> pay.partyPayResultQuery(987654, l)).error;
        assertEquals(404, status(error));
        assertTrue(new String(error.networkResponse.data, "UTF-8").contains("订单不存在"));
    }

    @Test
    public void uploadedImageIsServedBack() throws Exception {
        File png = File.createTempFile("upload-", ".png"), got = File.createTempFile("upload-", ".jpg");
        Files.copy(LuckyServer.class.getResourceAsStream("/stubserver/p_card.png"), png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Logs in anonymously first, so the upload runs with a session.
        Backend.<UserData>call(l -> users.login("", "", l));
        UserData up = call(l -> users.uploadLargeImg(png.getPath(), l));
        // The served bytes must equal the app's own screen-sized compression of the source, and
        // decoding them must keep the source width.
        Files.copy(new URL(up.fileName).openStream(), got.toPath(), StandardCopyOption.REPLACE_EXISTING);
        byte[] served = Files.readAllBytes(got.toPath());
        assertArrayEquals(ImageUtils.compressImage2Screen(png.getPath()), served);
        assertEquals(BitmapFactory.decodeFile(png.getPath()).getWidth(), BitmapFactory.decodeByteArray(served, 0, served.length).getWidth());
    }

    @Test
    public void theApplicationsStatsEventsReachTheServer() throws Exception {
        // Passes once an ads_start event stamped at or after the class start, under the app id the
        // application uses, has reached the server.
        Backend.waitFor(() -> {
            for (JsonObject e : Backend.server().statsEvents()) {
                JsonObject ev = e.getAsJsonObject("event");
                if (ev != null && "ads_start".equals(ev.get("eventId").getAsString()) && ev.get("timestamp").getAsLong() >= started
                        && "YOUR_STATS_APP_ID".equals(e.get("appId").getAsString())) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Looks for an event of this app id that carries a history field whose JSON text contains the
     * event id; the match is a plain substring test on the serialized history.
     */
    private static boolean historySent(String appId, String eventId) throws Exception {
        for (JsonObject e : Backend.server().statsEvents()) {
            if (appId.equals(e.get("appId").getAsString()) && e.has("history")
                    && e.get("history").toString().contains("\"eventId\":\"" + eventId + "\"")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void statsEventSavedWhileTheHistoryIsSentIsKeptForTheNextStart() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // A fresh app id per run, so history saved by an earlier run cannot satisfy the checks.
        String app = "stats_" + System.nanoTime();
        // Stats history is stored in this preferences file under the key appId + "_history".
        SharedPreferences saved = ctx.getSharedPreferences("ads_data_statistics", Context.MODE_PRIVATE);
        try {
            // The second init sends the history holding "first", and "second" is logged while that
            // send is in flight. The test waits until "first" has reached the server and has left
            // the saved history, so "second" must still be kept, and the third init has to send
            // it.
            TeltaNor.initWithAppId(ctx, app, TeltaNor.ReportPolicy.BATCH, true);
            TeltaNor.onEvent(ctx, "first");
            TeltaNor.initWithAppId(ctx, app, TeltaNor.ReportPolicy.BATCH, true);
            TeltaNor.onEvent(ctx, "second");
            Backend.waitFor(() -> historySent(app, "first") && !saved.getString(app + "_history", "").contains("first"));
            TeltaNor.initWithAppId(ctx, app, TeltaNor.ReportPolicy.BATCH, true);
            Backend.waitFor(() -> historySent(app, "second"));
        } finally {
            // Returns this app id to the REALTIME policy even when a wait fails.
            TeltaNor.initWithAppId(ctx, app, TeltaNor.ReportPolicy.REALTIME, true);
        }
    }
}
