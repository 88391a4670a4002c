/*
 * Runs phone registration as three fragment pages in a ViewPager: enter a phone number, confirm an
 * SMS code, then a final step that receives both. The first two fragments report completion
 * through OnSubmitListener, and the activity's listener objects copy the value forward to the next
 * fragment and move the pager on. Page changes arrive in onPageSelected, which records the current
 * position, shows the countdown layout only on the code page and repaints the step indicator. The
 * toolbar home button walks back one page and finishes the activity only from the first page.
 * initViews must run before initFragments, because the latter sets the adapter on the pager found
 * there.
 */
package com.ralnevio.lucky.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.ui.fragment.RegisterByPhoneStep1Fragment;
import com.ralnevio.lucky.ui.fragment.RegisterByPhoneStep2Fragment;
import com.ralnevio.lucky.ui.fragment.RegisterByPhoneStep3Fragment;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

public class RegisterByPhoneActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    /**
     * Intent extra holding an optional toolbar title; when it is absent or empty, onCreate uses a
     * fixed fallback title instead.
     */
    public static final String EXTRA_TITLE = "extra_title";
    private RegisterByPhoneStep1Fragment mStep1Fragment;
    private RegisterByPhoneStep2Fragment mStep2Fragment;
    private RegisterByPhoneStep3Fragment mStep3Fragment;
    private ViewPager mViewPager;
    /**
     * Index of the page last reported by onPageSelected; it starts at 0 and decides what the home
     * button does in onOptionsItemSelected.
     */
    private int mCurrentPos;
    private View mStepNumber1;
    private View mStepNumber2;
    private View mStepNumber3;
    private TextView mStepText1;
    private TextView mStepText2;
    private TextView mStepText3;
    /**
     * Made visible only while the SMS code page (index 1) is selected.
     */
    private View mCountDownLayout;
    private ProgressBar mProgressBar;
    private View mStepPoint2;
    private View mStepPoint3;
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_by_phone);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (TextUtils.isEmpty(title)) {
            toolbar.setTitle("注册");
        } else {
            toolbar.setTitle(title);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Views are looked up first because initFragments attaches the adapter to mViewPager.
        initViews();
        initFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(this,"register");
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this,"register");
    }

    private void initFragments() {
        mStep1Fragment = new RegisterByPhoneStep1Fragment();
        mStep2Fragment = new RegisterByPhoneStep2Fragment();
        mStep3Fragment = new RegisterByPhoneStep3Fragment();

        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(mStep1Fragment);
        fragments.add(mStep2Fragment);
        fragments.add(mStep3Fragment);

        // Only the first two steps get submit listeners here; each one passes its value forward
        // and advances the pager.
        mStep1Fragment.setOnSubmitListener(new OnPhoneConfirm());
        mStep2Fragment.setOnSubmitListener(new OnCodeConfirm());

        mViewPager.setAdapter(new FragmentAdapter(fragments));
    }

    private void initViews() {
        mCountDownLayout = findViewById(R.id.countdown_sms_code_layout);
        mViewPager = (ViewPager) findViewById(R.id.step_pager);
        // A limit of 3 keeps every one of the three pages attached, so entered text and the values
        // that OnCodeConfirm reads back survive paging back and forth.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.requestDisallowInterceptTouchEvent(false);
        mViewPager.setOnPageChangeListener(this);

        mStepNumber1 = findViewById(R.id.step_number_1);
        mStepNumber2 = findViewById(R.id.step_number_2);
        mStepNumber3 = findViewById(R.id.step_number_3);

        mStepText1 = (TextView) findViewById(R.id.step_text_1);
        mStepText2 = (TextView) findViewById(R.id.step_text_2);
        mStepText3 = (TextView) findViewById(R.id.step_text_3);

        mStepPoint2 = findViewById(R.id.step_point_2);
        mStepPoint3 = findViewById(R.id.step_point_3);

        mProgressBar = (ProgressBar) findViewById(R.id.step_progress);
        // Sets the same value that refreshProgress uses for page 0, so the bar starts at the first
        // step without waiting for a page change.
        mProgressBar.setProgress(18);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;
        int id = item.getItemId();
        switch (id) {
            // Home acts as a back step: page 2 returns to 1, page 1 returns to 0, and only page 0
            // closes the activity. Each of these cases reports the event as handled.
            case android.R.id.home:
                if (mCurrentPos == 0) {
                    finish();
                } else if (mCurrentPos == 1) {
                    mViewPager.setCurrentItem(0, true);
                } else if (mCurrentPos == 2) {
                    mViewPager.setCurrentItem(1, true);
                } else {
                    done = super.onOptionsItemSelected(item);
                }
                break;
            default:
                done = super.onOptionsItemSelected(item);
                break;
        }
        return done;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int pos) {
        mCurrentPos = pos;
        if (pos == 1) {
            mCountDownLayout.setVisibility(View.VISIBLE);
        } else {
            mCountDownLayout.setVisibility(View.GONE);
        }
        refreshProgress(pos);
    }

    /**
     * Repaints the three-step indicator for pos. The matching number view and point get the
     * checked background and its label gets the highlight color, while the others revert to the
     * unchecked background and muted color. There is no point view for step 1, so only points 2
     * and 3 change. Positions outside 0..2 leave everything as it is.
     */
    private void refreshProgress(int pos) {
        switch (pos) {
            case 0:
                mStepNumber1.setBackgroundResource(R.drawable.bg_step_checked);
                mStepNumber2.setBackgroundResource(R.drawable.bg_step_unchecked);
                mStepNumber3.setBackgroundResource(R.drawable.bg_step_unchecked);
                mStepText1.setTextColor(Color.parseColor("#da3b37"));
                mStepText2.setTextColor(Color.parseColor("#999999"));
                mStepText3.setTextColor(Color.parseColor("#999999"));
                mProgressBar.setProgress(18);
                mStepPoint2.setBackgroundResource(R.drawable.bg_step_unchecked);
                mStepPoint3.setBackgroundResource(R.drawable.bg_step_unchecked);
                break;
            case 1:
                mStepNumber1.setBackgroundResource(R.drawable.bg_step_unchecked);
                mStepNumber2.setBackgroundResource(R.drawable.bg_step_checked);
                mStepNumber3.setBackgroundResource(R.drawable.bg_step_unchecked);
                mStepText1.setTextColor(Color.parseColor("#999999"));
                mStepText2.setTextColor(Color.parseColor("#da3b37"));
                mStepText3.setTextColor(Color.parseColor("#999999"));
                mProgressBar.setProgress(55);
                mStepPoint2.setBackgroundResource(R.drawable.bg_step_checked);
                mStepPoint3.setBackgroundResource(R.drawable.bg_step_unchecked);
                break;
            case 2:
                mStepNumber1.setBackgroundResource(R.drawable.bg_step_unchecked);
                mStepNumber2.setBackgroundResource(R.drawable.bg_step_unchecked);
                mStepNumber3.setBackgroundResource(R.drawable.bg_step_checked);
                mStepText1.setTextColor(Color.parseColor("#999999"));
                mStepText2.setTextColor(Color.parseColor("#999999"));
                mStepText3.setTextColor(Color.parseColor("#da3b37"));
                mProgressBar.setProgress(85);
                mStepPoint2.setBackgroundResource(R.drawable.bg_step_unchecked);
                mStepPoint3.setBackgroundResource(R.drawable.bg_step_checked);
                break;
            default:
                break;
        }
    }

    /**
     * Serves the prebuilt fragment instances by index; the list is held as passed, so its order
     * defines page order.
     */
    private class FragmentAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments;

        public FragmentAdapter(List<Fragment> fragments) {
            super(getSupportFragmentManager());
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int pos) {
            return mFragments.get(pos);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    /**
     * Completion of step 1: hands the phone number to step 2 before moving to page 1, so that
     * fragment already has the number when it is shown.
     */
    private class OnPhoneConfirm implements OnSubmitListener {

        @Override
        public void onSubmitFinish(String phone) {
            mStep2Fragment.setPhoneNumber(phone);
            mViewPager.setCurrentItem(1, true);
        }
    }

    private class OnCodeConfirm implements OnSubmitListener {

        /**
         * The code argument is not used. The phone and code are read back from the step 1 and step
         * 2 fragments and handed to step 3 before the pager moves to page 2.
         */
        @Override
        public void onSubmitFinish(String code) {
            mStep3Fragment.setPhoneAndCode(mStep1Fragment.getPhone(), mStep2Fragment.getCode());
            mViewPager.setCurrentItem(2, true);
        }
    }

    /**
     * Callback the step fragments use to report a finished step together with its value.
     */
    public interface OnSubmitListener {
        void onSubmitFinish(String message);
    }
}
