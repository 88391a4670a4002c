/*
 * Paged bonus list; Gson maps the JSON key rows onto bonusDatas, with count alongside.
 */
package com.ralnevio.lucky.api.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BonusResult {
    @SerializedName("rows")
    public List<BonusData> bonusDatas;
    public int count;
}
