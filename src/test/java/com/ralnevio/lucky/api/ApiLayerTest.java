package com.ralnevio.lucky.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.ralnevio.lucky.Backend;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.api.data.LogisticsData;
import com.ralnevio.lucky.api.data.PartyData;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.utils.EnvironmentUtil;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.ralnevio.lucky.utils.JsonUtils;
import com.ralnevio.lucky.utils.Utils;
import com.teltanor.android.stats.AdsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiLayerTest {

    private static <T> Response<Result<T>> parse(String url, String body, Map<String, String> headers, Class<T> clazz) throws Exception {
        SimpleRequest<T> request = new SimpleRequest<T>(Request.Method.GET, url, null, null, null, clazz);
        return request.parseNetworkResponse(new NetworkResponse(200, body.getBytes("UTF-8"), headers, false));
    }

    @Test
    public void simpleRequestParsesOneObjectAndStoresTheCookie() throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("set-cookie", "sid=abc; Path=/");
        Response<Result<UserData>> resp = parse("http://api.lucky.example/users/login",
                "{\"code\":3,\"message\":\"登录\",\"status\":1,\"username\":\"张三\",\"balance\":12}", headers, UserData.class);
        assertEquals(3, resp.result.code);
        assertEquals("登录", resp.result.message);
        assertEquals(1, resp.result.data.status);
        assertEquals("张三", resp.result.data.username);
        assertEquals(12, resp.result.data.balance);
        assertEquals("sid=abc", Preferences.getCookie());

        Response<Result<Void>> logout = parse("http://api.lucky.example/users/logout", "not json", headers, Void.class);
        assertTrue(logout.isSuccess());
        assertNull(logout.result.data);

        Response<Result<UserData>> array = parse("http://api.lucky.example/users/profile", "[1]", headers, UserData.class);
        assertTrue(array.error instanceof ParseError);
    }

    @Test
    public void preferencesKeepPasswordAndNicknameAndNeedANameForUserAndAddress() {
        assertNull(Preferences.getUserInfo());
        assertNull(Preferences.getLogisticsData());
        UserData user = new UserData();
        user.username = "u1";
        user.password = "p1";
        user.nickname = "n1";
        Preferences.saveUserInfo(user);
        UserData update = new UserData();
        update.username = "u1";
        update.balance = 5;
        Preferences.saveUserInfo(update);
        UserData stored = Preferences.getUserInfo();
        assertEquals("p1", stored.password);
        assertEquals("n1", stored.nickname);
        assertEquals(5, stored.balance);

        LogisticsData address = new LogisticsData();
        address.phone = "13800000000";
        Preferences.saveLogisticsData(address);
        assertNull(Preferences.getLogisticsData());
        address.name = "李四";
        Preferences.saveLogisticsData(address);
        assertEquals("13800000000", Preferences.getLogisticsData().phone);
    }

    @Test
    public void jsonUtilsHonoursSerializedName() {
        LogisticsData data = JsonUtils.fromJson("{\"contact\":\"王五\",\"id\":7}", LogisticsData.class);
        assertEquals("王五", data.name);
        assertEquals(7, data.id);
        assertTrue(JsonUtils.toJson(data).contains("\"contact\":\"王五\""));
    }

    @Test
    public void uploadRequestIsAMultipartPost() throws Exception {
        File file = File.createTempFile("avatar", ".png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();
        Request.UploadParam param = new Request.UploadParam();
        param.mime = "image/png";
        param.fileKey = "file";
        param.uploadFile = file;
        Map<String, String> form = new HashMap<String, String>();
        form.put("token", "t1");
        SimpleRequest<UserData> request = new UserApi().genUploadRequest("http://files.lucky.example/file/upload",
                UserData.class, param, form, null);
        assertEquals(Request.Method.POST, request.getMethod());
        assertTrue(request.getBodyContentType().startsWith("multipart/form-data; boundary="));
        assertNull(request.getHeaders().get("Content-type"));
        String boundary = request.getBodyContentType().substring("multipart/form-data; boundary=".length());
        String body = new String(request.getBody(), "ISO-8859-1");
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\nt1\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: image/png\r\n\r\n\u0001\u0002\u0003\r\n--" + boundary + "--\r\n", body);
    }

    @Test
    public void gmtDatesTheParserCannotReadShowNothing() {
        assertEquals("", Utils.formatDataGMT("2016/05/20T12:00:00Z"));
        assertEquals("", Utils.formatDataGMTDay("20160520T120000Z"));
    }

    @Test
    public void partyDataWithItsLuckyNumberSerializes() throws Exception {
        PartyData party = JsonUtils.fromJson("{\"number\":\"1\",\"luckyNumber\":{\"result\":\"10000003\"}}", PartyData.class);
        ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
        out.writeObject(party);
        out.close();
    }

    @Test
    public void deviceHelpersReadOperatorsAndMissingIds() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7, 9);
        shadowOf(tm).setCellLocation(cell);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        EnvironmentUtil.init(app, "agent " + System.nanoTime());
        shadowOf(tm).setNetworkOperator("4600");
        assertArrayEquals(new String[]{"9", "", "", "7", "gsm"}, EnvironmentUtil.getInstance().getCellInfo());
        shadowOf(tm).setNetworkOperator("310260");
        assertArrayEquals(new String[]{"9", "310", "260", "7", "gsm"}, EnvironmentUtil.getInstance().getCellInfo());
        assertArrayEquals(new String[]{"310", "260"}, AdsUtils.getMccMnc(app));

        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress(null);
        assertNull(AdsUtils.getMacAddress(app));
        shadowOf(tm).setReadPhoneStatePermission(false);
        assertNull(AdsUtils.getIMEI(app));
        assertNull(AdsUtils.getIMSI(app));
    }

    @Test
    public void imageDiskCacheKeepsItsFileCount() throws Exception {
        DiskCache cache = ImageLoaderCreateor.getUniversalIimageLoader().getDiskCache();
        for (int i = 0; i <= 2000; i++) {
            cache.save("http://files.lucky.example/cache/" + i + ".png", new ByteArrayInputStream(new byte[]{1}), null);
        }
        Backend.waitFor(() -> cache.getDirectory().listFiles(f -> !f.getName().startsWith("journal")).length <= 2000);
    }
}
