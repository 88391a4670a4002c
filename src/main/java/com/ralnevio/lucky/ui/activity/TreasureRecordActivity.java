/*
 * Shows three swipeable record pages, each a TreasureFragment that differs from the others only by
 * a "type" argument ("all", "progress" or "bingo"). onCreate sets up the toolbar and then calls
 * initView to wire the radio group and initFragment to build the pager. The radio group and the
 * pager keep each other in step: checking a button moves the pager, and selecting a page checks
 * the matching button. While the screen is in the foreground, its page start and end are reported
 * to TCAgent under "duobaolist".
 */
package com.ralnevio.lucky.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.RadioGroup;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.ui.fragment.TreasureFragment;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

public class TreasureRecordActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

    /**
     * These three fields are assigned only in initFragment and are kept so onNewIntent can refresh
     * each page.
     */
    private TreasureFragment allFragment;
    private TreasureFragment progressFragment;
    private TreasureFragment bingoFragment;

    private RadioGroup mRadioGroup;
    private ViewPager mViewPager;
    private TreasureFragmentAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treasure);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("夺宝记录");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // initView must run first because initFragment uses the mViewPager it looks up.
        initView();
        initFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            // The toolbar's home item closes this screen, and the call still falls through to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mRadioGroup = (RadioGroup) findViewById(R.id.record_page_radio_group);
        mRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(this, "duobaolist");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This is paired with onPageStart in onResume, so each visible period is reported as one
        // page visit.
        TCAgent.onPageEnd(this, "duobaolist");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The incoming intent is not read; each of the three existing pages is simply refreshed.
        allFragment.refresh();
        bingoFragment.refresh();
        progressFragment.refresh();
    }

    private void initFragment() {
        List<Fragment> fragments = new ArrayList<>();
        Bundle allParams = new Bundle();
        // The "type" argument is the only thing that tells the three TreasureFragment instances
        // apart.
        allParams.putString("type", "all");

        Bundle bingoParams = new Bundle();
        bingoParams.putString("type", "bingo");

        Bundle progressParams = new Bundle();
        progressParams.putString("type", "progress");

        allFragment = new TreasureFragment();
        allFragment.setArguments(allParams);
        progressFragment = new TreasureFragment();
        progressFragment.setArguments(progressParams);
        bingoFragment = new TreasureFragment();
        bingoFragment.setArguments(bingoParams);
        // The order of the list fixes the page indices (0 all, 1 progress, 2 bingo), which
        // onCheckedChanged and onPageSelected hard-code.
        fragments.add(allFragment);
        fragments.add(progressFragment);
        fragments.add(bingoFragment);
        mAdapter = new TreasureFragmentAdapter(fragments);
        mViewPager.setAdapter(mAdapter);
        // The limit equals the page count of 3, so from any page the other two stay within range
        // and are kept alive rather than rebuilt.
        mViewPager.setOffscreenPageLimit(mAdapter.getCount());
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.record_all:
                mViewPager.setCurrentItem(0, true);

                break;
            case R.id.record_processing:
                mViewPager.setCurrentItem(1, true);
                break;
            case R.id.record_result:
                mViewPager.setCurrentItem(2, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {


    }

    @Override
    public void onPageSelected(int pos) {
        // Checking a button fires onCheckedChanged, which asks for the page already shown, so the
        // two listeners do not bounce back and forth.
        switch (pos) {
            case 0:
                mRadioGroup.check(R.id.record_all);
                break;
            case 1:
                mRadioGroup.check(R.id.record_processing);
                break;
            case 2:
                mRadioGroup.check(R.id.record_result);
                break;
            default:
                break;
        }
    }

    /**
     * Serves a fixed list of fragments by index, with titles taken from a string array resource
     * that needs at least as many entries as there are fragments, or getPageTitle goes out of
     * bounds.
     */
    private class TreasureFragmentAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;

        private String[] title;

        public TreasureFragmentAdapter(List<Fragment> fragments) {
            // The pages are held by the activity's own support fragment manager.
            super(TreasureRecordActivity.this.getSupportFragmentManager());
            this.fragments = fragments;
            this.title = getResources().getStringArray(R.array.treasure_page_title);
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return title[position];
        }
    }
}
