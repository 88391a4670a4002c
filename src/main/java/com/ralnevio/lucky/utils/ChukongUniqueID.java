package com.ralnevio.lucky.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id made once per installation and kept in its own preferences file.
 */
public class ChukongUniqueID {
    private static final String FILE = "uniq_id";
    private static final String KEY = "id";

    public String getUniqId(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        String id = sp.getString(KEY, null);
        if (id == null) {
            // 32 hex characters, dashes removed.
            id = UUID.randomUUID().toString().replace("-", "");
            // commit writes synchronously, so the id is stored before it is returned. Clearing app
            // data makes a new one.
            sp.edit().putString(KEY, id).commit();
        }
        return id;
    }
}
