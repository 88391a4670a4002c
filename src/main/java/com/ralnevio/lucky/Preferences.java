/*
 * Persists the signed-in user's profile, one delivery contact and app-wide settings as key/value
 * pairs in three private SharedPreferences files, using static methods that all go through
 * getSharedPreferences with Lucky.S_CTX. The user file holds the profile fields, cookie, points,
 * red packet count, checked index and promotion flag, so clearUserInfo wipes them together. The
 * logistics file holds the contact record, and the config file keeps the calculate entry, mac and
 * dialog flags, which survive clearUserInfo. Every write uses commit(), so the value is on disk
 * before the method returns. Readers fall back to empty, 0, -1 or false defaults.
 */
package com.ralnevio.lucky;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralnevio.lucky.api.data.CalculateData;
import com.ralnevio.lucky.api.data.LogisticsData;
import com.ralnevio.lucky.api.data.UserData;

public class Preferences {
    /**
     * Key names inside the preference files; renaming one leaves values already stored under the
     * old name unreadable. VALUE_ID is used in both the user and logistics files, and each file
     * keeps its own value.
     */
    private static final String VALUE_CALCULATE_URL = "calculate_url";
    private static final String VALUE_CALCULATE_NAME = "calculate_name";
    private static final String VALUE_IS_PROMOTION = "is_promotion";
    private static final String VALUE_IS_DISPLAY_GIFT = "is_display_gift";
    private static final String VALUE_IS_DISPLAY_SCORE = "is_display_score";
    private static final String VALUE_PID = "pid_";
    private static final String VALUE_REDPACKS = "redpacks";
    private static final String VALUE_POINTS = "points";
    private static final String VALUE_LOCAL_AVATAR = "local_avatar";
    private static final String VALUE_LOCAL_REG = "local_reg";
    private static final String VALUE_MAC = "mac";
    private static final String VALUE_COOKIE = "cookie";
    private static final String VALUE_BALANCE = "balance";
    private static final String VALUE_ADDRESS = "address";
    private static final String VALUE_PHONE = "phone";
    private static final String VALUE_MOBILE = "mobile";
    private static final String VALUE_CITY = "city";
    private static final String VALUE_LNAME = "lname";
    private static final String VALUE_NICKNAME = "nickname";
    private static final String VALUE_PASS = "pass";
    private static final String VALUE_ID = "id";
    private static final String VALUE_UID = "uid";
    private static final String VALUE_UNAME = "uname";
    private static final String VALUE_AVATAR = "avatar";
    /**
     * Names of the three preference files.
     */
    private static String USER_INFO = "user_info";
    private static final String LOGISTICS_INFO = "logistics_info";
    private static final String CONFIG_INFO = "config_info";

    /**
     * Does nothing for a null info. Password and nickname are written only when non-empty, so a
     * profile that arrives without them keeps the stored values, while every other field is always
     * overwritten. Android treats putString with null like remove, so a null avatar, username, uid
     * or phone deletes that key and it reads back as the empty default. One commit applies all
     * fields together.
     */
    public static void saveUserInfo(UserData info) {
        if (info != null) {
            SharedPreferences sp = getSharedPreferences(USER_INFO);
            SharedPreferences.Editor e = sp.edit();
            e.putString(VALUE_AVATAR, info.headImgUrl);
            e.putString(VALUE_UNAME, info.username);
            e.putString(VALUE_UID,info.userid);
            if (!TextUtils.isEmpty(info.password)) {
                e.putString(VALUE_PASS, info.password);
            }
            e.putInt(VALUE_BALANCE, info.balance);
            e.putInt(VALUE_ID, info.id);
            e.putString(VALUE_PHONE, info.phone);
            e.putBoolean(VALUE_LOCAL_REG, info.isAnonymous);
            if (!TextUtils.isEmpty(info.nickname)) {
                e.putString(VALUE_NICKNAME, info.nickname);
            }
            e.commit();
        }
    }

    /**
     * Null input is ignored. The contact's phone goes under the mobile key and details under the
     * address key, and getLogisticsData reads them back into the same fields.
     */
    public static void saveLogisticsData(LogisticsData data) {
        if (data != null) {
            SharedPreferences sp = getSharedPreferences(LOGISTICS_INFO);
            sp.edit().putString(VALUE_LNAME, data.name)
                    .putInt(VALUE_ID, data.id)
                    .putString(VALUE_MOBILE, data.phone)
                    .putString(VALUE_CITY, data.city)
                    .putString(VALUE_ADDRESS, data.details)
                    .commit();
        }
    }

