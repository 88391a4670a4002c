// Stand-in for the Tencent XG push SDK (not served): registration gives this install a device token and
// keeps it, with the account, in the "xg_push" preferences; a notification opens an activity whose intent
// carries the message's custom content under EXTRA_CUSTOM_CONTENT.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

    public static void registerPush(Context context, XGIOperateCallback callback) {
        registerPush(context, null, callback);
    }

    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        SharedPreferences sp = context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
        String token = sp.getString("token", UUID.randomUUID().toString().replace("-", ""));
        sp.edit().putString("token", token).putString("account", account).commit();
        // Succeeds at once; the real SDK must first register over the network.
        callback.onSuccess(token, 0);
    }

    public static XGPushClickedResult onActivityStarted(Activity activity) {
        String content = activity.getIntent().getStringExtra(EXTRA_CUSTOM_CONTENT);
        return content == null ? null : new XGPushClickedResult(content);
    }

    public static void onActivityStoped(Activity activity) {
    }
}
