/*
 * Payment result payload covering error codes, status, lucky numbers, party details, a bonus pack,
 * share fields and updated balances.
 */
package com.ralnevio.lucky.api.data;

import com.ralnevio.lucky.shared.ShareInfo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PayResultData {
    /**
     * Named values for the string code field.
     */
    public static final String UNKNOWN = "UNKNOWN";
    public static final String BALANCE_NOT_ENOUGH = "BALANCE_NOT_ENOUGH";
    public static final String PRODUCT_NOT_ENOUGH = "PRODUCT_NOT_ENOUGH";

    /**
     * Status strings; STATUS_SUCCESS is uppercase while the rest are lowercase, so equals
     * comparisons must match each exactly.
     */
    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_CLOSE = "close";
    public static final String STATUS_FAIL = "fail";
    public static final String STATUS_PROGRESS = "processing";
    /**
     * Integer success value, 1, kept apart from the string constants above.
     */
    public static final int CODE_PAY_SUCCESS = 1;

    public String code;
    public int status;
    public int success;
    public String msg; // 支付失败之类的
    public List<String> luckyNumbers;
    /**
     * JSON key data fills partyResultData, a PartyDetailData.
     */
    @SerializedName("data")
    public PartyDetailData partyResultData;
    public String packCode;
    public String packUrl;
    public ShareInfo share;
    public String shareTitle;
    public String shareTitleTimeline;
    public String shareDescription;
    public String shareDescriptionTimeline;
    public String shareUrl;
    public String shareThumbnail;
    public int redpackCount;
    public int integral;
    public int balance;
    public List<String> numbers;// 抢购下单参与的号码
    public int nowLeft; // 抢好剩余次数
}
