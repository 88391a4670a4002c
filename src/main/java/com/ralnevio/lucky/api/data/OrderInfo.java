/*
 * Order payload with a trade number, prepay and signing fields, a redirect and a query url, and
 * the amount.
 */
package com.ralnevio.lucky.api.data;

import com.google.gson.annotations.SerializedName;

public class OrderInfo {
    public String outTradeNo;
    public String prepayid;
    /**
     * package is a Java keyword, so the JSON key package lands in packageValue.
     */
    @SerializedName("package")
    public String packageValue;
    public String noncestr;
    public String timestamp;
    public String sign;
    public boolean isPartyPay;
    public String retcode;
    public String partnerid;
    public String appid;
    /**
     * JSON key redirectUrl fills payUrl.
     */
    @SerializedName("redirectUrl")
    public String payUrl;
    public float amount;
    public String queryUrl;
    public int productId;
}
