/*
 * One payment history entry with type and status strings, their display counterparts, an income
 * flag, and money, amount and point values held as strings.
 */
package com.ralnevio.lucky.api.data;

public class PayInfo {
    /**
     * Named values for type; the field itself is a free string.
     */
    public static final String PAY_TYPE_APP888 = "app888";
    public static final String PAY_TYPE_WEIXIN_PAY = "weixin_pay";
    public static final String PAY_TYPE_WEIXIN = "weixin";
    public static final String PAY_TYPE_COST = "COST";

    /**
     * Named values for status, all lowercase, so equals comparisons must match that case.
     */
    public static final String PAY_STATUS_SUCCESS = "success";
    public static final String PAY_STATUS_PROCESSING = "processing";
    public static final String PAY_STATUS_FAIL = "fail";

    public String createdAt;
    public String type;
    public String typeChinese;
    public String status;
    public String statusChinese;
    public boolean isIncome;
    public String money;
    public String amount;
    public String description;
    public String point;
}
