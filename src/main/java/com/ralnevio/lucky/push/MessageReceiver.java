/*
 * Receives Tencent XG push callbacks and, for those it handles, only writes debug logs through
 * RLog; register, unregister and tag results are ignored. A clicked notification has its custom
 * content parsed as JSON, and a "test" key is logged when present. A text message is logged
 * through its toString form, and its custom content is read but not acted on.
 */
package com.ralnevio.lucky.push;

import android.content.Context;

import com.ralnevio.lucky.utils.RLog;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {

    @Override
    public void onNotifactionShowedResult(Context context,
                                          XGPushShowedResult notifiShowedRlt) {
        // With a null context or result nothing is logged and the callback just returns.
        if (context == null || notifiShowedRlt == null) {
            return;
        } else {
        	RLog.d(" on onNotifactionShowedResult ");
        }
    }
	
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
    	RLog.d(" on NotifactionClickedResult ");
    	
        String customContent = message.getCustomContent();//获取自定义key-value
        // Parsing is skipped for null or empty custom content, so new JSONObject never sees those
        // inputs.
        if(customContent != null && customContent.length() != 0){
            try {
                RLog.d("get custom content:"+customContent);

                JSONObject obj=new JSONObject(customContent);
                // isNull is true both for a missing key and for a JSON null, so getString is
                // reached only when a real value exists.
                if(!obj.isNull("test")){
                    String value=obj.getString("test");
                    RLog.d("get custom value:"+value);
                }

            } catch (JSONException e) {
                // Malformed JSON is only printed; the click callback still returns normally.
                e.printStackTrace();
            }
        }
    }
	
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        String text = "收到消息:" + message.toString();
        String customContent = message
                .getCustomContent();
        if(customContent != null && customContent.length() != 0){
            // custom content is not handled here
        }
        RLog.d(">>>>>>> push msg " + text+ " <<<<<<<<<< ");
	}

	/**
	 * The registration outcome, including any error code, is dropped.
	 */
	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result) {
	}

}
