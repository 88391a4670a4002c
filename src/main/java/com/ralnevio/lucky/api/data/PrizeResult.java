/*
 * Serializable prize record linking a product and a user to a result string, timestamps and num1
 * and num2 values.
 */
package com.ralnevio.lucky.api.data;

import android.text.TextUtils;

import java.io.Serializable;

public class PrizeResult implements Serializable {
    private static final long serialVersionUID = 7911535732153272741L;

    public int productId;
    public UserData user;
    public ProductData product;

    public String result;
    public String num2;
    public String createdAt;
    public String prizeTime;
    public String takeTime;
    public long num1;

    /**
     * isEmpty looks only at result: a null or empty string counts as empty, whatever the other
     * fields hold.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(result);
    }
}
