/*
 * Shows the party home page: each time it resumes it loads home data through a shared PartyApi and
 * rebuilds a pull-to-refresh product list plus a header describing the user's current party.
 * Pull-to-refresh, a finished countdown and a successful join all call getDataFromNet again, whose
 * listener runs fillData, which rebuilds the adapter, then fills the header through displayHeader
 * and displayPatyInfo and restarts the join button's wave animation. Joining, viewing party
 * history, creating a party and adding a custom product all first treat a null
 * Preferences.getUserInfo() as logged out and open LoginActivity instead. A join shows a progress
 * dialog until JoinOartyResult dismisses it.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.PartyApi;
import com.ralnevio.lucky.api.data.PartyData;
import com.ralnevio.lucky.api.data.PartyHomeData;
import com.ralnevio.lucky.api.data.PartyProduct;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.ui.activity.adapter.PartyProductAdapter;
import com.ralnevio.lucky.ui.view.CountDownView;
import com.ralnevio.lucky.ui.view.EmptyView;
import com.ralnevio.lucky.ui.view.WaveDrawable;
import com.ralnevio.lucky.ui.view.XListView;
import com.ralnevio.lucky.ui.weight.JoinPartyDialog;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 聚会的首页，用来展示聚会的一些信息
 */
public class PartyHome extends AppCompatActivity implements View.OnClickListener,
        JoinPartyDialog.OnJoinRequestListener, EmptyView.OnReloadListener,
        DialogInterface.OnCancelListener,XListView.IXListViewListener,
        CountDownView.OnCountDownFinishedListener{

    /**
     * Request codes passed to startActivityForResult; onActivityResult does not read them, and the
     * page reloads in onResume whenever a child activity returns.
     */
    private static final int CODE_CREATE_PARTY = 101;
    private final static int CODE_ADD_CUSTOM_PRODUCT = 102;
    private final static int CODE_PARTY_DETAIL = 103;
    private final static int CODE_PARTY_HISTORY = 104;

    /**
     * Shared image loader used to show the party product thumbnail in the header.
     */
    private ImageLoader mLoader = ImageLoaderCreateor.getUniversalIimageLoader();
    private View mBottomJoinBtn ;
    private XListView mListView;
    private EmptyView mEmptyView;
    private View mHeaderView ;
    /**
     * One PartyApi instance carries the home-data request, the join request, cancelJoin and the
     * stop in onDestroy.
     */
    private PartyApi mApi = new PartyApi();
    private View mMyParty;
    private JoinPartyDialog mJoinPartyDialog;
    private ProgressDialog mProgressDialog;
    private PartyProductAdapter mAdapter;
    /**
     * Header placeholder shown instead of the party panel when the user has no party.
     */
    private View mEmtpyPartyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.party_home);
        // The activity itself receives the dialog's onConfirm callback with the nickname and
        // password.
        mJoinPartyDialog = new JoinPartyDialog(this,this);
        mProgressDialog = new ProgressDialog(this);
        // Cancelling the dialog cancels the pending join request; with setCancelable(false) below,
        // the back key and outside taps do not cancel it.
        mProgressDialog.setOnCancelListener(this);
        mProgressDialog.setCancelable(false);
        initViews();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("聚会");
        toolbar.setBackgroundResource(R.color.pink);
        setSupportActionBar(toolbar);
        // 显示返回键
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading on every resume means returning from login, detail, history or add-product pages
        // shows fresh data.
        getDataFromNet();
        // Page tracking start, paired with onPageEnd in onPause under the same page name.
        TCAgent.onPageStart(this,"juhui");
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this,"juhui");
    }

    /**
     * 点击返回键关闭当前页面
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                // The toolbar's up arrow closes the page; the item is still passed on to super.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getDataFromNet() {
        // The result arrives in GetPartyHomeResultListener, which fills the list and header.
        mApi.getPartHomeData(new GetPartyHomeResultListener());
    }

    /**
     * 添加一个波纹动画
     */
    private void displayAddPartyView() {
        // Runs after every successful load, so each call puts a new WaveDrawable in place of the
        // previous background.
        mBottomJoinBtn.setVisibility(View.VISIBLE);
        // Converts 55dp to pixels, adding 0.5 to round to nearest: density 1.5 gives 82.5 + 0.5 =
        // 83, density 2.0 gives 110.5, truncated to 110.
        int radius = (int)(getResources().getDisplayMetrics().density*55 + 0.5f);
        WaveDrawable drawable = new WaveDrawable(Color.parseColor("#fe2e68"), radius);
        mBottomJoinBtn.setBackgroundDrawable(drawable);
        drawable.setWaveInterpolator(new DecelerateInterpolator());
        drawable.startAnimation();
    }

    private class GetPartyHomeResultListener implements BaseApi.ResponseListener<PartyHomeData>{
        @Override
        public void onResponse(Result<PartyHomeData> resp) {
            // The pull indicator is stopped on both success and error; a response with no data
            // leaves the current list and header unchanged.
            mListView.stopRefresh();
            if (resp != null &&resp.data != null){
                fillData(resp.data);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListView.stopRefresh();
        }
    }

    /**
     *  初始化控件
     */
    private void initViews() {
        mBottomJoinBtn = findViewById(R.id.party_bottom_join_btn);
        mListView = (XListView) findViewById(R.id.party_home_list);
        // The header is inflated with no parent because the list view takes ownership of it when
        // it is added below.
        mHeaderView = getLayoutInflater().inflate(R.layout.party_home_header,null);
        initHeaderView(mHeaderView);
        mEmptyView = (EmptyView) findViewById(android.R.id.empty);
        mListView.setPullRefreshEnable(true);
        // Only pull-to-refresh is used; load-more and auto-load are off, which is why onLoadMore
        // does nothing.
        mListView.setPullLoadEnable(false);
        mListView.setAutoLoadEnable(false);
        // Added as a non-selectable header before any adapter is set; fillData later swaps
        // adapters under this same header.
        mListView.addHeaderView(mHeaderView,null,false);
        mListView.setXListViewListener(this);

        mEmptyView.setOnReloadListener(this);
        mBottomJoinBtn.setOnClickListener(this);
        findViewById(R.id.more_party).setOnClickListener(this);
    }

    private void initHeaderView(View view) {
        mEmtpyPartyView = view.findViewById(R.id.party_home_empty);
        mMyParty = view.findViewById(R.id.party_info_layout);

    }

    @Override
    public void onClick(View v) {
        // Clicks come from three views: the bottom join button, the header's party panel and the
        // "more" link.
        if (v == mBottomJoinBtn){
            // 通过用户信息是否为空，判断用户的登录状态
            UserData userInfo = Preferences.getUserInfo();
            if (userInfo == null) { // 未登录
                Intent login = new Intent(this,LoginActivity.class);
                startActivity(login);
            }else{
                mJoinPartyDialog.show();
            }
        }else if (v == mMyParty){ // 用户参加了聚会
            // The tag is the PartyData stored by displayHeader; the panel only gets this listener
            // when a party exists, so the tag is set whenever this branch runs.
            PartyData data = (PartyData) v.getTag();
            startActivityForResult(new Intent(this,PartyDetailActivity.class)
                    .putExtra("id",data.partyProduct.id),CODE_PARTY_DETAIL );
        }else if (v.getId() == R.id.more_party){ // 点击全部，所有的聚会历史
            UserData userInfo = Preferences.getUserInfo();
            if (userInfo == null) { // 未登录
                Intent login = new Intent(this,LoginActivity.class);
                startActivity(login);
            }else{
                startActivityForResult(new Intent(this,MyPartyListActivity.class),CODE_PARTY_HISTORY );
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared API's requests when the page is destroyed.
        mApi.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * 根据获取到的数据填充相应的view
     * @param data 聚会的首页数据
     */
    private void fillData(PartyHomeData data) {
        // Builds one list: the user's own products first, or a single placeholder with isEmpty set
        // when there are none, followed by all general products. For example, no user products and
        // three general products give four rows with the placeholder at index 0.
        List<PartyProduct> list =new ArrayList<>();
        if (data.userProducts != null && data.userProducts.size() > 0){
            list.addAll(data.userProducts);
        }else{
            PartyProduct emptyProduct = new PartyProduct();
            emptyProduct.isEmpty = true;
            list.add(emptyProduct);
        }
        if (data.products != null){
            list.addAll(data.products);
        }
        // The user's products are also passed separately and may be null; a new adapter and new
        // click listeners are created on every load.
        mAdapter = new PartyProductAdapter(this,list,data.userProducts);
        mAdapter.setOnCreatePartyClickListener(new CreatePartyClickListener());
        mAdapter.setOnAddCustomProductClickListener(new AddProductClickListener());
        mAdapter.setOnProductItemClickListener(new OnProductItemClickListener());
        mListView.setAdapter(mAdapter);
        // data.join may be null, which displayHeader treats as having no party.
        displayHeader(data.join);
        displayAddPartyView();
    }

    private class OnProductItemClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The row's tag is expected to hold the PartyProduct whose id opens the detail page.
            PartyProduct product = (PartyProduct) v.getTag();
            PartyHome.this.startActivityForResult(new Intent(PartyHome.this,PartyDetailActivity.class)
                    .putExtra("id",product.id),CODE_PARTY_DETAIL );
        }
    }

    private class CreatePartyClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            UserData userInfo = Preferences.getUserInfo();
            if (userInfo == null) { // 未登录
                Intent login = new Intent(PartyHome.this,LoginActivity.class);
                startActivity(login);
            }else{
                // A row with no product in its tag does nothing when clicked.
                PartyProduct product = (PartyProduct) v.getTag();
                if (product != null){
                    PartyHome.this.startActivityForResult(new Intent(PartyHome.this,PartyDetailActivity.class)
                            .putExtra("id",product.id),CODE_PARTY_DETAIL );
                }
            }
        }
    }

    private class AddProductClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            UserData userInfo = Preferences.getUserInfo();
            if (userInfo == null) { // 未登录
                Intent login = new Intent(PartyHome.this,LoginActivity.class);
                startActivity(login);
            }else{
                // Opens the custom product page only for logged-in users.
                startActivityForResult(new Intent(PartyHome.this,AddCustomProductActivity.class),
                        CODE_ADD_CUSTOM_PRODUCT);
            }
        }
    }

    private void displayHeader(PartyData data) {
        // No party, or an empty one, shows the placeholder and hides both the party panel and the
        // "more" link.
        if (data ==null || data.isEmpty()){ // 没有聚会
            mEmtpyPartyView.setVisibility(View.VISIBLE);
            findViewById(R.id.more_party).setVisibility(View.GONE);
            mMyParty.setVisibility(View.GONE);
        }else{
            findViewById(R.id.more_party).setVisibility(View.VISIBLE);
            mEmtpyPartyView.setVisibility(View.GONE);
            mMyParty.setVisibility(View.VISIBLE);
            // The click listener and the PartyData tag are set together, so onClick can read the
            // tag from the panel.
            mMyParty.setOnClickListener(this);
            mMyParty.setTag(data);
            displayPatyInfo(data);
        }
    }
    
    private void displayPatyInfo(PartyData data) {
        TextView luckyNumber = (TextView) mHeaderView.findViewById(R.id.party_lucky_number);
        TextView partySubject = (TextView) mHeaderView.findViewById(R.id.party_home_subject);
        TextView partyProductName = (TextView) mHeaderView.findViewById(R.id.party_wiiner_product_title);
        ImageView productImg = (ImageView) mHeaderView.findViewById(R.id.party_product_img);
        mLoader.displayImage(data.partyProduct.thumbnail,productImg);

        luckyNumber.setText(data.number);
        partySubject.setText(data.partyProduct.subject);
        partyProductName.setText(data.partyProduct.name);

        // 是否显示结果
        View resultLayout = mHeaderView.findViewById(R.id.party_number_layout);
        View progressLayout = mHeaderView.findViewById(R.id.party_progress_layout);
        View countdownLayout = mHeaderView.findViewById(R.id.party_home_countdown_layout);
        // A null luckyNumber means the draw has not happened; the header then shows either a
        // countdown or a join-progress bar.
        if (data.luckyNumber == null){ // 未开奖
            resultLayout.setVisibility(View.GONE);
            // An ended party and a full one (no places left) are handled the same way: a countdown
            // to the draw, or a waiting text when countdown is negative.
            if (data.partyProduct.isEnd){
                countdownLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                CountDownView timeCount = (CountDownView) mHeaderView.findViewById(R.id.party_home_countdown_time);
                TextView timeWait = (TextView) mHeaderView.findViewById(R.id.party_home_countdown_wait);
                if (data.countdown < 0){
                    timeWait.setVisibility(View.VISIBLE);
                    timeCount.setVisibility(View.GONE);
                }else {
                    timeCount.setVisibility(View.VISIBLE);
                    timeWait.setVisibility(View.GONE);
                    timeCount.start(data.countdown);
                }
                // When the countdown ends, onCountDownFinished reloads the data, which runs this
                // method again with the server's new state.
                timeCount.setOnCountDownFinishedListener(this);
            }else if (data.partyProduct.nowLeft == 0){ // 名额已满
                countdownLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                CountDownView timeCount = (CountDownView) mHeaderView.findViewById(R.id.party_home_countdown_time);
                TextView timeWait = (TextView) mHeaderView.findViewById(R.id.party_home_countdown_wait);
                if (data.countdown < 0){
                    timeWait.setVisibility(View.VISIBLE);
                    timeCount.setVisibility(View.GONE);
                }else {
                    timeCount.setVisibility(View.VISIBLE);
                    timeWait.setVisibility(View.GONE);
                    timeCount.start(data.countdown);
                }
                timeCount.setOnCountDownFinishedListener(this);
            } else{
                countdownLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                ProgressBar progressBar = (ProgressBar) mHeaderView.findViewById(R.id.party_product_progress_bar);
                TextView total_need = (TextView)mHeaderView.findViewById(R.id.party_total_need);
                TextView already_join = (TextView)mHeaderView.findViewById(R.id.party_already_join);
                // Progress counts places already taken: allNeed 10 and nowLeft 3 give a bar with
                // maximum 10 at position 7, with the texts showing 10 needed and 3 left.
                int already = data.partyProduct.allNeed - data.partyProduct.nowLeft;
                progressBar.setMax(data.partyProduct.allNeed);
                progressBar.setProgress(already);
                total_need.setText(getString(R.string.all_need,data.partyProduct.allNeed));
                already_join.setText(getString(R.string.nowLeft_normal, (data.partyProduct.nowLeft)));
            }
        }else {
            // Once drawn, only the result is shown; the countdown and progress layouts are hidden.
            resultLayout.setVisibility(View.VISIBLE);
            countdownLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            TextView result = (TextView) mHeaderView.findViewById(R.id.party_home_lucky_number);
            result.setText(data.luckyNumber.result);
        }
    }

    @Override
    public void onConfirm(String nickname, String password) {
        // The progress dialog is shown before the request is sent and stays until JoinOartyResult
        // dismisses it on either outcome.
        mProgressDialog.show();
        mApi.joinParty(nickname,password,new JoinOartyResult());
    }

    @Override
    public void onReload() {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog cancels the pending join request.
        mApi.cancelJoin();
    }

    // 加入聚会的结果回调
    private class JoinOartyResult implements BaseApi.ResponseListener<PartyData>{

        @Override
        public void onResponse(Result<PartyData> resp) {
            // The dialog is dismissed first on every path, so a failure cannot leave it on screen.
            if (mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            // Success needs a response, its data and isSuccess(); the home data is then reloaded
            // so the header shows the joined party.
            if (resp != null && resp.data != null &&resp.isSuccess()){
                getDataFromNet();
                Toast.makeText(PartyHome.this,"加入聚会成功",Toast.LENGTH_SHORT).show();
            }else{
                // On failure the server message is appended, or nothing when the response itself
                // is null.
                Toast.makeText(PartyHome.this,"加入聚会失败 " + (resp != null ? resp.message : ""),
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            // With no networkResponse the request got no HTTP reply; a cause whose text contains
            // "Unable to resolve host" is reported as having no network, and every other error
            // gets the same generic failure message.
            if (error != null && error.networkResponse == null) {
                if (error.getCause() != null) {
                    if (error.getCause().toString().contains("Unable to resolve host ")) {
                        Toast.makeText(PartyHome.this, "当前没有网络，请稍后再试 ",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PartyHome.this, "加入聚会失败 原因未知",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PartyHome.this, "加入聚会失败 原因未知",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(PartyHome.this, "加入聚会失败 原因未知",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the whole page, rebuilding both the adapter and the header.
        getDataFromNet();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onCountDownFinished() {
        // Reloads when the header countdown reaches zero so the draw result or new state appears.
        getDataFromNet();
    }
}
