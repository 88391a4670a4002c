package com.ralnevio.lucky.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.LogisticsData;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.ui.weight.CityDialog;
import com.ralnevio.lucky.utils.RLog;

/**
 * Delivery address editor. Shows the saved address, if any; a saved id means the address is
 * changed on the server, otherwise a new one is added.
 */
public class LogisticsActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText mName;
    private EditText mPhone;
    private TextView mCity;
    private EditText mDetails;
    private View mSaveBtn;

    private ProgressDialog mProgressDialog;

    private LogisticsData mData;

    private UserApi mApi = new UserApi();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mApi.stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logistics);
        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        bar.setTitle("收货地址");
        setSupportActionBar(bar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        mName = (EditText) findViewById(R.id.logistics_name);
        mPhone = (EditText) findViewById(R.id.logistics_phone);
        mCity = (TextView) findViewById(R.id.logistics_city);
        mDetails = (EditText) findViewById(R.id.logistics_details);
        mSaveBtn = findViewById(R.id.logistics_save);
        mCity.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setOnCancelListener(new SaveCancelListener());

        mData = Preferences.getLogisticsData();
        if (mData == null) {
            mData = new LogisticsData();
        } else {
            mName.setText(mData.name);
            mPhone.setText(mData.phone);
            mCity.setText(mData.city);
            mDetails.setText(mData.details);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mCity) {
            new CityDialog(this, new CitySelectListener()).show();
        } else if (v == mSaveBtn) {
            save();
        }
    }

    private void save() {
        String name = mName.getText().toString().trim();
        String phone = mPhone.getText().toString().trim();
        String city = mCity.getText().toString().trim();
        String details = mDetails.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            toast("请输入收货人姓名");
        } else if (TextUtils.isEmpty(phone)) {
            toast(getString(R.string.err_empty_phone));
        } else if (TextUtils.isEmpty(city)) {
            toast("请选择所在地区");
        } else if (TextUtils.isEmpty(details)) {
            toast("请输入详细地址");
        } else {
            LogisticsData data = new LogisticsData();
            data.id = mData.id;
            data.name = name;
            data.phone = phone;
            data.city = city;
            data.details = details;
            mProgressDialog.show();
            if (data.id == 0) {
                mApi.saveLogistics(data, new SaveResult());
            } else {
                mApi.modifyLogistics(data, new SaveResult());
            }
        }
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private class CitySelectListener implements CityDialog.OnCitySelectListener {
        @Override
        public void onSelect(String city) {
            mCity.setText(city);
        }
    }

    private class SaveCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            mApi.cancelSaveLogistics();
        }
    }

    private class SaveResult implements BaseApi.ResponseListener<LogisticsData> {
        @Override
        public void onResponse(Result<LogisticsData> resp) {
            mProgressDialog.dismiss();
            if (resp != null && resp.data != null) {
                Preferences.saveLogisticsData(resp.data);
                toast("保存成功");
                finish();
            } else {
                toast("保存失败");
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            RLog.d("save logistics failed " + error);
            mProgressDialog.dismiss();
            toast("保存失败");
        }
    }
}
