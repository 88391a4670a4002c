/*
 * Serializable party entry with a countdown, a party product, a lucky number and a number string;
 * isEmpty checks only number.
 */
package com.ralnevio.lucky.api.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PartyData implements Serializable {
    private static final long serialVersionUID = 1122640166280151260L;

    public long countdown;

    /**
     * JSON key party_product maps to partyProduct.
     */
    @SerializedName("party_product")
    public PartyProduct partyProduct;

    public PartyNumber luckyNumber;

    public String number;

    /**
     * True when number is null or empty, per TextUtils.isEmpty; luckyNumber and partyProduct play
     * no part.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(number);
    }

    /**
     * Serializable too, so a PartyData whose luckyNumber is set can still be serialized.
     */
    public static class PartyNumber implements Serializable {
        public String result;
    }
}
