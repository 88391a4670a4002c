/*
 * Builds requests for product lists, detail, participation, lucky numbers, user records,
 * calculation data, banners, share info, share orders and product history, plus a coin payment and
 * a wx order request of its own. Most methods only format a URL and call performGetRequest with
 * the response class; pay posts a JSON body instead. The two isRequest* checks rebuild the page-1
 * URL of getWaitingProductList and ask whether it is executing, so the three formats must stay
 * identical.
 */
package com.ralnevio.lucky.api;

import android.text.TextUtils;

import com.ralnevio.lucky.api.data.BannerResult;
import com.ralnevio.lucky.api.data.CalculateData;
import com.ralnevio.lucky.api.data.LuckyDetailData;
import com.ralnevio.lucky.api.data.LuckyNumberResult;
import com.ralnevio.lucky.api.data.OrderInfo;
import com.ralnevio.lucky.api.data.PayResultData;
import com.ralnevio.lucky.api.data.ProductResult;
import com.ralnevio.lucky.api.data.ShareOrdersResult;
import com.ralnevio.lucky.api.data.TreasureResult;
import com.ralnevio.lucky.api.data.history.ProductHistoryResult;
import com.ralnevio.lucky.shared.ShareInfo;
import com.ralnevio.lucky.utils.JsonUtils;
import com.ralnevio.lucky.utils.RLog;

public class ProductApi extends BaseApi {
    /**
     * Same values as PayApi's TYPE_*; wxPay appends order details only when type equals
     * PAY_TYPE_PAY.
     */
    public static final String PAY_TYPE_CHARGE = "charge";
    public static final String PAY_TYPE_PAY = "pay";

    public void getProductList(int page, int rows, ResponseListener<ProductResult> responseListener) {
        String url = String.format("http://api.lucky.example/products?page=%d&rows=%s", page, rows);
        performGetRequest(url, responseListener, ProductResult.class);
    }
    public void getWaitingProductList(int page, int rows, ResponseListener<ProductResult> responseListener) {
        String url = String.format("http://api.lucky.example/products/waiting?page=%d&rows=%s", page, rows);
        performGetRequest(url, responseListener, ProductResult.class);
    }
    /**
     * True only while a page-1 waiting request with the same rows is executing; a request for page
     * 2, or with another rows value, yields a different URL and is not seen.
     */
    public boolean isRequestWaitingUrl(int rows) {
        String url = String.format("http://api.lucky.example/products/waiting?page=%d&rows=%s", 1, rows);
        return isExecuteing(url);
    }
    /**
     * Builds exactly the same URL as isRequestWaitingUrl, so both return the same answer for the
     * same rows.
     */
    public boolean isRequestLatestFragment(int rows) {
        String url = String.format("http://api.lucky.example/products/waiting?page=%d&rows=%s", 1, rows);
        return isExecuteing(url);
    }

    public void getDetail(int productId, ResponseListener<LuckyDetailData> responseListener) {
        String url = String.format("http://api.lucky.example/products/%s/detail", productId);
        performGetRequest(url, responseListener, LuckyDetailData.class);
    }

    public void getParticipation(int productId, int page, int rows, ResponseListener<LuckyDetailData> responseListener) {
        // The boolean false is formatted by %s, so the query ends in detail=false; e.g. productId
        // 5, page 2, rows 10 give .../products/5/participation?page=2&rows=10&detail=false.
        String url = String.format("http://api.lucky.example/products/%s/participation?page=%d&rows=%s&detail=%s", productId, page, rows, false);
        performGetRequest(url, responseListener, LuckyDetailData.class);
    }

    //支付接口
    public void pay(int productId, int joinCount, int redpackId, ResponseListener<PayResultData> responseListener) {
        BuyParam param = new BuyParam();
        param.joinCount = String.valueOf(joinCount);
        param.productId = productId;
        if (redpackId>0){
            param.redpackId = String.valueOf(redpackId);
        }
        String body = JsonUtils.toJson(param);
        RLog.d("pay params "+body);
        performPostRequest("http://api.lucky.example/products/participate", body.getBytes(), JOSN_CONTENT_TYPE, responseListener, PayResultData.class);
    }

    /**
     * Unlike PayApi.queryOrder there is no party case: for "pay" productId is always appended,
     * coins and redpackId only when positive. E.g. totalFee 100, type pay, productId 7, coins 0,
     * redpackId 2 give ...?totalFee=100&type=pay&productId=7&redpackId=2.
     */
    public void wxPay(int totalFee, int productId, String type, int coins,int redpackId,  ResponseListener<OrderInfo> responseListener) {
        String url = String.format("http://api.lucky.example/wxPay/unifiedorder?totalFee=%s&type=%s", totalFee, type);
        if (PAY_TYPE_PAY.equals(type)) {
            url += "&productId=" + productId;
            if (coins>0){
                url+="&account="+coins;
            }
            if (redpackId>0){
                url+="&redpackId="+redpackId;
            }
        }
        performGetRequest(url, responseListener, OrderInfo.class);
    }