    /**
     * Rebuilds the contact and returns null when no name is stored, for example after
     * clearLogistics or before any save. landline is read from the phone key, which no method in
     * this class writes into the logistics file.
     */
    public static LogisticsData getLogisticsData() {
        SharedPreferences sp = getSharedPreferences(LOGISTICS_INFO);
        String name = sp.getString(VALUE_LNAME, "");
        String mobile = sp.getString(VALUE_MOBILE, "");
        String landline = sp.getString(VALUE_PHONE, "");
        String address = sp.getString(VALUE_ADDRESS, "");
        String city = sp.getString(VALUE_CITY, "");
        // The id defaults to 0 here, whereas the user file's id defaults to -1.
        int id = sp.getInt(VALUE_ID, 0);
        LogisticsData data = new LogisticsData();
        data.id = id;
        data.name = name;
        data.landline = landline;
        data.phone = mobile;
        data.details = address;
        data.city = city;
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return data;
    }

    /**
     * Returns null when username is empty, so a cleared or never-saved profile yields null even if
     * other keys such as the cookie exist. Missing values become -1 for id, 0 for balance and
     * empty strings for the text fields.
     */
    public static UserData getUserInfo() {
        SharedPreferences sp = getSharedPreferences(USER_INFO);
        String avatar = sp.getString(VALUE_AVATAR, "");
        String nickName = sp.getString(VALUE_NICKNAME, "");
        String username = sp.getString(VALUE_UNAME, "");
        String uid = sp.getString(VALUE_UID, "");
        int balance = sp.getInt(VALUE_BALANCE, 0);
        String password = sp.getString(VALUE_PASS, "");
        int id = sp.getInt(VALUE_ID, -1);
        String phone = sp.getString(VALUE_PHONE, "");
        boolean isAnonymous = sp.getBoolean(VALUE_LOCAL_REG, false);
        UserData info = new UserData();
        info.headImgUrl = avatar;
        info.userid = uid;
        info.nickname = nickName;
        info.username = username;
        info.balance = balance;
        info.password = password;
        info.id = id;
        info.phone = phone;
        info.isAnonymous = isAnonymous;
        if (TextUtils.isEmpty(username)) {
            return null;
        }
        return info;
    }

    /**
     * Reads the same balance key that saveUserInfo and saveUserBalance write, or 0 when it is
     * absent.
     */
    public static int getUserBalance(){
        SharedPreferences sp=getSharedPreferences(USER_INFO);
        return sp.getInt(VALUE_BALANCE,0);
    }

    public static void saveUserBalance(int balance){
        SharedPreferences sp=getSharedPreferences(USER_INFO);
        sp.edit().putInt(VALUE_BALANCE,balance).commit();
    }

    /**
     * Writes the same key as savePassword.
     */
    public static void saveUserPassword(String password) {
        SharedPreferences sp = getSharedPreferences(USER_INFO);
        sp.edit().putString(VALUE_PASS, password).commit();
    }

    public static String getUserNickName() {
        return getSharedPreferences(USER_INFO).getString(VALUE_NICKNAME, "");

    }
    /**
     * Writes the same key as saveNick. Unlike saveUserInfo, it also stores an empty nickname.
     */
    public static void setUserNickName(String nickName){
        SharedPreferences sp=getSharedPreferences(USER_INFO);
        sp.edit().putString(VALUE_NICKNAME,nickName).commit();
    }
    /**
     * This key is separate from the avatar URL that saveUserInfo writes; only saveLocalAvatar sets
     * it.
     */
    public static String getLocalAvatar() {
        return getSharedPreferences(USER_INFO).getString(VALUE_LOCAL_AVATAR, "");
    }

    /**
     * Removes every key in the user file: profile, password, cookie, points, red packets, checkId,
     * local avatar and the promotion flag. The logistics and config files stay as they are, so
     * clearLogistics is a separate call.
     */
    public static void clearUserInfo() {
        SharedPreferences sp = getSharedPreferences(USER_INFO);
        sp.edit().clear().commit();
    }

    public static void clearLogistics() {
        SharedPreferences sp = getSharedPreferences(LOGISTICS_INFO);
        sp.edit().clear().commit();
    }

    /**
     * The cookie lives in the user file, so clearUserInfo drops it too. BaseApi.genDefaultHeaders
     * reads it back for every request header.
     */
    public static void setCookie(String cookie) {
        SharedPreferences sp = getSharedPreferences(USER_INFO);
        sp.edit().putString(VALUE_COOKIE, cookie).commit();
    }

    public static String getCookie() {
        return getSharedPreferences(USER_INFO).getString(VALUE_COOKIE, "");
    }

