/*
 * Payment merchant entry; the JSON id fills channelId and params holds its KeyInfo.
 */
package com.ralnevio.lucky.api.data;

import com.google.gson.annotations.SerializedName;

public class MerchantsInfo {
    @SerializedName("id")
    public String channelId;
    public String name;
    public KeyInfo params;
}
