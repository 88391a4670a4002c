/*
 * Shows the detail screen of one party, a prize draw for a product id taken from the launching
 * intent, with a collapsible header, three pager tabs and a bottom bar that changes with the
 * party's state. The page-1 request goes out from onAttachedToWindow through PartyApi.
 * GetPartyResultListener passes the answer to fillData, which fills the header, the guide,
 * participant and image tabs, and picks which bottom layout to show. The start, restart, award and
 * claim buttons send requests whose PartyOptResult sets RESULT_OK and reloads page 1 on success,
 * and a finished countdown or a returned create result also reloads. The participant tab pulls
 * further pages through getMoreJoinUser. mPartyDetailData and mAdapter are the state that fillData
 * sets and that the click handlers and callbacks read.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.PartyApi;
import com.ralnevio.lucky.api.data.LogisticsData;
import com.ralnevio.lucky.api.data.PartyDetailData;
import com.ralnevio.lucky.api.data.PartyProduct;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.api.data.UserParticipationData;
import com.ralnevio.lucky.shared.NoteDialog;
import com.ralnevio.lucky.shared.SharedDialog;
import com.ralnevio.lucky.shared.StartPartyDialog;
import com.ralnevio.lucky.ui.activity.adapter.PartyParticipationAdapter;
import com.ralnevio.lucky.ui.view.CountDownView;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.ui.view.XListView;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.ralnevio.lucky.utils.RLog;
import com.ralnevio.lucky.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.noties.scrollable.CanScrollVerticallyDelegate;
import ru.noties.scrollable.OnScrollChangedListener;
import ru.noties.scrollable.ScrollableLayout;

/**
 * The activity itself is the listener for the tabs, the pager, the empty view's reload, every
 * button and the countdown, so each of those views calls back into a method below.
 */