    /**
     * Opens a preference file by name in private mode. Android returns the same instance for the
     * same name, so repeated lookups share one in-memory copy. Lucky.S_CTX must be set before any
     * method here runs.
     */
    private static SharedPreferences getSharedPreferences(String key) {
        return Lucky.S_CTX.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    public static void saveLocalAvatar(String localAvatar) {
        SharedPreferences sp = getSharedPreferences(USER_INFO);
        sp.edit().putString(VALUE_LOCAL_AVATAR, localAvatar).commit();
    }

    /**
     * Writes the same key as setUserNickName.
     */
    public static void saveNick(String nick) {
        SharedPreferences sp = getSharedPreferences(USER_INFO);
        sp.edit().putString(VALUE_NICKNAME, nick).commit();
    }

    public static void savePoints(int points) {
        SharedPreferences sp = getSharedPreferences(USER_INFO);
        sp.edit().putInt(VALUE_POINTS, points).commit();
    }

    public static int getPoints() {
        return getSharedPreferences(USER_INFO).getInt(VALUE_POINTS, 0);
    }

    public static void saveRedpackCount(int redpacks) {
        SharedPreferences sp = getSharedPreferences(USER_INFO);
        sp.edit().putInt(VALUE_REDPACKS, redpacks).commit();
    }

    public static int getRedpacks() {
        return getSharedPreferences(USER_INFO).getInt(VALUE_REDPACKS, 0);
    }

    public static void saveAvatar(String path) {
        SharedPreferences sp = getSharedPreferences(USER_INFO);
        sp.edit().putString(VALUE_AVATAR, path).commit();
    }

    /**
     * Updates only the id; the rest of the profile stays as stored.
     */
    public static void saveUserId(int id) {
        SharedPreferences sp = getSharedPreferences(USER_INFO);
        sp.edit().putInt(VALUE_ID, id).commit();
    }

    /**
     * Ignores a null or empty phone, so this method cannot clear a stored number.
     */
    public static void saveUserPhone(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            SharedPreferences sp = getSharedPreferences(USER_INFO);
            sp.edit().putString(VALUE_PHONE, phone).commit();
        }

    }

    /**
     * Returns -1 when no id is stored, for example after clearUserInfo.
     */
    public static int getUserId() {
        return getSharedPreferences(USER_INFO).getInt(VALUE_ID, -1);
    }

    public static void savePassword(String pass) {
        SharedPreferences sp = getSharedPreferences(USER_INFO);
        sp.edit().putString(VALUE_PASS, pass).commit();
    }

    /**
     * Stored under the literal key checkId in the user file, so it reads as 0 again after
     * clearUserInfo.
     */
    public static void saveCheckedIndex(int id) {
        SharedPreferences sp = getSharedPreferences(USER_INFO);
        sp.edit().putInt("checkId", id).commit();
    }

    public static int getCheckIndex() {
        return getSharedPreferences(USER_INFO).getInt("checkId", 0);
    }

    /**
     * data must not be null because its fields are read directly. Name and url are written in one
     * commit.
     */
    public static void saveCalculateData(CalculateData data) {
        SharedPreferences sp = getSharedPreferences(CONFIG_INFO);
        sp.edit().putString(VALUE_CALCULATE_NAME, data.name).putString(VALUE_CALCULATE_URL, data.url).commit();
    }

    /**
     * Never returns null: an unsaved entry comes back as an object whose name and url are empty
     * strings.
     */
    public static CalculateData getCalculateData(){
        CalculateData data=new CalculateData();
        SharedPreferences sp=getSharedPreferences(CONFIG_INFO);
        String name=sp.getString(VALUE_CALCULATE_NAME,"");
        String url=sp.getString(VALUE_CALCULATE_URL,"");
        data.name=name;
        data.url=url;
        return data;
    }

    /**
     * Kept in the config file, so the value survives clearUserInfo.
     */
    public static void saveMac(String mac){
        SharedPreferences sp=getSharedPreferences(CONFIG_INFO);
        sp.edit().putString(VALUE_MAC,mac).commit();
    }

    public static String getMac(){
        return getSharedPreferences(CONFIG_INFO).getString(VALUE_MAC,"");
    }
    /**
     * The promotion flag lives in the user file, so clearUserInfo resets it to false; the two
     * dialog flags in the config file are kept.
     */
    public static boolean isPromotion(){
        return getSharedPreferences(USER_INFO).getBoolean(VALUE_IS_PROMOTION,false);
    }

    /**
     * Only ever sets true; clearing the whole user file is the only way back to false.
     */
    public static void markPromotion(){
        getSharedPreferences(USER_INFO).edit().putBoolean(VALUE_IS_PROMOTION,true).commit();
    }

    /**
     * The score and gift flags only move from false to true here and are kept across
     * clearUserInfo.
     */
    public static boolean isDisplayScoreDialog(){
       return getSharedPreferences(CONFIG_INFO).getBoolean(VALUE_IS_DISPLAY_SCORE,false);
    }

    public static void markDisplayScoreDialog(){
        getSharedPreferences(CONFIG_INFO).edit().putBoolean(VALUE_IS_DISPLAY_SCORE,true).commit();
    }

    public static void markGiftDialog(){
        getSharedPreferences(CONFIG_INFO).edit().putBoolean(VALUE_IS_DISPLAY_GIFT,true).commit();
    }

    public static boolean isDisplayGiftDialog(){
       return getSharedPreferences(CONFIG_INFO).getBoolean(VALUE_IS_DISPLAY_GIFT,false);
    }
}
