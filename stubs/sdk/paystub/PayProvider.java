// Stand-in for the WeChat, Alipay and Aibei payment SDKs (not served): it pays nothing and only reports the order as submitted.
package paystub;

public class PayProvider {
    public static final int SUBMITTED = 0;
    public static final int CANCELLED = -1;

    public interface Callback {
        void onPayResult(int result);
    }

    public static void pay(String orderNo, Callback callback) {
        callback.onPayResult(SUBMITTED);
    }
}
