// Stand-in for the maker's device library (not served): the DEVICE-KEY header, a SHA-1 over this
// install's id and the request time.
package com.ralnevio.d;

import android.content.Context;

import com.ralnevio.lucky.utils.ChukongUniqueID;

public class DeviceKeyGenerator {

    public static String gk(Context ctx, String time) {
        return com.ralnevio.device.DeviceKeyGenerator.sha1(new ChukongUniqueID().getUniqId(ctx) + time);
    }
}
