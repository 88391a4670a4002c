/*
 * Builds payment requests: paying with coins for a product or a party, asking the wx, aibei, ali
 * or a caller-given web endpoint for a prepared order, polling each endpoint for the result, and
 * fetching the channel list. The four queryPrepare* methods differ only in their base URL and all
 * pass through queryOrder, which adds product or party details only when the type is TYPE_PAY.
 * Result queries take the order id in the path, except queryWebPayResult, which takes the whole
 * URL.
 */
package com.ralnevio.lucky.api;

import com.ralnevio.lucky.api.data.OrderInfo;
import com.ralnevio.lucky.api.data.PayChannel;
import com.ralnevio.lucky.api.data.PayResultData;
import com.ralnevio.lucky.utils.JsonUtils;
import com.ralnevio.lucky.utils.RLog;

import java.util.HashMap;
import java.util.Map;

public class PayApi extends BaseApi {
    /**
     * Values for the type argument of the queryPrepare* methods; only TYPE_PAY makes queryOrder
     * add parameters, so a charge URL keeps just totalFee and type.
     */
    public static final String TYPE_CHARGE = "charge";
    public static final String TYPE_PAY = "pay";

    /**
     * Unlike the form posts, this sends a JSON body built from BuyParam; joinCount goes as a
     * string and redpackId stays null unless positive. E.g. productId 9, value 3, redpackId 0 fill
     * joinCount "3" and productId 9 with no redpack set.
     */
    public void pay4Coins(int productId, int value,int redpackId, ResponseListener<PayResultData> responseListener) {
        BuyParam param = new BuyParam();
        param.joinCount = String.valueOf(value);
        param.productId = productId;
        if (redpackId>0){
            param.redpackId = String.valueOf(redpackId);
        }
        String body = JsonUtils.toJson(param);
        // Writes the whole request body to the debug log.
        RLog.d("pay params "+body);
        performPostRequest("http://api.lucky.example/products/participate", body.getBytes(), JOSN_CONTENT_TYPE, responseListener, PayResultData.class);
    }

    public void partyPay4Coins(String partyId, ResponseListener<PayResultData> responseListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("partyId",partyId);
        performPostRequest("http://api.lucky.example/party/pay", params, responseListener, PayResultData.class);
    }

    public void queryPrepareWxOrder(int totalFee, int productId, int partyId, String type,int account,int redpackId, ResponseListener<OrderInfo> responseListener) {
        String url = String.format("http://api.lucky.example/wxPay/unifiedorder?totalFee=%s&type=%s", totalFee, type);
        queryOrder(url, totalFee, productId, partyId, type,account,redpackId, responseListener);
    }

    public void queryPrepareAibeiOrder(int totalFee, int productId, int partyId, String type,int account,int redpackId, ResponseListener<OrderInfo> responseListener) {
        String url = String.format("http://api.lucky.example/aibeiPay/unifiedorder?totalFee=%s&type=%s", totalFee, type);
        queryOrder(url, totalFee, productId, partyId, type,account,redpackId, responseListener);
    }

    public void queryPrepareAliOrder(int totalFee, int productId, int partyId, String type,int coin,int redpackId,ResponseListener<OrderInfo> responseListener) {
        String url = String.format("http://api.lucky.example/aliPay/unifiedorder?totalFee=%s&type=%s", totalFee, type);
        queryOrder(url, totalFee, productId, partyId, type,coin,redpackId,responseListener);
    }

    public void queryPrepareWebOrder(String path, int totalFee, int productId, int partyId, String type,int coin,int redpackId,ResponseListener<OrderInfo> responseListener) {
        // path must be a full URL without its own query, since ?totalFee= is appended to it
        // directly.
        String url = String.format(path + "?totalFee=%s&type=%s", totalFee, type);
        queryOrder(url, totalFee, productId, partyId, type,coin,redpackId, responseListener);
    }

    /**
     * partyId wins over productId: only one of them is sent, partyId when it is positive, and
     * account and redpackId are added only when positive. E.g. type "pay", partyId 0, productId 7,
     * account 3, redpackId 0 gives url + &productId=7&account=3; with type "charge" nothing is
     * added at all.
     */
    private void queryOrder(String url,int totalFee, int productId, int partyId, String type,int account,int redpackId, ResponseListener<OrderInfo> responseListener) {
        if (TYPE_PAY.equals(type)) {
            if (partyId > 0) {
                url += "&partyId=" + partyId;
            } else {
                url += "&productId=" + productId;
            }
            if (account>0){
                url+="&account="+account;
            }
            if (redpackId>0){
                url+="&redpackId="+redpackId;
            }
        }
        performGetRequest(url, responseListener, OrderInfo.class);
    }

    public void queryWXPayResult(String outTradeNo, ResponseListener<PayResultData> responseListener) {
        String url = String.format("http://api.lucky.example/wxPay/queryOrder/%s", outTradeNo);
        performGetRequest(url, responseListener, PayResultData.class);
    }

    public void queryAibeiPayResult(String orderId, ResponseListener<PayResultData> responseListener) {
        String url = String.format("http://api.lucky.example/aibeiPay/queryOrder/%s", orderId);
        performGetRequest(url, responseListener, PayResultData.class);
    }

    public void queryAliPayResult(String orderId, ResponseListener<PayResultData> responseListener) {
        String url = String.format("http://api.lucky.example/aliPay/queryOrder/%s", orderId);
        performGetRequest(url, responseListener, PayResultData.class);
    }

    // 支付结果查询
    public void queryWebPayResult(String url, ResponseListener<PayResultData> responseListener) {
        performGetRequest(url, responseListener, PayResultData.class);
    }

    
    public void getPayChannel(ResponseListener<PayChannel> responseListener) {
        String url = "http://api.lucky.example/payment?os=android";
        performGetRequest(url, responseListener, PayChannel.class);
    }

    /**
     * headId fills the path, e.g. 15 gives .../party/queryOrder/15.
     */
    public void partyPayResultQuery(int headId, ResponseListener<PayResultData> responseListener) {
        String url = String.format("http://api.lucky.example/party/queryOrder/%s", headId);
        performGetRequest(url, responseListener, PayResultData.class);
    }

    @Override
    protected Map<String, String> genDefaultHeaderMap() {
        HashMap<String, String> header = new HashMap<String, String>();
        return header;
    }

    /**
     * Holds the JSON body of pay4Coins, filled field by field there before JsonUtils.toJson.
     */
    private static class BuyParam {
        private String joinCount;
        private int productId;
        private String redpackId;
    }
}
