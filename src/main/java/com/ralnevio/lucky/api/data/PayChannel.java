/*
 * Per-channel MerchantsInfo entries; any channel absent from the payload stays null.
 */
package com.ralnevio.lucky.api.data;

public class PayChannel {
    public MerchantsInfo alipay;
    public MerchantsInfo wxpay;
    public MerchantsInfo aibeipay;
    public MerchantsInfo web;
}
