/*
 * Shows the about screen and lets the user check for a newer version. Tapping the check button
 * shows a cancellable progress dialog and sends an upgrade query through a SettingApi. The query's
 * result listener dismisses the dialog and then either shows a toast or offers the first returned
 * version in a dialog. Confirming that dialog opens the version's url through a view intent.
 * Cancelling the progress dialog cancels the pending query, and destroying the activity stops the
 * api.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.SettingApi;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.UpgradeResult;
import com.ralnevio.lucky.api.data.UpgreadeData;
import com.ralnevio.lucky.utils.RLog;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener , DialogInterface.OnCancelListener{

    /**
     * One api instance serves the upgrade query, its cancellation in onCancel and stop in
     * onDestroy.
     */
    private SettingApi api =  new SettingApi();
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        setTitle("关于我们");
        setSupportActionBar(bar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(this.getString(R.string.loading));
        // Cancelling the dialog, for example with the back key, reaches onCancel, which drops the
        // pending upgrade query.
        mProgressDialog.setOnCancelListener(this);

        findViewById(R.id.check_upgrade).setOnClickListener(this);

        // The "test" extra is only logged; it is null when the launching intent did not set it.
        String value = getIntent().getStringExtra("test");
        RLog.d("param value "+value);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        api.stop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the start to the push SDK. A non-null result carries the clicked notification's
        // custom content, which is only logged here.
        XGPushClickedResult result = XGPushManager.onActivityStarted(this);
        if(result != null){
            String content = result.getCustomContent();
            RLog.d("about content " + content);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onActivityStarted in onStart.
        XGPushManager.onActivityStoped(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The toolbar home button closes the screen; the call still falls through to
                // super.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        // The dialog stays up until the listener's response or error callback dismisses it, or
        // until the user cancels it.
        mProgressDialog.show();
        api.checkUpgreade(new OnCheckeResult());
    }

    private void showUpgreadeDialog(UpgreadeData data){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        builder.setMessage(data.desc);
        builder.setTitle("升级检查");
        // Only the positive button gets a listener; the negative button just closes the dialog.
        builder.setPositiveButton("确定", new UpgradeClickListener(data.url));
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        api.cancelUpgrade();
    }

    private class UpgradeClickListener implements DialogInterface.OnClickListener{
        String url;

        public UpgradeClickListener(String url){
            this.url = url;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button opens the link.
            if(which == DialogInterface.BUTTON_POSITIVE){
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    }

    private class OnCheckeResult implements BaseApi.ResponseListener<UpgradeResult>{

        @Override
        public void onResponse(Result<UpgradeResult> resp) {
            // Checked first because the user may already have cancelled the dialog.
            if(mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            // A null response, null data or a null list counts as up to date. An empty list shows
            // nothing at all.
            if(resp == null || resp.data == null || resp.data.list == null){
                Toast.makeText(AboutActivity.this, "您当前是最新版本", Toast.LENGTH_SHORT).show();
            }else{
                if(resp.data.list.size() > 0){
                    // Only the first entry of the returned list is offered.
                    showUpgreadeDialog(resp.data.list.get(0));
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if(mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            // Every network or parse error gives the same failure toast, with no detail from the
            // error.
            Toast.makeText(AboutActivity.this, "检查版本信息失败", Toast.LENGTH_SHORT).show();
        }
    }
    
   
}
