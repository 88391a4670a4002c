/*
 * Parses a push message body into id and url through JsonUtils.fromJson.
 */
package com.ralnevio.lucky.api.data;

import android.text.TextUtils;

import com.ralnevio.lucky.utils.JsonUtils;

public class PushData {
    public int id;
    public String url;

    public static PushData toPushData(String content) {
        PushData data = null;
        // Returns null for null or empty content and, through the catch below, for any parse
        // exception.
        if (!TextUtils.isEmpty(content)) {
            try {
                data = JsonUtils.fromJson(content, PushData.class);
            } catch (Exception e) {
                // malformed payload yields null
            }
        }
        return data;
    }
}
