package com.ralnevio.lucky.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.BonusData;
import com.ralnevio.lucky.ui.fragment.AvailableBonusFragment;

/**
 * Hosts AvailableBonusFragment with this screen's extras as its arguments. A chosen coupon comes
 * back as "instance"; taking back the checked one returns RESULT_OK with no data (no coupon).
 */
public class SelectBonusActivity extends AppCompatActivity {

    private AvailableBonusFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_bonus);
        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        // A missing mode extra means view mode, which also picks the "我的红包" title.
        int mode = getIntent().getIntExtra(AvailableBonusFragment.MODE, AvailableBonusFragment.DISPLAY_MODE_VIEW);
        bar.setTitle(mode == AvailableBonusFragment.DISPLAY_MODE_USE ? "选择红包" : "我的红包");
        setSupportActionBar(bar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mFragment = new AvailableBonusFragment();
        // The fragment gets all of this screen's extras, MODE included, as its arguments.
        mFragment.setArguments(getIntent().getExtras());
        mFragment.setOnItemSelectListener(new BonusSelectListener());
        // This runs on every creation, recreation included, so mFragment is always the fragment
        // that has the listener set on it.
        getSupportFragmentManager().beginTransaction().replace(R.id.bonus_container, mFragment).commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the fragment loads only when told it is visible, and reads its arguments with its view
        mFragment.setUserVisibleHint(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Home finishes the screen but still goes to super, and the result is whatever super
        // returns.
        return super.onOptionsItemSelected(item);
    }

    private class BonusSelectListener implements AvailableBonusFragment.OnItemSelectListener {
        @Override
        public void onSelect(BonusData data) {
            // The caller reads the chosen coupon from the "instance" extra.
            setResult(RESULT_OK, new Intent().putExtra("instance", data));
            finish();
        }

        @Override
        public void onCancel() {
            // RESULT_OK with no data means "no coupon". Leaving with back gives the activity's
            // default RESULT_CANCELED instead, so callers must tell the two apart.
            setResult(RESULT_OK);
            finish();
        }
    }
}
