/*
 * Holds the fields of a WeChat payment result read from JSON, mapping the reserved word package
 * onto packageValue.
 */
package com.ralnevio.lucky.api.data;

import com.google.gson.annotations.SerializedName;

public class WXPayResultData {
    public String appid;
    public String noncestr;
    @SerializedName("package")
    public String packageValue;
    public String partnerid;
    public String prepayid;
    public String timestamp;
    public String sign;
    public String retcode;
    public String outTradeNo;
}
