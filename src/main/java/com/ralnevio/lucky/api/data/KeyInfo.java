/*
 * Merchant parameter block nested in MerchantsInfo.params; payTimeOut and notifyUrl start with
 * defaults that stay in place unless the parsed payload supplies those keys.
 */
package com.ralnevio.lucky.api.data;

public class KeyInfo {
    public String appId;
    public String seller;
    public String aliPBKey;
    public String url;
    public String mchId;
    public String apiPBKey;
    public String apiPVKey;
    public String payTimeOut = "30m";
    public String notifyUrl = "http://0.pay-notify.example/alipay/payresult";
    public int productId;
}
