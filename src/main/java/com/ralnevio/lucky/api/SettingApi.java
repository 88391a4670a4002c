/*
 * Builds requests for the app upgrade check, sending and verifying an SMS code, and the lottery
 * calculation config, with cancel methods that rebuild each request's URL. The upgrade URL embeds
 * the installed versionCode, and cancelUpgrade recomputes it the same way so the cancelled URL
 * matches the one requested.
 */
package com.ralnevio.lucky.api;

import android.content.pm.PackageManager;

import com.ralnevio.lucky.Lucky;
import com.ralnevio.lucky.api.data.BindResult;
import com.ralnevio.lucky.api.data.CalculateData;
import com.ralnevio.lucky.api.data.UpgradeResult;

public class SettingApi extends BaseApi{

    //检测是否需要更新
    public void checkUpgreade(ResponseListener<UpgradeResult> responseListener) {
        // Falls back to 1 when the package lookup throws NameNotFoundException, so the request
        // still goes out.
        int vCode = 1;
        try {
            vCode = Lucky.S_CTX.getPackageManager().getPackageInfo(Lucky.S_CTX.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only version_code varies; the rest of the query is fixed text and must match the copy in
        // cancelUpgrade character for character.
        String url = "http://api.anzhuoshangdian.com/v1/update/?dt=Android&os=MI%202SC&osv=4.1.1&wmac=020000000000&rnd=1427972018703&pktype"+
		"=130&version_code="
		  +vCode;
        performGetRequest(url, responseListener, UpgradeResult.class);
	}
    public void cancelUpgrade() {
        int vCode = 1;
        try {
            vCode = Lucky.S_CTX.getPackageManager().getPackageInfo(Lucky.S_CTX.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String url = "http://api.anzhuoshangdian.com/v1/update/?dt=Android&os=MI%202SC&osv=4.1.1&wmac=020000000000&rnd=1427972018703&pktype"+
        "=130&version_code="
          +vCode;
        cancel(url);
    }
    
    //获取短信验证码
    public void getSmsCode(String phone, ResponseListener<BindResult> responseListener) {
        String url = String.format("http://api.lucky.example/textMessages/send?phone=%s", phone);
        performGetRequest(url, responseListener, BindResult.class);
    }
    public void verify(String smsCode, ResponseListener<BindResult> responseListener) {
    	String url = "http://api.lucky.example/textMessages/verify";
    	// The body is built by concatenation and sent with JOSN_CONTENT_TYPE; e.g. code 1234 gives
    	// {"vcode":"1234"}.
    	String requestBody="{\"vcode\":\""+smsCode+"\"}";
    	performPostRequest(url, requestBody.getBytes(), JOSN_CONTENT_TYPE,
    			responseListener, BindResult.class);
    }
    public void cancelBind() {
        // Must match the URL verify posts to.
        String url = "http://api.lucky.example/textMessages/verify";
        cancel(url);
    }
    /**
     * Rebuilds the getSmsCode URL for the same phone; cancelGetSmsCode builds the identical
     * string, so either one cancels that send.
     */
    public void cancelBindCode(String phone) {
        String url = String.format("http://api.lucky.example/textMessages/send?phone=%s", phone);
        cancel(url);
    }
    //取消获取短信验证码
    public void cancelGetSmsCode(String phone) {
        String url = String.format("http://api.lucky.example/textMessages/send?phone=%s", phone);
        cancel(url);
    }
    public void getCalculateConfig(ResponseListener<CalculateData> responseListener) {
        String url = "http://api.lucky.example/config/lottery";
        performGetRequest(url, responseListener, CalculateData.class);
    }
}
