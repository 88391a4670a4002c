package com.ralnevio.lucky.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevio.lucky.R;
import com.tendcloud.tenddata.TCAgent;

/**
 * Shows a product's picture/text detail page ("url"); "type" names the page for the statistics,
 * as in DisplayWebActivity.
 */
public class PriviewProductActivity extends AppCompatActivity {

    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        type = getIntent().getStringExtra("type");
        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
            setContentView(R.layout.priview_product);
            Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
            bar.setTitle("图文详情");
            setSupportActionBar(bar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            WebView webView = (WebView) findViewById(R.id.web_view);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(this, type);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, type);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
