// Stand-in for the maker's device library (not served): "bt", a SHA-1 over the ad request's
// parameters in key order.
package com.ralnevio.device;

import android.content.Context;
import android.os.Bundle;

import java.security.MessageDigest;
import java.util.TreeSet;

public class DeviceKeyGenerator {

    public static String gbt(Context ctx, Bundle params) {
        StringBuilder sb = new StringBuilder(ctx.getPackageName());
        for (String key : new TreeSet<String>(params.keySet())) {
            sb.append('&').append(key).append('=').append(params.getString(key));
        }
        return sha1(sb.toString());
    }

    public static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
