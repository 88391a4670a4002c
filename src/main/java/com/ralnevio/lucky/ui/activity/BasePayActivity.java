package com.ralnevio.lucky.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.PayApi;
import com.ralnevio.lucky.api.data.OrderInfo;
import com.ralnevio.lucky.api.data.PayChannel;
import com.ralnevio.lucky.api.data.PayResultData;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.utils.RLog;

import paystub.PayProvider;

/**
 * Pays with coins or through a pay channel and reports through onPayCompleteResult: status 1 paid,
 * 0 submitted and being confirmed, -1 failed, -2 cancelled, -3 the order query failed.
 */
public abstract class BasePayActivity extends AppCompatActivity {
    protected static final int PAY_TYPE_COINS = 0;
    protected static final int PAY_TYPE_WX = 1;
    protected static final int PAY_TYPE_ALI = 2;
    protected static final int PAY_TYPE_AIBEI = 3;
    protected static final int PAY_TYPE_WEB = 4;

    private PayApi mPayApi = new PayApi();
    private PayChannel mPayChannel;
    private ProgressDialog mPayDialog;
    private String mWebQueryUrl;

    protected abstract void onPayCompleteResult(int type, int status, PayResultData result);

    protected abstract void onQueryPayChannel(PayChannel channel);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPayDialog = new ProgressDialog(this);
        mPayDialog.setMessage("请稍后");
        readWebPayReturn(getIntent());
        mPayApi.getPayChannel(new PayChannelResult());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readWebPayReturn(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back from the web pay page, or sent back by ForwardActivity
        if (mWebQueryUrl != null && !isFinishing()) {
            mPayDialog.show();
            mPayApi.queryWebPayResult(mWebQueryUrl, new PayResult(PAY_TYPE_WEB, true));
            mWebQueryUrl = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPayApi.stop();
    }

    private void readWebPayReturn(Intent intent) {
        String url = intent.getStringExtra("url");
        if (intent.getBooleanExtra(ForwardActivity.EXTRA_IS_WEB_PAY, false) && !TextUtils.isEmpty(url)) {
            mWebQueryUrl = url;
        }
    }

    protected void pay4Coins(int productId, int count, int redpackId) {
        mPayDialog.show();
        mPayApi.pay4Coins(productId, count, redpackId, new PayResult(PAY_TYPE_COINS, false));
    }

    protected void partyPay4Coins(String partyId) {
        mPayDialog.show();
        mPayApi.partyPay4Coins(partyId, new PayResult(PAY_TYPE_COINS, false));
    }

    protected void payFromWX(int productId, int partyId, int amount, int balance, int redpackId) {
        prepareOrder(PAY_TYPE_WX, PayApi.TYPE_PAY, amount - balance, productId, partyId, balance, redpackId);
    }

    protected void payFromAli(String subject, int productId, int partyId, int amount, int balance, int redpackId) {
        prepareOrder(PAY_TYPE_ALI, PayApi.TYPE_PAY, amount - balance, productId, partyId, balance, redpackId);
    }

    protected void payFromAibei(int productId, int partyId, int amount, int balance, int redpackId, String userid) {
        prepareOrder(PAY_TYPE_AIBEI, PayApi.TYPE_PAY, amount - balance, productId, partyId, balance, redpackId);
    }

    protected void payFromWeb(int productId, int partyId, int amount, int balance, int redpackId) {
        prepareOrder(PAY_TYPE_WEB, PayApi.TYPE_PAY, amount - balance, productId, partyId, balance, redpackId);
    }

    protected void chargeFromWx(int amount) {
        prepareOrder(PAY_TYPE_WX, PayApi.TYPE_CHARGE, amount, 0, 0, 0, 0);
    }

    protected void chargeFromAli(int amount, String subject) {
        prepareOrder(PAY_TYPE_ALI, PayApi.TYPE_CHARGE, amount, 0, 0, 0, 0);
    }

    protected void chargeFromAibei(int amount, String userid) {
        prepareOrder(PAY_TYPE_AIBEI, PayApi.TYPE_CHARGE, amount, 0, 0, 0, 0);
    }

    protected void chargeFromWeb(int amount) {
        prepareOrder(PAY_TYPE_WEB, PayApi.TYPE_CHARGE, amount, 0, 0, 0, 0);
    }

    private void prepareOrder(int type, String payType, int totalFee, int productId, int partyId, int account, int redpackId) {
        OrderResult listener = new OrderResult(type, partyId);
        switch (type) {
            case PAY_TYPE_WX:
                mPayApi.queryPrepareWxOrder(totalFee, productId, partyId, payType, account, redpackId, listener);
                break;
            case PAY_TYPE_ALI:
                mPayApi.queryPrepareAliOrder(totalFee, productId, partyId, payType, account, redpackId, listener);
                break;
            case PAY_TYPE_AIBEI:
                mPayApi.queryPrepareAibeiOrder(totalFee, productId, partyId, payType, account, redpackId, listener);
                break;
            default:
                // the web channel's order path comes with the channel list
                if (mPayChannel == null || mPayChannel.web == null || mPayChannel.web.params == null) {
                    report(type, -1, null);
                    return;
                }
                mPayApi.queryPrepareWebOrder(mPayChannel.web.params.url, totalFee, productId, partyId, payType, account, redpackId, listener);
                break;
        }
        mPayDialog.show();
    }

    private void report(int type, int status, PayResultData data) {
        if (mPayDialog.isShowing()) {
            mPayDialog.dismiss();
        }
        if (status >= 0) {
            setResult(RESULT_OK);
        }
        onPayCompleteResult(type, status, data);
    }

    private class PayChannelResult implements BaseApi.ResponseListener<PayChannel> {
        @Override
        public void onResponse(Result<PayChannel> resp) {
            if (resp != null && resp.data != null && !isFinishing()) {
                mPayChannel = resp.data;
                onQueryPayChannel(resp.data);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            RLog.e("query pay channel failed", error);
        }
    }

    private class OrderResult implements BaseApi.ResponseListener<OrderInfo>, PayProvider.Callback {
        private final int type;
        private final int partyId;
        private OrderInfo order;

        OrderResult(int type, int partyId) {
            this.type = type;
            this.partyId = partyId;
        }

        @Override
        public void onResponse(Result<OrderInfo> resp) {
            if (resp == null || resp.data == null) {
                report(type, -1, null);
                return;
            }
            order = resp.data;
            if (type == PAY_TYPE_WEB) {
                mPayDialog.dismiss();
                mWebQueryUrl = order.queryUrl;
                Intent intent = new Intent(BasePayActivity.this, DisplayWebActivity.class);
                intent.putExtra("url", order.payUrl);
                intent.putExtra("title", "支付");
                intent.putExtra("enableJump", true);
                startActivity(intent);
            } else {
                PayProvider.pay(order.outTradeNo, this);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            report(type, -1, null);
        }

        @Override
        public void onPayResult(int result) {
            if (result == PayProvider.CANCELLED) {
                report(type, -2, null);
            } else if (order.isPartyPay) {
                mPayApi.partyPayResultQuery(partyId, new PayResult(type, true));
            } else if (type == PAY_TYPE_WX) {
                mPayApi.queryWXPayResult(order.outTradeNo, new PayResult(type, true));
            } else if (type == PAY_TYPE_ALI) {
                mPayApi.queryAliPayResult(order.outTradeNo, new PayResult(type, true));
            } else {
                mPayApi.queryAibeiPayResult(order.outTradeNo, new PayResult(type, true));
            }
        }
    }

    /**
     * A coin payment that did not succeed failed; an order that is not paid yet is still being
     * confirmed unless the server says it failed or was closed.
     */
    private class PayResult implements BaseApi.ResponseListener<PayResultData> {
        private final int type;
        private final boolean isQuery;

        PayResult(int type, boolean isQuery) {
            this.type = type;
            this.isQuery = isQuery;
        }

        @Override
        public void onResponse(Result<PayResultData> resp) {
            if (resp == null || resp.data == null) {
                report(type, isQuery ? -3 : -1, null);
            } else if (resp.data.success == PayResultData.CODE_PAY_SUCCESS) {
                report(type, 1, resp.data);
            } else if (!isQuery || PayResultData.STATUS_FAIL.equals(resp.data.code) || PayResultData.STATUS_CLOSE.equals(resp.data.code)) {
                report(type, -1, resp.data);
            } else {
                report(type, 0, resp.data);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            report(type, isQuery ? -3 : -1, null);
        }
    }
}
