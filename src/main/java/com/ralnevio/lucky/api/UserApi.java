/*
 * Calls the account, address, prize, share-order, phone-verification and promotion endpoints of
 * the lucky service. Each public call builds a URL and, where needed, a JSON body. The body comes
 * either from a small holder class serialized with JsonUtils or from a string assembled with
 * JSONObject.quote. The call then hands everything to a BaseApi perform*Request helper with the
 * listener and the class the reply is decoded into. The cancel* methods rebuild the same URL
 * string the matching request used and pass it to cancel, and several calls add the device's IMEI
 * and Android ID from Utils.
 */
package com.ralnevio.lucky.api;

import android.annotation.SuppressLint;

import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.api.data.AddressResultData;
import com.ralnevio.lucky.api.data.BindResult;
import com.ralnevio.lucky.api.data.BingoData;
import com.ralnevio.lucky.api.data.BonusResult;
import com.ralnevio.lucky.api.data.CheckResultData;
import com.ralnevio.lucky.api.data.LogisticsData;
import com.ralnevio.lucky.api.data.PayHistoryData;
import com.ralnevio.lucky.api.data.PrizeListData;
import com.ralnevio.lucky.api.data.PromotionData;
import com.ralnevio.lucky.api.data.ShareItemData;
import com.ralnevio.lucky.api.data.ShareOrdersResult;
import com.ralnevio.lucky.api.data.TaskData;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.shared.ShareInfo;
import com.ralnevio.lucky.utils.ImageUtils;
import com.ralnevio.lucky.utils.JsonUtils;
import com.ralnevio.lucky.utils.RLog;
import com.ralnevio.lucky.utils.Utils;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class UserApi extends BaseApi {

	/**
	 * Holder serialized into the body of registerByPhone; any field left unset stays null.
	 */
	private static class PhoneReg {
		String androidid;
		String imei;
		String vcode;
		String phone;
		String password;
	}

	private static class SharedParam {
		String description;
		int productId;
		String imageUrl;
	}

	/**
	 * Nested in PhoneReg2 as its device field, so the signed payload carries the two identifiers
	 * as a sub-object rather than as top-level fields.
	 */
	private class DeviceInfo {
		String imei;
		String androidid;
	}

	private class PhoneReg2 {
		String time;
		String phone;
		DeviceInfo device;
		String appv;
	}

	/**
	 * Sends username, password, IMEI and Android ID as a JSON body; login builds the identical
	 * body and differs only in the URL. getBytes() uses the platform default charset, which on
	 * Android is UTF-8.
	 */
	public void register(String uname, String pass, ResponseListener<UserData> listener) {
		UserData user = new UserData();
		user.username = uname;
		user.password = pass;
		user.imei = Utils.getIMEI();
		user.androidid = Utils.getAndroidId();
		String strBody = JsonUtils.toJson(user);
		byte[] body = strBody.getBytes();
		performPostRequest("http://api.lucky.example/users/register", body, JOSN_CONTENT_TYPE, listener, UserData.class);
	}

	public void login(String uname, String pass, ResponseListener<UserData> listener) {
		UserData user = new UserData();
		user.username = uname;
		user.password = pass;
		user.imei = Utils.getIMEI();
		user.androidid = Utils.getAndroidId();
		String strBody = JsonUtils.toJson(user);
		byte[] body = strBody.getBytes();
		performPostRequest("http://api.lucky.example/users/login", body, JOSN_CONTENT_TYPE, listener, UserData.class);
	}

	public void getMyPrizeList(int page, int limit, ResponseListener<PrizeListData> listener) {
		// Page is formatted with %d and limit with %s, and both print the same decimal text for an
		// int: page 2 with limit 20 gives page=2&rows=20.
		String url = String.format("http://api.lucky.example/participation/prize?page=%d&rows=%s", page, limit);

		performGetRequest(url, listener, PrizeListData.class);
	}

	public void getUserPrizeList(String ownid, int page, int limit, ResponseListener<PrizeListData> listener) {
		String url = String.format("http://api.lucky.example/participation/prize?page=%d&rows=%s", page, limit);
		// Same listing as getMyPrizeList, with ownid appended as given to select another user's
		// prizes.
		url += "&ownid=" + ownid;
		performGetRequest(url, listener, PrizeListData.class);
	}

	public void saveLogistics(LogisticsData data, ResponseListener<LogisticsData> listener) {
		String param = JsonUtils.toJson(data);
		byte[] body = param.getBytes();
		RLog.d("save logistics " + param);
		performPostRequest("http://api.lucky.example/addresses", body, JOSN_CONTENT_TYPE, listener, LogisticsData.class);
	}

	public void modifyLogistics(LogisticsData data, ResponseListener<LogisticsData> listener) {
		String param = JsonUtils.toJson(data);
		byte[] body = param.getBytes();
		RLog.d("modify logistics " + param);
		// The address id goes into the path, so data.id must be set; the whole object is also sent
		// as the body.
		performPutRequest("http://api.lucky.example/addresses/" + data.id, body, JOSN_CONTENT_TYPE, listener,
				LogisticsData.class);
	}

	public void getPayHistory(int page, int limit, ResponseListener<PayHistoryData> listener) {
		// cost=1 is fixed in the query of every call.
		String url = String.format("http://api.lucky.example/transactions?page=%s&rows=%s&cost=1", page, limit);
		performGetRequest(url, listener, PayHistoryData.class);
	}

	/**
	 * Sends the file at path as one multipart part under the key file, labelled image/png whatever
	 * its contents, with no extra form fields.
	 */
	public void uploadImg(String path, ResponseListener<UserData> listener) {
		Request.UploadParam upparam = new Request.UploadParam();
		upparam.mime = "image/png";
		upparam.fileKey = "file";
		upparam.uploadFile = new File(path);
		performUploadRequest("http://files.lucky.example/file/upload", upparam, null, listener, UserData.class);
	}

	public void uploadLargeImg(String path, ResponseListener<UserData> listener) {
		Request.UploadParam upparam = new Request.UploadParam();
		upparam.mime = "image/png";
		upparam.fileKey = "file";
		upparam.uploadFile = new File(path);
		// Unlike uploadImg, this also sets in to the stream returned by
		// ImageUtils.compressImage2Screen, while uploadFile still names the original path.
		upparam.in = ImageUtils.compressImage2Screen(path);
		RLog.d("upload img " + upparam.in);
		performUploadRequest("http://files.lucky.example/file/upload", upparam, null, listener, UserData.class);
	}

	public void postAvatar2Server(String file, ResponseListener<Void> listener) {
		// JSONObject.quote escapes the value and adds the surrounding quotes, so a name containing
		// quotes or backslashes still gives valid JSON. String.valueOf turns a null argument into
		// the text null before quoting.
		performPutRequest("http://api.lucky.example/users/profile",
				("{\"headImgUrl\":" + JSONObject.quote(String.valueOf(file)) + "}").getBytes(),
				JOSN_CONTENT_TYPE, listener, Void.class);
	}

	public void modifyUserNick(String nick, ResponseListener<UserData> listener) {
		performPutRequest("http://api.lucky.example/users/profile",
				("{\"nickname\":" + JSONObject.quote(String.valueOf(nick)) + "}").getBytes(),
				JOSN_CONTENT_TYPE, listener, UserData.class);
	}

	public void profile(ResponseListener<UserData> listener) {
		performGetRequest("http://api.lucky.example/users/profile", listener, UserData.class);
	}

	public void getAddress(ResponseListener<AddressResultData> listener) {

		// Always asks for the first page of 15 addresses; the query key here is row, where the
		// other list calls use rows.
		String url = String.format("http://api.lucky.example/addresses?page=%s&row=%s", 1, 15);
		performGetRequest(url, listener, AddressResultData.class);
	}

	public void cancelLogin() {
		cancel("http://api.lucky.example/users/login");
	}

	public void cancelBond(String userName) {
		// Builds the same URL as checkBond for the same userName.
		cancel(String.format("http://api.lucky.example/users/checkBond?username=%s", userName));
	}

	public void cancelRegister() {
		cancel("http://api.lucky.example/users/register");
	}

	public void cancelSaveLogistics() {
		cancel("http://api.lucky.example/addresses");
	}

	public void cancelModifyNick() {
		cancel("http://api.lucky.example/users/profile");
	}

	/**
	 * Cancels both steps of an avatar change: the file upload and the profile update that stores
	 * the file reference.
	 */
	public void cancelUploadAvatar() {
		cancel("http://files.lucky.example/file/upload");
		cancel("http://api.lucky.example/users/profile");
	}

	public void modifyPassowrd(String opass, String npass, ResponseListener<Void> listener) {
		String strBody = "{\"oldPass\":" + JSONObject.quote(String.valueOf(opass)) + ",\"newPass\":"
				+ JSONObject.quote(String.valueOf(npass)) + "}";
		byte[] body = strBody.getBytes();
		performPutRequest("http://api.lucky.example/users/changePass", body, JOSN_CONTENT_TYPE, listener, Void.class);
	}

	public void getSahreInfo(int pid, ResponseListener<ShareInfo> listener) {
		String url = String.format("http://api.lucky.example/share/win?productId=%s", pid);
		performGetRequest(url, listener, ShareInfo.class);
	}

	public void getMyShareOrderList(int page, int limit, ResponseListener<ShareOrdersResult> listener) {
		// The user id is read from Preferences at call time, so the list belongs to whichever user
		// is stored there.
		int id = Preferences.getUserId();
		String url = String.format("http://api.lucky.example/shareOrders/user/%s?page=%s&rows=%s", id, page, limit);

		performGetRequest(url, listener, ShareOrdersResult.class);
	}

	public void deleteMyShareOrder(int id, ResponseListener<Void> listener) {
		String url = String.format("http://api.lucky.example/shareOrders/%s", id);
		performDeleteRequest(url, listener, Void.class);
	}

	public void postSharedOrder(int productId, String description, String imageUrl,
			ResponseListener<ShareItemData> listener) {
		SharedParam param = new SharedParam();
		param.description = description;
		param.productId = productId;
		param.imageUrl = imageUrl;

		String strBody = JsonUtils.toJson(param);
		RLog.d("json " + strBody);
		byte[] body = strBody.getBytes();
		performPostRequest("http://api.lucky.example/shareOrders", body, JOSN_CONTENT_TYPE, listener,
				ShareItemData.class);
	}

	public void takePrize(int productId, ResponseListener<Void> listener) {
		String url = String.format("http://api.lucky.example/participation/%s/takePrize", productId);

		// Passes an empty parameter map, which selects the form-parameter overload of
		// performPostRequest rather than a raw body.
		HashMap<String, String> empty = new HashMap<String, String>();
		performPostRequest(url, empty, listener, Void.class);
	}

	public void cancelDeleteOrder(int id) {
		// Must match the URL built by deleteMyShareOrder for the same id.
		String url = String.format("http://api.lucky.example/shareOrders/%s", id);
		cancel(url);
	}

	public void registerByPhone(String phone, String voce, String password, ResponseListener<UserData> listener) {
		PhoneReg reg = new PhoneReg();
		reg.phone = phone;
		reg.vcode = voce;
		reg.password = password;
		reg.imei = Utils.getIMEI();
		reg.androidid = Utils.getAndroidId();
		String strBody = JsonUtils.toJson(reg);
		performPostRequest("http://api.lucky.example/users/registerByPhone", strBody.getBytes(), JOSN_CONTENT_TYPE,
				listener, UserData.class);
	}

	public void getRegisterByPhoneCode(String phone, ResponseListener<BindResult> listener) {
		String url = String.format("http://api.lucky.example/textMessages/register?phone=%s", phone);
		PhoneReg reg = new PhoneReg();
		reg.phone = phone;
		reg.imei = Utils.getIMEI();
		reg.androidid = Utils.getAndroidId();
		String device = JsonUtils.toJson(reg);
		final HashMap<String, String> param = new HashMap<String, String>();
		param.put("phone", phone);
		param.put("device", device);
		param.put("time", System.currentTimeMillis() + "");
		param.put("appv", Utils.getVersion());
		performGetRequest(url, listener, BindResult.class);
	}

	public void getRegisterByPhoneCode2(String phone, ResponseListener<BindResult> listener) {
		DeviceInfo dev = new DeviceInfo();
		dev.imei = Utils.getIMEI();
		dev.androidid = Utils.getAndroidId();
		PhoneReg2 reg = new PhoneReg2();
		reg.phone = phone;
		reg.appv = Utils.getVersionName();
		reg.time = System.currentTimeMillis() + "";
		reg.device = dev;

		// The serialized PhoneReg2 holds the phone, the app version name, the current time in
		// milliseconds as text, and the device ids. It is encrypted by Utils.encrypt and sent as
		// the only field, sign, of the JSON body, and because the time changes on every call, so
		// does the sign.
		String sign = Utils.encrypt(JsonUtils.toJson(reg), "ENCRYPT_IV__HERE", "ENCRYPT_KEY_HERE");
		final HashMap<String, String> param = new HashMap<String, String>();
		String strBody = "{\"sign\":\"" + sign + "\"}";
		performPostRequest("http://api.lucky.example/textMessages/registerByPhone", strBody.getBytes(),
				JOSN_CONTENT_TYPE, listener, BindResult.class);
	}

	public void registerVerify(String phone, String code, ResponseListener<BindResult> listener) {
		// Phone and code are placed in the query as given.
		String url = String.format("http://api.lucky.example/textMessages/registerVerify?phone=%s&vcode=%s", phone,
				code);
		performGetRequest(url, listener, BindResult.class);
	}

	public void cancelRegisterByPhoneCode(String phone) {
		// Must receive the same phone as getRegisterByPhoneCode for the URLs to match.
		String url = String.format("http://api.lucky.example/textMessages/register?phone=%s", phone);
		cancel(url);
	}

	public void cancelRegisterVerify(String phone, String code) {
		// Must receive the same phone and code as registerVerify for the URLs to match.
		String url = String.format("http://api.lucky.example/textMessages/registerVerify?phone=%s&vcode=%s", phone,
				code);
		cancel(url);
	}

	public void cancelRegisterByPhone() {
		cancel("http://api.lucky.example/users/registerByPhone");
	}

	public void getResetCode(String phone, ResponseListener<BindResult> listener) {
		String url = String.format("http://api.lucky.example/textMessages/forget?phone=%s", phone);
		performGetRequest(url, listener, BindResult.class);
	}

	public void resetPassword(String phone, String newPass, String code, ResponseListener<BindResult> listener) {
		// The body keys are phone, vcode and password, built from the phone, code and newPass
		// arguments respectively.
		String strBody = "{\"phone\":" + JSONObject.quote(String.valueOf(phone)) + ",\"vcode\":"
				+ JSONObject.quote(String.valueOf(code)) + ",\"password\":"
				+ JSONObject.quote(String.valueOf(newPass)) + "}";
		performPostRequest("http://api.lucky.example/textMessages/resetPass", strBody.getBytes(), JOSN_CONTENT_TYPE,
				listener, BindResult.class);
	}

	public void cancelResetPassword() {
		cancel("http://api.lucky.example/textMessages/resetPass");
	}

	public void cancelResetCode(String phone) {
		// Must receive the same phone as getResetCode for the URLs to match.
		String url = String.format("http://api.lucky.example/textMessages/forget?phone=%s", phone);
		cancel(url);
	}

	public void isJoinedPromotion(ResponseListener<PromotionData> listener) {
		// Identifies the device rather than the account, by putting the IMEI and Android ID in the
		// query.
		String url = String.format("http://api.lucky.example/freePromotion/isJoined?imei=%s&androidid=%s",
				Utils.getIMEI(), Utils.getAndroidId());
		performGetRequest(url, listener, PromotionData.class);
	}

	public void getAvailBonus(int page, int limit, String productId, ResponseListener<BonusResult> listener) {
		// productId is a String and goes into the query as given, ahead of page and rows.
		String url = String.format("http://api.lucky.example/redpack?productId=%s&page=%s&rows=%s", productId, page,
				limit);
		performGetRequest(url, listener, BonusResult.class);
	}

	public void checkBond(String userName, ResponseListener<CheckResultData> listener) {
		String url = String.format("http://api.lucky.example/users/checkBond?username=%s", userName);
		performGetRequest(url, listener, CheckResultData.class);
	}

	public void logout(ResponseListener<Void> listener) {
		// SimpleRequest matches this exact URL string and returns an empty Result for it without
		// parsing the body, so the two must stay identical.
		performGetRequest("http://api.lucky.example/users/logout", listener, Void.class);
	}

	public void cancelLogout() {
		cancel("http://api.lucky.example/users/logout");
	}

	public void checkBingo(ResponseListener<BingoData> listener) {
		performGetRequest("http://api.lucky.example/users/lucky", listener, BingoData.class);
	}

	public void checkTask(ResponseListener<TaskData> listener) {
		// This path starts with /user/ in the singular, unlike the /users/ paths of the other
		// account calls.
		performGetRequest("http://api.lucky.example/user/task", listener, TaskData.class);
	}

}
