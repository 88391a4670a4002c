package com.ralnevio.lucky;

import android.app.Application;
import android.content.Context;

import com.teltanor.android.stats.TeltaNor;

/**
 * The application: keeps the context that the API, Preferences and utils read, and starts the
 * statistics SDK.
 */
public class Lucky extends Application {
    private static final String STATS_APP_ID = "YOUR_STATS_APP_ID";

    public static Context S_CTX;

    @Override
    public void onCreate() {
        super.onCreate();
        S_CTX = getApplicationContext();
        TeltaNor.initWithAppId(this, STATS_APP_ID);
    }
}
