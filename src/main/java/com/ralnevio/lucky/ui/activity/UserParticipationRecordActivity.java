/*
 * Shows another user's profile header above three swipeable record pages for the UserData passed
 * in the intent extra "instance". If that extra is missing, the activity finishes right away and
 * builds nothing. initView fills the header (id, nickname and avatar) and hooks up a
 * ScrollableLayout that shifts the header at a third of its scroll offset and asks the current
 * page whether it can still scroll. initFragment then builds the pages, each given the user's id.
 * The radio group and pager mirror each other, and every tab change also logs a TCAgent event.
 */
package com.ralnevio.lucky.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.ui.fragment.UserParticipationRecordFragment;
import com.ralnevio.lucky.ui.fragment.UserPrizeDeliveryFragment;
import com.ralnevio.lucky.ui.fragment.UserShareRecordFragment;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import ru.noties.scrollable.CanScrollVerticallyDelegate;
import ru.noties.scrollable.OnScrollChangedListener;
import ru.noties.scrollable.ScrollableLayout;

public class UserParticipationRecordActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

    private ImageView mAvatar;
    private TextView mUserIdText;
    private TextView mUserNameText;
    private UserParticipationRecordFragment allFragment;
    private RadioGroup mRadioGroup;
    private ViewPager mViewPager;
    private ScrollableLayout mScrollableLayout;
    private TreasureFragmentAdapter mAdapter;
    private UserData mUser;
    private View mHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_participation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("夺宝记录");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // mUser is null when the extra is absent, and the else branch is what keeps initView and
        // initFragment, which both dereference mUser, from running in that case.
        mUser = (UserData) getIntent().getSerializableExtra("instance");
        if (mUser == null) {
            finish();
        } else {
            initView();
            initFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onPageStart(this, "userinfo");
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "userinfo");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {

        mAvatar = (ImageView) findViewById(R.id.user_participation_avatar);
        mUserIdText = (TextView) findViewById(R.id.user_participation_id);
        mUserNameText = (TextView) findViewById(R.id.user_participation_name);

        mHeaderView = findViewById(R.id.user_participation_header);

        mScrollableLayout = (ScrollableLayout) findViewById(R.id.scrollable_layout);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mRadioGroup = (RadioGroup) findViewById(R.id.record_page_radio_group);
        mRadioGroup.setOnCheckedChangeListener(this);

        // Html.fromHtml renders any markup in the user_id string resource after the user id has
        // been formatted into it.
        mUserIdText.setText(Html.fromHtml(getString(R.string.user_id, mUser.userid)));

        mUserNameText.setText(mUser.nickname);

        // This lets touches on the tab bar drag the scrollable layout as well.
        mScrollableLayout.setDraggableView(mRadioGroup);

        // parallax: header moves at a third of the scroll offset
        mScrollableLayout.setOnScrollChangedListener(new OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int y, int oldY, int maxY) {
                // Integer division truncates the offset, so a scroll of y = 100 moves the header
                // down by 33 pixels.
                mHeaderView.setTranslationY(y / 3);
            }
        });

        mScrollableLayout.setCanScrollVerticallyDelegate(new CanScrollVerticallyDelegate() {
            @Override
            public boolean canScrollVertically(int direction) {
                // mAdapter is set in initFragment, which onCreate runs right after initView, so it
                // exists before any scroll can reach this callback; the decision is passed to
                // whichever page is currently shown.
                return mAdapter.canScrollVertically(mViewPager.getCurrentItem(), direction);
            }
        });

        displayAvatar(mUser);

    }

    /**
     * The default avatar is used when either the user or its image URL is empty, and the same
     * image serves as the placeholder while Picasso loads a real URL.
     */
    private void displayAvatar(UserData user) {
        if (mAvatar != null) {
            if (user != null) {
                if (!TextUtils.isEmpty(user.headImgUrl)) {
                    Picasso.with(this.getApplicationContext())
                            .load(user.headImgUrl)
                            .placeholder(R.drawable.ic_bingo_detail_default_avatar)
                            .into(mAvatar);
                } else {
                    mAvatar.setImageResource(R.drawable.ic_bingo_detail_default_avatar);
                }
            } else {
                mAvatar.setImageResource(R.drawable.ic_bingo_detail_default_avatar);
            }
        }
    }

    private void initFragment() {
        List<Fragment> fragments = new ArrayList<>();

        Bundle allParams = new Bundle();
        allParams.putString("type", "participation");
        // Only the first page gets a "type"; all three pages get the user's id under "id".
        allParams.putString("id", mUser.userid);

        Bundle bingoParams = new Bundle();
        // Despite its name, this bundle goes to the prize delivery page.
        bingoParams.putString("id", mUser.userid);

        Bundle shareParams = new Bundle();
        shareParams.putString("id", mUser.userid);

        allFragment = new UserParticipationRecordFragment();
        allFragment.setArguments(allParams);

        UserShareRecordFragment shareRecordFragment = new UserShareRecordFragment();
        shareRecordFragment.setArguments(shareParams);

        UserPrizeDeliveryFragment userPrizeDeliveryFragment = new UserPrizeDeliveryFragment();

        userPrizeDeliveryFragment.setArguments(bingoParams);
        // The list order sets the indices (0 participation, 1 prize delivery, 2 share record), so
        // record_processing selects delivery and record_result selects shares.
        fragments.add(allFragment);
        fragments.add(userPrizeDeliveryFragment);
        fragments.add(shareRecordFragment);

        mAdapter = new TreasureFragmentAdapter(fragments);
        mViewPager.setAdapter(mAdapter);
        // With a limit equal to the count of 3, every page stays alive, so each page's scroll
        // state is still there when the delegate asks about it.
        mViewPager.setOffscreenPageLimit(mAdapter.getCount());
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.record_all:
                mViewPager.setCurrentItem(0, true);
                // onPageSelected checks these buttons after a swipe, so each event is logged for
                // swipes as well as for taps.
                TCAgent.onEvent(this, "userinfo_duobaolist");
                break;
            case R.id.record_processing:
                mViewPager.setCurrentItem(1, true);
                TCAgent.onEvent(this, "userinfo_huojianglist");
                break;
            case R.id.record_result:
                mViewPager.setCurrentItem(2, true);
                TCAgent.onEvent(this, "userinfo_saidanlist");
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
        // A button that is already checked is not checked again, so a tap followed by the
        // resulting page change logs its event only once.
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

    private class TreasureFragmentAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;

        private String[] title;

        public TreasureFragmentAdapter(List<Fragment> fragments) {
            super(UserParticipationRecordActivity.this.getSupportFragmentManager());
            this.fragments = fragments;
            // This reuses the same title array as the record screen, which must hold at least
            // three entries.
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

        /**
         * The page is cast to CanScrollVerticallyDelegate, so every fragment in the list must
         * implement it or this throws ClassCastException; position comes from the pager's current
         * item.
         */
        public boolean canScrollVertically(int position, int direction) {
            return ((CanScrollVerticallyDelegate) getItem(position)).canScrollVertically(direction);
        }
    }
}
