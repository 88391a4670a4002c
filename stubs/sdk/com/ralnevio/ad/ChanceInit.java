// Stand-in for the maker's ad library (not served): starting it does nothing.
package com.ralnevio.ad;

import android.content.Context;

public class ChanceInit {
    public static void init(Context context, String appId, String channel) {
    }
}
