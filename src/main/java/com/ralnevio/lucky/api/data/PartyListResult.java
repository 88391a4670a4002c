/*
 * Paged party list; the JSON key rows maps onto products, with count alongside.
 */
package com.ralnevio.lucky.api.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PartyListResult {
    public int count;
    @SerializedName("rows")
    public List<PartyProduct> products;
}