    public void query(String outTradeNo, ResponseListener<PayResultData> responseListener) {
        String url = String.format("http://api.lucky.example/wxPay/queryOrder/%s", outTradeNo);
        performGetRequest(url, responseListener, PayResultData.class);
    }

    public void getLuckyNumber(String productId, String ownId, ResponseListener<LuckyNumberResult> responseListener) {
        String url = String.format("http://api.lucky.example/participation/%s/allRecords", productId);
        // ownId starts the query with "?" because the base URL has none; when it is null or empty
        // the URL has no query.
        if (!TextUtils.isEmpty(ownId)) {
            url += "?ownid=" + ownId;
        }
        performGetRequest(url, responseListener, LuckyNumberResult.class);
    }

    //获取我的列表
    public void getUserReocrd(int page, int rows, boolean notEnd, boolean onlyActive, boolean finish, String ownId, ResponseListener<TreasureResult> responseListener) {
        String url = String.format("http://api.lucky.example/participation?page=%d&rows=%s", page, rows);
        StringBuilder b = new StringBuilder();
        // Filters are sent only when at least one is off, and then each true flag adds its own
        // parameter. E.g. notEnd true, onlyActive false, finish true append
        // &notEnd=true&finish=true, while all three false append nothing.
        if (notEnd && onlyActive && finish) {
            // all filters selected: request without filter parameters
        } else {
            if (notEnd) {
                b.append("&notEnd=true");
            }
            if (onlyActive) {
                b.append("&onlyActive=true");
            }
            if (finish) {
                b.append("&finish=true");
            }
        }
        // ownid is appended whenever it is non-empty, after any filters, whether or not filters
        // were sent.
        if (!TextUtils.isEmpty(ownId)) {
            b.append("&ownid="+ownId);
        }
        url += b.toString();
        performGetRequest(url, responseListener, TreasureResult.class);
    }

    public void getCalculate(String productId, ResponseListener<CalculateData> responseListener) {
        String url = String.format("http://api.lucky.example/products/%s/calculate", productId);
        performGetRequest(url, responseListener, CalculateData.class);
    }

    public void getHomeBanner(ResponseListener<BannerResult> responseListener) {
        String url = "http://api.lucky.example/focus";
        performGetRequest(url, responseListener, BannerResult.class);
    }


    public void getDetailSharedInfo(int productId, ResponseListener<ShareInfo> responseListener) {
        String url = String.format("http://api.lucky.example/share/detail?productId=%s", productId);
        performGetRequest(url, responseListener, ShareInfo.class);
    }

    public void getShareOrders( int page, int rows, ResponseListener<ShareOrdersResult> responseListener) {
        String url = String.format("http://api.lucky.example/shareOrders?page=%d&rows=%s", page, rows);
        performGetRequest(url, responseListener, ShareOrdersResult.class);
        
    }

    public void getUserShareOrders(String ownId, int page, int rows, ResponseListener<ShareOrdersResult> responseListener) {
        String url = String.format("http://api.lucky.example/shareOrders/user/%s?page=%s&rows=%s", ownId
                , page, rows);
        performGetRequest(url, responseListener, ShareOrdersResult.class);
    }

    public void getOtherUserShareOrders(String ownId, int page, int rows, ResponseListener<ShareOrdersResult> responseListener) {
        String url = String.format("http://api.lucky.example/shareOrders/user/%s?page=%s&rows=%s", ownId
                , page, rows);
        // ownId is sent twice, in the path and as the ownid query parameter, whereas
        // getUserShareOrders sends it only in the path.
        url+="&ownid="+ownId;
        performGetRequest(url, responseListener, ShareOrdersResult.class);
    }

    public void getProductHistory(String id, int page, int rows, ResponseListener<ProductHistoryResult> responseListener) {
    	// Spaces in id become %20 so the path stays a valid URL; e.g. "A B" becomes "A%20B". id
    	// must not be null, or replace throws NullPointerException.
    	id = id.replace(" ", "%20");
        String url = String.format("http://api.lucky.example/products/%s/previous?page=%s&rows=%s", id, page, rows);
        performGetRequest(url, responseListener, ProductHistoryResult.class);
    }

    /**
     * JSON body for pay, with the same fields as the copy in PayApi.
     */
    private static class BuyParam {
        private String joinCount;
        private int productId;
        private String redpackId;
    }
}