public class PartyDetailActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener, EmptyView.OnReloadListener, View.OnClickListener, CountDownView.OnCountDownFinishedListener{
    private ImageLoader mLoader = ImageLoaderCreateor.getUniversalIimageLoader();
    private ViewPager mPager;
    private RadioGroup mTabGroup;
    private RatingBar mRatingBar;
    private TextView mPrice, mProductName,mWinnerName;
    private ImageView mProductImg;
    private View mHeaderView;
    private ScrollableLayout mScrollableLayout;
    private EmptyView mEmptyView;
    private InitatorPagerAdapter mAdapter;
    /**
     * One PartyApi instance sends every request on this screen, and onDestroy stops it.
     */
    private PartyApi mApi = new PartyApi();
    private int mProductId;
    /**
     * Not cancelable, so it blocks input until a PartyOptResult callback dismisses it.
     */
    private ProgressDialog mProgressDialog;
    private View mCountdownLayout,mStartPartyLayout,mBottomBingoLayout,mRestart;
    private CountDownView mCountDownView;
    private TextView mPrize, mReceive, mLuckyNumber;
    /**
     * The last detail loaded from page 1. The click handlers read it without a null check, so they
     * depend on fillData having run.
     */
    private PartyDetailData mPartyDetailData;
    /**
     * Set in onDestroy. PartyOptResult checks it so that answers arriving later leave the dialog
     * and toasts alone.
     */
    private boolean isDestory;
    private SharedDialog mSharedDialog;
    /**
     * Page size of the participant list. A page shorter than this marks the last one, and
     * JoinPartyFragment.onLoadMore divides the row count by it to find the next page.
     */
    private static final int PAGE_LIMIT = 15;
    private SharedReceiver mReceiver;
    private View mTellFriends, mStartNow,mCreateParytLayout;
    /**
     * Request code for PartyCreateActivity. onActivityResult does not check it and acts on any OK
     * result.
     */
    private static final int CODE_CREATE_PARTY = 101;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProductId = getIntent().getIntExtra("id",0);
        // A missing extra reads as 0, so a missing or non-positive id closes the activity before
        // any layout is set.
        if(mProductId<=0){
            finish();
        }else{
            setContentView(R.layout.initiator_main);
            initWeigets();
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("请稍后");
            Toolbar bar = (Toolbar)findViewById(R.id.toolbar);
            bar.setTitle("奖品详情");
            bar.setBackgroundResource(R.color.pink);
            setSupportActionBar(bar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The receiver is registered only on this branch. onDestroy unregisters it only
            // when it was registered.
            initSharedReceiver();
        }
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only page 1 is requested here, once the pager can make its pages for the answer. Later
        // participant pages come through getMoreJoinUser.
        getDataFromNet();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    //分享相关的操作
    private void initSharedReceiver() {
        // Listens for the share outcome broadcast, which SharedReceiver turns into a toast.
        mReceiver = new SharedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralnevio.richread.ACTION_SHARED");
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The API is stopped and isDestory raised together, so a PartyOptResult answer that still
        // arrives afterwards does nothing.
        mApi.stop();
        isDestory = true;
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
    }

    private void initWeigets(){
        mPager = (ViewPager)findViewById(R.id.view_pager);
        mTabGroup = (RadioGroup) findViewById(R.id.initiator_radio_group);
        mRatingBar = (RatingBar)findViewById(R.id.initiator_star);
        mPrice = (TextView)findViewById(R.id.initiator_price);
        mProductName = (TextView)findViewById(R.id.initiator_product_name);
        mProductImg = (ImageView)findViewById(R.id.initiator_product_img);
        mHeaderView = findViewById(R.id.initiator_top_layout);
        mScrollableLayout = (ScrollableLayout)findViewById(R.id.scrollable_layout);
        mEmptyView = (EmptyView)findViewById(android.R.id.empty);

        mCountdownLayout = findViewById(R.id.countdown_layout);
        mCreateParytLayout = findViewById(R.id.create_party);
        mStartPartyLayout = findViewById(R.id.start_party_layout);
        mBottomBingoLayout = findViewById(R.id.bingo_layout);

        mTellFriends = findViewById(R.id.tell_friends);
        mStartNow = findViewById(R.id.start_now);
        mPrize = (TextView)findViewById(R.id.prize_gift);
        mReceive = (TextView)findViewById(R.id.receive_gift);
        mLuckyNumber = (TextView)findViewById(R.id.lucky_number);
        mRestart = findViewById(R.id.restart);
        mWinnerName = (TextView)findViewById(R.id.winner_user);

        // With exactly three pages, a limit of 3 keeps every page alive once it is created instead
        // of destroying the ones off screen.
        mPager.setOffscreenPageLimit(3);

        mCountDownView = (CountDownView)findViewById(R.id.countdown_time);
        mCountDownView.setOnCountDownFinishedListener(this);

        mTellFriends.setOnClickListener(this);
        mStartNow.setOnClickListener(this);
        mPrize.setOnClickListener(this);
        mReceive.setOnClickListener(this);
        mLuckyNumber.setOnClickListener(this);
        mRestart.setOnClickListener(this);
        mCreateParytLayout.setOnClickListener(this);

        mTabGroup.setOnCheckedChangeListener(this);
        mPager.setOnPageChangeListener(this);
        mScrollableLayout.setDraggableView(mTabGroup);
        mScrollableLayout.setOnScrollChangedListener(new OnScrollChangedListener() {

            @Override
            public void onScrollChanged(int y, int oldY, int maxY) {
                // Moves the header at a third of the scroll distance to give a parallax effect.
                // For y = 90 it shifts 30 pixels, and the int division drops the remainder, so y =
                // 100 gives 33.
                mHeaderView.setTranslationY(y / 3);
            }
        });

        mScrollableLayout.setCanScrollVerticallyDelegate(new CanScrollVerticallyDelegate() {
            @Override
            public boolean canScrollVertically(int direction) {
                // Asks the fragment on the current page whether its own content can still scroll
                // that way, which lets ScrollableLayout decide whether to move the header. Each of
                // the three fragments implements the delegate so that the adapter's cast holds.
                return mAdapter.canScrollVertically(mPager.getCurrentItem(), direction);
            }
        });



    }

    private void getDataFromNet() {
        // Always asks for page 1 with PAGE_LIMIT rows. The answer goes to fillData, which redraws
        // the whole screen.
        mApi.getPartyDetail(mProductId,1,PAGE_LIMIT,true,new GetPartyResultListener());
    }

    private void getMoreJoinUser(int page) {
        // Same request as getDataFromNet but for a later page. GetParticipationUserResult keeps
        // only the participants from the answer and appends them.
        mApi.getPartyDetail(mProductId,page,PAGE_LIMIT,true,new GetParticipationUserResult());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Tab ids map to pager pages 0, 1 and 2 in the order initFragments adds the fragments.
        // onPageSelected holds the reverse mapping, so the two must change together.
        switch(checkedId){
            case R.id.initiator_process:
                mPager.setCurrentItem(0,true);
                break;
            case R.id.initiator_join:
                mPager.setCurrentItem(1,true);
                break;
            case R.id.initiator_detail:
                mPager.setCurrentItem(2,true);
                break;
        }
    }

    /**
     * Runs on every successful page-1 load. It resets the bottom bar and then shows at most one of
     * the create, countdown, start or result layouts, chosen from the product's flags.
     */
    private void fillData(PartyDetailData data){
        // Stored first because the click handlers and the share dialog read the last loaded
        // detail.
        mPartyDetailData = data;
        //设置fragment
        initFragments();
        //设置产品的详细信息
        fillProductInfo(data.product);
        //设置产品的展示图片信息
        if(data.product.extImages!=null){
            // Page 2 is the image tab. getItem returns the fragments installed by the first
            // initFragments call.
            PerviewProductFragment fragment = (PerviewProductFragment)mAdapter.getItem(2);
            fragment.setImages(data.product.extImages);
        }

        //默认初始话隐藏，应需而显示
        mCountdownLayout.setVisibility(View.GONE);
        mBottomBingoLayout.setVisibility(View.GONE);
        mStartPartyLayout.setVisibility(View.GONE);
        mCreateParytLayout.setVisibility(View.GONE);

        // Order of the decision: a temporary party shows only the create prompt and the generic
        // guide. Otherwise, while there is no result yet, an ended or full party goes to
        // fillConutView, an open party created by this user shows the start button, and anyone
        // else gets no bottom bar. Once a result exists, the winner bar shows.
        if(data.product.isTemp){
            //临时性的活动，显示创建界面
            mCreateParytLayout.setVisibility(View.VISIBLE);
            //显示创始人引导流程
            PartyGuideFragment fragment = (PartyGuideFragment)mAdapter.getItem(0);
            fragment.displayGuideText();
        }else{
            PartyGuideFragment fragment = (PartyGuideFragment)mAdapter.getItem(0);
            fragment.refreshGudeText(data.product);

            if(data.product.partyResult==null){//还没有开奖结果
                if(data.product.isEnd){
                    fillConutView(data);
                }else if(data.product.nowLeft==0){//剩余人数为0
                    //显示倒计时的页面
                    fillConutView(data);
                }else if(data.isSelf){//用户自己创建的
                    mStartPartyLayout.setVisibility(View.VISIBLE);
                }
            }else{
                //显示开奖结果的布局
                fillBingoData(data);
            }
        }

        //设置参与了的用户展示
        JoinPartyFragment fragment = (JoinPartyFragment)mAdapter.getItem(1);
        fragment.setJoinPerson(data.participations);
        // Fewer rows than a page means there are no more. For example, 9 participants turn
        // pull-to-load off, while exactly 15 leave it on, and the next scroll asks for page 2.
        if(data.participations==null||data.participations.size()<PAGE_LIMIT){
            fragment.stopLoadMore();
        }

        //显示主界面
        mEmptyView.switchView(EmptyView.EMPTY_NON);
    }

    private void fillConutView(PartyDetailData data){
        // A negative countdown means no timer. In LOTTERYMODE_MANUAL the creator draws by hand, so
        // the creator sees the start button. Everyone else sees the waiting text.
        if(data.countdown<0){//没有倒计时
            if(data.product.lotteryMode==PartyCreateActivity.LOTTERYMODE_MANUAL&&data.isSelf){
                mStartPartyLayout.setVisibility(View.VISIBLE);
            }else{
                //等待开奖
                mCountdownLayout.setVisibility(View.VISIBLE);
                mCountDownView.setVisibility(View.GONE);
                findViewById(R.id.party_countdown_text).setVisibility(View.GONE);
                findViewById(R.id.party_wait_lucky_text).setVisibility(View.VISIBLE);
            }
        }else{//显示计时的界面
            // A non-negative countdown starts the timer. When it ends, onCountDownFinished reloads
            // the page so that the new state shows.
            mCountdownLayout.setVisibility(View.VISIBLE);
            mCountDownView.setVisibility(View.VISIBLE);
            mCountDownView.start(data.countdown);
            findViewById(R.id.party_countdown_text).setVisibility(View.VISIBLE);
            findViewById(R.id.party_wait_lucky_text).setVisibility(View.GONE);
        }
    }


    /**
     * Called only when partyResult is non-null. The winner's nickname is set only when the result
     * carries a user.
     */
    private void fillBingoData(PartyDetailData data){
        mBottomBingoLayout.setVisibility(View.VISIBLE);
        mLuckyNumber.setText(data.product.partyResult.result);
        if(data.product.partyResult.user!=null){
            mWinnerName.setText(data.product.partyResult.user.nickname);
        }

        // When product.issue() is true, restart and award stay hidden, and only a user whose
        // product number equals the drawn result gets the claim button, which is disabled once
        // isReceive is set. When it is false, only the creator gets award and restart.
        if(data.product.issue()){
            mRestart.setVisibility(View.GONE);
            mPrize.setVisibility(View.GONE);
            //表明中奖了该来领奖了
            if(data.product.partyResult.result.equals(data.product.number)){
                //显示领奖
                mReceive.setVisibility(View.VISIBLE);
                if(data.product.isReceive){
                    mReceive.setEnabled(false);
                    mReceive.setText("已领奖");
                }else{
                    mReceive.setEnabled(true);
                    mReceive.setText("领奖");
                }
            }else{
                //没中将
                mPrize.setVisibility(View.GONE);
                mReceive.setVisibility(View.GONE);
            }
        }else{
            mReceive.setVisibility(View.GONE);
            if(data.isSelf){
                mPrize.setVisibility(View.VISIBLE);
                mPrize.setEnabled(true);
                mRestart.setVisibility(View.VISIBLE);
                mPrize.setText("颁奖");
            }else{
                mRestart.setVisibility(View.GONE);
                mPrize.setVisibility(View.GONE);
            }

        }
    }

    private void fillProductInfo(PartyProduct product){
        mProductName.setText(product.name);
        mLoader.displayImage(product.titleImage, mProductImg);
        mRatingBar.setRating(product.star);
        // Appending to a StringBuilder turns the price into text before setText.
        mPrice.setText(new StringBuilder().append(product.price).toString());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onClick(View v) {

        if(v==mCreateParytLayout){
            // Creating a party needs a logged-in user. Without one, the login screen opens and
            // nothing else happens.
            UserData user = Preferences.getUserInfo();
            if (user==null) {//没有登录--》登录页面
                Intent i = new Intent(PartyDetailActivity.this,LoginActivity.class);
                startActivity(i);
            }else{
                // The current product goes to PartyCreateActivity as the "instance" extra. A
                // returned id is picked up in onActivityResult.
                startActivityForResult(new Intent(this,PartyCreateActivity.class).putExtra("instance", mPartyDetailData.product), CODE_CREATE_PARTY);
            }
        }else if(v==mTellFriends){
            //添加分享的功能
            if (mSharedDialog == null) {
                // The dialog is built once. Before the first setShareInfo, the share data gets the
                // icon copied into the thumbnail and the timeline description copied into the
                // timeline title, and later taps reuse the same dialog.
                mSharedDialog = new SharedDialog(this);
                mPartyDetailData.share.shareThumbnail = mPartyDetailData.share.shareIcon;
                mPartyDetailData.share.shareTitleTimeline = mPartyDetailData.share.shareDescriptionTimeline;
                mSharedDialog.setShareInfo(mPartyDetailData.share);
            }
            mSharedDialog.show();
        }else if(v==mStartNow){
            // allNeed minus nowLeft is the number who have joined. With allNeed 10 and nowLeft 9
            // only one has joined, so a note dialog shows instead of a draw. With places still
            // left, the user must confirm an early draw, and a full party draws at once.
            if(mPartyDetailData.product.allNeed - mPartyDetailData.product.nowLeft==1){
                NoteDialog note = new NoteDialog(this);
                note.show();
            }else if(mPartyDetailData.product.nowLeft>0)//还有人数
            {
                showDialog(R.string.party_now_content,R.string.party_now_cancel,R.string.party_now_confirm,new  OnStartPartyNowClickListener());
            }else{
                mProgressDialog.show();
                mApi.startParty(mProductId,new PartyOptResult("开奖失败"));
            }

        }else if(v==mRestart){
            // Restart and award each go through a confirmation dialog, and the request is sent
            // only from its confirm listener.
            showDialog(R.string.party_restart_content,R.string.party_restart_cancel,R.string.party_restart_confirm,new OnRestartClickListener());
        }else if(v==mPrize){
            showDialog(R.string.party_prize_content,R.string.party_restart_cancel,R.string.party_restart_confirm,new OnPrizeClickListener());
        }else if(v==mReceive){
            // If isUser is set, a note tells the user to collect the prize from the initiator, and
            // confirming it still sends the receive request. Otherwise the user must first accept
            // a shipping address.
            if(mPartyDetailData.product.isUser){
                NoteDialog dialog = new NoteDialog(this);
                dialog.setContent("该奖品由发起者提供，请向其领取");
                    dialog.onConfirmClickListener(new OnReceiveConfrimListener());
                    dialog.show();
            }else{
                showSetLogisticsDialog();
            }
        }
    }

    /**
     * Builds the claim dialog from the saved logistics record. With no record, its only button
     * opens LogisticsActivity. With a record, it lists name, phone and address, then either claims
     * the prize or reopens LogisticsActivity to change the address.
     */
    private void showSetLogisticsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        LogisticsData data = Preferences.getLogisticsData();
        builder.setTitle("物流设置");
        if(data==null){
            builder.setMessage("还没有收货地址，请设置物流信息");
            builder.setPositiveButton("现在就去设置", new SetttingAddressListener());
        }else{
            String nameLine = "姓   名: "+data.name;
            String phoneLine = "移动电话: " + data.phone;
            String addressLine = "收货地址: " + data.details;
            builder.setMessage(nameLine+"\n"+phoneLine+"\n"+addressLine);
            builder.setPositiveButton("确定领奖", new ApplyAddressListener());
            builder.setNegativeButton("重新设置地址", new  SetttingAddressListener());
        }
        builder.create().show();
    }


    /**
     * Only opens LogisticsActivity. Coming back from it does not show the claim dialog again.
     */
    private class SetttingAddressListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent logistics = new Intent(PartyDetailActivity.this, LogisticsActivity.class);
            startActivity(logistics);
        }
    }

    /**
     * Claims the prize after the user has accepted the address shown in the dialog.
     */
    private class ApplyAddressListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mProgressDialog.show();
            mApi.receive(mProductId,new PartyOptResult("领奖失败"));
        }

    }

    /**
     * This and the restart, award and claim confirm listeners below follow one pattern: show the
     * blocking progress dialog, then send one request whose PartyOptResult carries the failure
     * text for the toast.
     */
    private class OnStartPartyNowClickListener implements  View.OnClickListener{
        @Override
        public void onClick(View v) {
            mProgressDialog.show();
            mApi.startParty(mProductId, new PartyOptResult("开奖失败"));
        }
    }

    private class OnRestartClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            mProgressDialog.show();
            mApi.reStartParty(mProductId, new PartyOptResult("重新开奖失败"));
        }
    }

    private class OnPrizeClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            mProgressDialog.show();
            mApi.prize(mProductId,new PartyOptResult("颁奖失败"));
        }

    }

    private class OnReceiveConfrimListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            mProgressDialog.show();
            mApi.receive(mProductId, new PartyOptResult("领奖失败"));
        }
    }

    /**
     * All three ints are string resource ids for the message and the two buttons.
     */
    private void showDialog(int content,int cancel,int confrim,View.OnClickListener listener){
        StartPartyDialog partyDialog = new StartPartyDialog(this,listener);
        partyDialog.setContent(content);
        partyDialog.setCancelText(cancel);
        partyDialog.setComfrimText(confrim);
        partyDialog.show();
    }


    @Override
    public void onReload() {
        mEmptyView.switchView(EmptyView.EMPTY_LOADING);
        getDataFromNet();
    }
    @Override
    public void onPageSelected(int pos) {
        switch(pos){
            case 0:
                mTabGroup.check(R.id.initiator_process);
                break;
            case 1:
                mTabGroup.check(R.id.initiator_join);
                break;
            case 2:
                mTabGroup.check(R.id.initiator_detail);
                break;
        }
    }



    /**
     * Builds three new fragments on each call, but only the first call installs them. On later
     * calls mAdapter is already set, so getItem keeps returning the original fragments and the new
     * ones are not attached.
     */
    private void initFragments(){
        PartyGuideFragment process = new PartyGuideFragment();
        JoinPartyFragment  joinPartyFragment= new JoinPartyFragment();
        PerviewProductFragment perview = new PerviewProductFragment();
        List<Fragment>list = new ArrayList<Fragment>();
        list.add(process);
        list.add(joinPartyFragment);
        list.add(perview);
        if(mAdapter==null){
            mAdapter = new InitatorPagerAdapter(list);
            mPager.setAdapter(mAdapter);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A positive id switches this screen to that party, reloads it, and passes the same intent
        // back to the caller of this activity. A missing id reads as -1 and changes nothing.
        if(resultCode==RESULT_OK){
            RLog.d("detail result ok...");
            if(data!=null){
                int id = data.getIntExtra("id", -1);
                RLog.d("result data id....."+id);
                if(id>0){
                    mProductId = id;
                    mEmptyView.switchView(EmptyView.EMPTY_LOADING);
                    getDataFromNet();
                    setResult(RESULT_OK,data);
                }
            }else{
                RLog.d("result data is null");
            }
        }
    }



    /**
     * Holds the fragments in a fixed list instead of creating them in getItem, so the activity can
     * fetch each one by index and call into it.
     */
    private class InitatorPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments;
        public InitatorPagerAdapter(List<Fragment>fragments) {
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
        /**
         * Casts the page's fragment to CanScrollVerticallyDelegate, which all three fragments
         * implement.
         */
        public boolean canScrollVertically(int position, int direction) {
            return ((CanScrollVerticallyDelegate) getItem(position)).canScrollVertically(direction);
        }

    }

    /**
     * Guide tab with five step lines. canScrollVertically returns false for either direction, so
     * ScrollableLayout treats this page as having nothing to scroll.
     */
    public static class PartyGuideFragment extends Fragment implements CanScrollVerticallyDelegate {
        private View rootView;
        @Override
        public boolean canScrollVertically(int direction) {
            return false;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.create_party_guide,null);
            return rootView;
        }

        /**
         * Needs onCreateView to have run, because rootView is used without a check. Step 2 gets
         * the total number of places and the joined count, allNeed - nowLeft; with allNeed 10 and
         * nowLeft 3, it receives 10 and 7.
         */
        public void refreshGudeText(PartyProduct data){
            TextView step1 = (TextView)rootView.findViewById(R.id.party_guide_step_1);
            TextView step2 = (TextView)rootView.findViewById(R.id.party_guide_step_2);
            TextView step3 = (TextView)rootView.findViewById(R.id.party_guide_step_3);
            TextView step4 = (TextView)rootView.findViewById(R.id.party_guide_step_4);
            TextView step5  =(TextView)rootView.findViewById(R.id.party_guide_step_5);
            String createTime = Utils.formatDataGMT(data.createdAt);
            step1.setText(getString(R.string.party_guide_step_1,data.originator,createTime,data.subject));
            step2.setText(getString(R.string.party_guide_step_2,data.allNeed,(data.allNeed-data.nowLeft)));
            step3.setText(getString(R.string.party_guide_step_3,data.passcode));
            step4.setText(getString(R.string.party_guide_step_4,data.number));
            step5.setText(getString(R.string.party_guide_step_5));
        }

        /**
         * Generic creation guide shown for temporary parties. It uses no party data.
         */
        public void displayGuideText(){
            TextView step1 = (TextView)rootView.findViewById(R.id.party_guide_step_1);
            TextView step2 = (TextView)rootView.findViewById(R.id.party_guide_step_2);
            TextView step3 = (TextView)rootView.findViewById(R.id.party_guide_step_3);
            TextView step4 = (TextView)rootView.findViewById(R.id.party_guide_step_4);
            TextView step5  =(TextView)rootView.findViewById(R.id.party_guide_step_5);

            step1.setText(R.string.create_guide_step_1);
            step2.setText(R.string.create_guide_step_2);
            step3.setText(R.string.create_guide_step_3);
            step4.setText(R.string.create_guide_step_4);
            step5.setText(R.string.create_guide_step_5);
        }
    }

    /**
     * Image tab: an XListView with refresh and loading turned off that lists the product's extra
     * images.
     */
    public static class PerviewProductFragment extends Fragment implements CanScrollVerticallyDelegate {
        private XListView productImgList;
        @Override
        public boolean canScrollVertically(int direction) {
            return productImgList.canScrollVertically(direction);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            productImgList = (XListView) inflater.inflate(R.layout.simple_pure_xlist,null);
            productImgList.setPullLoadEnable(false);
            productImgList.setAutoLoadEnable(false);
            productImgList.setDividerHeight(35);
            productImgList.setPullRefreshEnable(false);
            return productImgList;
        }

        /**
         * A null list leaves any earlier adapter in place. The list view must already have been
         * created.
         */
        public void setImages(List<String> imgs){
            if(imgs!=null){
                productImgList.setAdapter(new ImageAdapter(getActivity(),imgs));
            }
        }

        private class ImageAdapter extends ArrayAdapter<String> {
            public ImageAdapter(Context context, List<String> objects) {
                super(context, 0, objects);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a new ImageView for each row and lets the shared image loader fill it
                // from that row's URL.
                ImageView iv = (ImageView) getLayoutInflater(null).inflate(R.layout.img, null);
                String url = getItem(position);
                ImageLoaderCreateor.getUniversalIimageLoader().displayImage(url, iv);
                return iv;
            }
        }
    }

    /**
     * Participant tab with automatic and pull load-more. It asks the activity for later pages and
     * receives them through appendData.
     */
    public static class JoinPartyFragment extends Fragment implements CanScrollVerticallyDelegate, XListView.IXListViewListener {
        private XListView joinListView;
        private PartyParticipationAdapter participationAdapter;

        @Override
        public boolean canScrollVertically(int direction) {
            return joinListView.canScrollVertically(direction);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.party_join_list, null);
            joinListView = (XListView) root.findViewById(R.id.list);
            joinListView.setPullLoadEnable(true);
            joinListView.setAutoLoadEnable(true);
            joinListView.setPullRefreshEnable(false);
            joinListView.setXListViewListener(this);

            //设置空的提示
            View emptyView = root.findViewById(android.R.id.empty);
            joinListView.setEmptyView(emptyView);
            return root;
        }

        /**
         * Does nothing if the list view has not been created yet.
         */
        public void stopLoadMore(){
            if(joinListView!=null){
                joinListView.setPullLoadEnable(false);
            }
        }

        /**
         * An empty or null first page turns load-more off. Otherwise a new adapter replaces any
         * earlier one, so a reload starts the list again from page 1.
         */
        public void setJoinPerson(List<UserParticipationData> datas){
            if(datas==null||datas.size()==0){
                joinListView.stopLoadMore();
                joinListView.setPullLoadEnable(false);
            }else{
                participationAdapter = new PartyParticipationAdapter(getActivity(),datas);
                joinListView.setAdapter(participationAdapter);
            }
        }

        /**
         * Each answer ends the loading footer, and an empty page also turns load-more off. Rows
         * are added only if setJoinPerson has already created an adapter.
         */
        public void appendData(List<UserParticipationData> datas){
            if(joinListView!=null){
                if(datas==null||datas.size()==0){
                    joinListView.stopLoadMore();
                    joinListView.setPullLoadEnable(false);
                }else{
                    joinListView.stopLoadMore();
                    if(participationAdapter!=null){
                        participationAdapter.addAll(datas);
                    }
                }
            }

        }

        @Override
        public void onRefresh() {
        }

        /**
         * Works out the next page from the rows held: a count that is a whole multiple of
         * PAGE_LIMIT means the last page was full. With 30 rows, 30 % 15 is 0, so page 30 / 15 + 1
         * = 3 is requested. With 20 rows, the remainder of 5 shows a short last page, so loading
         * stops.
         */
        @Override
        public void onLoadMore() {
            joinListView.stopRefresh();
            if(participationAdapter==null){
                joinListView.stopLoadMore();
            }else{//加载更多
                if(participationAdapter.getCount()%PAGE_LIMIT==0){
                    int page = (participationAdapter.getCount()/PAGE_LIMIT);
                    page++;
                    RLog.d("load more page...."+page);
                    ((PartyDetailActivity) getActivity()).getMoreJoinUser(page);
                }else{
                    joinListView.stopLoadMore();
                    joinListView.setPullLoadEnable(false);
                }
            }
        }

    }



    /**
     * Result of each page-1 load. Data goes to fillData, while a missing body or a network error
     * shows the failure view, whose reload calls onReload.
     */
    private class GetPartyResultListener implements BaseApi.ResponseListener<PartyDetailData>{
        @Override
        public void onResponse(Result<PartyDetailData> resp) {
            if(resp!=null&&resp.data!=null){
                fillData(resp.data);
            }else{
                mEmptyView.switchView(EmptyView.EMPTY_FAILED);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mEmptyView.switchView(EmptyView.EMPTY_FAILED);
        }
    }

    /**
     * Result of a later participant page. Only the participations list is used, and an error or an
     * empty body changes nothing.
     */
    private class GetParticipationUserResult implements BaseApi.ResponseListener<PartyDetailData>{
        @Override
        public void onResponse(Result<PartyDetailData> resp) {
            if(resp!=null&&resp.data!=null&&resp.data.participations!=null){
                JoinPartyFragment fragment = (JoinPartyFragment)mAdapter.getItem(1);
                if(fragment!=null){
                    fragment.appendData(resp.data.participations);
                }
            }
        }
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }


    /**
     * Shared result for start, restart, award and claim. On success it sets RESULT_OK so the
     * caller learns the party changed, then reloads page 1 so fillData redraws the bottom bar. On
     * failure it toasts the given prefix followed by the server message, if there is one.
     */
    private class PartyOptResult implements BaseApi.ResponseListener<Void> {
        private String errorNotify;

        public PartyOptResult(String errorNotify) {
            this.errorNotify = errorNotify;
        }

        @Override
        public void onResponse(Result<Void> resp) {
            // Skipped after onDestroy, so a late answer touches neither the dialog nor the toasts.
            if (!isDestory) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (resp != null && resp.isSuccess()) {
                    setResult(RESULT_OK);
                    getDataFromNet();
                } else {
                    String msg = "";
                    if (resp != null && !TextUtils.isEmpty(resp.message)) {
                        msg = resp.message;
                    }
                    Toast.makeText(PartyDetailActivity.this, errorNotify + msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
        @Override
        public void onErrorResponse(VolleyError err) {
            if (!isDestory) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(PartyDetailActivity.this, errorNotify, Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Turns the share broadcast into a toast. Bundle.getInt returns 0 for a missing code, which
     * counts as success, and an intent without extras shows nothing.
     */
    private class SharedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null) {
                int code = b.getInt("code");// 0表示分享成功
                if (code == 0) {
                    Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onCountDownFinished() {
        getDataFromNet();
    }
}
