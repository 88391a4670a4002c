/*
 * Lets the user set how many units of a product to buy, optionally apply a bonus (a discount
 * voucher), pick a payment channel, submit the payment, and then see the result in an overlay.
 * onCreate reads the product, builds the views and, when a user is logged in, asks the server for
 * the fresh balance and the count of usable bonuses; their listeners update the shared fields
 * balanceValue and availableBonus. The quantity lives in mBetValue and is changed by the +/-
 * buttons or by typing. Each change goes through afterTextChanged, which clamps it and calls
 * refreshNeedText to split the price between coins, bonus and another channel. prepareSubmit
 * either pays fully in coins or hands off to doSubmit for the selected channel. The base class
 * then reports back through onQueryPayChannel and onPayCompleteResult.
 */
package com.ralnevio.lucky.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltanor.android.stats.TeltaNor;
import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.BonusData;
import com.ralnevio.lucky.api.data.BonusResult;
import com.ralnevio.lucky.api.data.PayChannel;
import com.ralnevio.lucky.api.data.PayResultData;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.shared.ShareInfo;
import com.ralnevio.lucky.shared.SharedDialog;
import com.ralnevio.lucky.ui.view.SoftKeyBoardSatusView;
import com.ralnevio.lucky.utils.RLog;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PayActivity extends BasePayActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        TextWatcher, SoftKeyBoardSatusView.SoftkeyBoardListener
{
    /**
     * Result type codes passed to displayPayResult; together with its isSuccess flag they choose
     * which title, summary and buttons the result overlay shows.
     */
    public static final int PAY_SUCC_PAY = 0;

    public static final int PAY_SUCC_WX_PAY = 1;

    public static final int PAY_SUCC_WX_PAY_QUERY_FAILED = 2;

    public static final int PAY_FAILED_CANCEL = -1;

    public static final int PAY_FAILED = -2;

    /**
     * Coin balance of the user: read from preferences in initViews, then replaced by the server
     * value in ProfileResult; every price split and coin-only check compares against it.
     */
    private int balanceValue;

    private ProductData mProductData;

    private ImageView mProductImg;

    private TextView mTitle;

    private TextView mNeed;

    private EditText mBuyValue;

    private View mBuydecrement;

    private View mBuyIncrement;

    private TextView mTotal;

    private View mSubmit;

    private TextView mBetOdds;

    private RadioGroup mRadioGroup;

    private TextView mBalance;

    private TextView mNeedValueRed;

    private TextView mNeedValueBlue;

    private TextView mOtherPayValue;

    /**
     * Resource id of the checked payment radio button; initViews sets it to the Alipay button, and
     * it is changed by onCheckedChanged or displayPayChannel.
     */
    @SuppressWarnings("unused")
    private int mPaySelect;

    private SoftKeyBoardSatusView mSatusView;

    /**
     * Quantity being bought; it starts at 1 to match the total text initViews writes. increment
     * caps it at nowLeft, and afterTextChanged keeps it between 1 and nowLeft.
     */
    private AtomicInteger mBetValue = new AtomicInteger(1);

    private ProgressDialog mProgressDialog;

    private View mFailedView;

    private SharedReceiver mReceiver;

    private SharedDialog mSharedDialog;

    private View mSharedCancel;

    private View mShareTo;

    private ViewStub mPayResultViewStub;

    private View mPayResultView;

    /**
     * Bonus banner inside the result overlay; it is shown only when a successful result carries a
     * positive redpackCount, and the share-cancel button hides it.
     */
    private View mBonusLayout;

    private TextView mTakeBonusCount;

    private TextView mBonusValueText;

    /**
     * Bonus picked in SelectBonusActivity, or null when none is applied; its discount lowers the
     * price, id is sent with the payment, and need is the minimum quantity that keeps it applied.
     */
    private BonusData mBonusData;

    /**
     * Number of usable bonuses reported by the server; the bonus row opens the selection screen
     * only while this is above zero.
     */
    private int availableBonus;

    private ScrollView mScrollView;

    private View mBonusPayLayout;
    
    private UserApi mUserApi = new UserApi();
    
    private UserData mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay);
        // The product is required by every later step (views, price split, payments), so the
        // activity closes at once when the extra is missing.
        mProductData = (ProductData) getIntent().getSerializableExtra("instance");
        if (mProductData == null)
        {
            finish();
        } else
        {
            mSharedDialog = new SharedDialog(this);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setTitle("支付");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            initViews();
            fillData();
            initSharedReceiver();
            UserData user = Preferences.getUserInfo();
            if (user != null)
            {
                mUserApi.profile(new ProfileResult());
                mUserApi.getAvailBonus(1, 1, mProductData.id + "", new QueryBonudAvailable());
            }
        }
    }
    
    /**
     * The receiver is registered only when a product was given.
     */
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	if (mReceiver != null)
    		unregisterReceiver(mReceiver);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Any RESULT_OK is taken as a bonus-selection answer: an extra means a bonus was chosen,
    	// no data means the choice was cleared. Other result codes leave the current bonus
    	// untouched.
    	if(resultCode==Activity.RESULT_OK) {
    		if(data!=null) {
    			mBonusData = (BonusData) data.getSerializableExtra("instance");
    			refreshBonus(mBonusData.discount);
    			TCAgent.onEvent(this, "buy_selectdiyongquan");
    		} else {
    			mBonusData = null;
    			refreshAvailableCount(availableBonus);
    			refreshNeedText();
    		}
    	}
    }
    
    /**
     * Shows the discount of the applied bonus and recomputes the price split so that the discount
     * is subtracted.
     */
    public void refreshBonus(int value) {
    	mBonusValueText.setText(getString(R.string.use_bonus, value));
    	refreshNeedText();
    }
    
    /**
     * A count of zero shows a grey "unavailable" label, and any other count shows the count in
     * red; this also replaces the discount text after a bonus is dropped.
     */
    public void refreshAvailableCount(int count) {
    	if(count==0) {
    		mBonusValueText.setTextColor(Color.parseColor("#7c7c7c"));
    		mBonusValueText.setText(R.string.bonus_unavailable_use);
    	} else {
    		mBonusValueText.setTextColor(Color.parseColor("#da3b37"));
    		mBonusValueText.setText(getString(R.string.bonus_count, count));
    	}
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The keyboard is hidden again only while the failed-payment layout is on screen, so a
        // return from a payment app does not leave the keyboard over the result overlay.
        if (mFailedView != null && mFailedView.isShown() && mBuyValue != null)
        {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(mBuyValue.getWindowToken(), 0);
        }
        TCAgent.onPageStart(this, "buy");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        TCAgent.onPageEnd(this, "buy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                // mFailedView exists only after the first displayPayResult call. While it is
                // shown, Home closes the result overlay and returns to the order form instead of
                // leaving the screen.
                if (mFailedView != null && mFailedView.isShown())
                {
                    mPayResultView.setVisibility(View.GONE);
                } else
                {
                    finish();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews()
    {
        mScrollView = (ScrollView) findViewById(R.id.root_view);
        mBonusPayLayout = findViewById(R.id.pay_bonus_layout);
        mSatusView = (SoftKeyBoardSatusView) findViewById(R.id.signin_soft_status_view);
        mProductImg = (ImageView) findViewById(R.id.buy_product_img);
        mNeedValueBlue = (TextView) findViewById(R.id.pay_need_pay_blue);
        mTitle = (TextView) findViewById(R.id.buy_product_title);
        mNeed = (TextView) findViewById(R.id.buy_product_need);
        mBuyValue = (EditText) findViewById(R.id.buy_bet_value);
        mBetOdds = (TextView) findViewById(R.id.bet_odds);
        mTotal = (TextView) findViewById(R.id.buy_total);
        mBuydecrement = findViewById(R.id.buy_decrement);
        mBuyIncrement = findViewById(R.id.buy_increment);
        mSubmit = findViewById(R.id.buy_submit);
        mBalance = (TextView) findViewById(R.id.pay_yuer);
        // The cached balance is used until ProfileResult replaces it with the server value.
        balanceValue = Preferences.getUserBalance();
        mNeedValueRed = (TextView) findViewById(R.id.pay_coins);
        mOtherPayValue = (TextView) findViewById(R.id.other_pay_value);
        mBalance.setText(Html.fromHtml(getString(R.string.yu_er, balanceValue)));
        mBonusValueText = (TextView) findViewById(R.id.pay_bonus_value);
        mRadioGroup = (RadioGroup) findViewById(R.id.pay_radio_group);
        mTotal.setText(getString(R.string.total_price, mBetValue.get()));
        // With no coins, coin payment is disabled and Alipay is preselected. The checked-change
        // listener is attached later, so this check does not run onCheckedChanged.
        if (balanceValue <= 0)
        {
            mRadioGroup.check(R.id.pay_ali_pay);
            findViewById(R.id.pay_lucky_coins_pay).setEnabled(false);
        }
        mPaySelect = R.id.pay_ali_pay;
        mNeedValueBlue.setText(Html.fromHtml(getString(R.string.total_pay, 1)));
        mBuyValue.addTextChangedListener(this);
        mRadioGroup.setOnCheckedChangeListener(this);
        mBuyIncrement.setOnClickListener(this);
        mBuydecrement.setOnClickListener(this);
        mSubmit.setOnClickListener(this);
        mSatusView.setSoftKeyBoardListener(this);
        mBonusPayLayout.setOnClickListener(this);
        mNeed.setText(getString(R.string.need, mProductData.allNeed, mProductData.nowLeft));
        // Moves the cursor to the end of the quantity field so that typing appends digits.
        mBuyValue.setSelection(mBuyValue.getText().toString().length());
    }

    /**
     * Reveals the result overlay and fills it from isSuccess and type. The overlay view is looked
     * up once and reused, but its child views and listeners are bound again on each call. A
     * successful result with a positive redpackCount stores its share data as the tag of mShareTo;
     * onClick reads it back for both the share button and the bonus banner.
     */
    private void displayPayResult(boolean isSuccess, PayResultData data, int type, int payChaneel)
    {
        if (mPayResultView == null)
        {
            mPayResultView = findViewById(R.id.pay_result_stub);
        }
        mPayResultView.setVisibility(View.VISIBLE);
        mPayResultView.setOnClickListener(this);
        mBonusLayout = findViewById(R.id.pay_result_bonus_layout);
        mBonusLayout.setOnClickListener(this);
        mTakeBonusCount = (TextView) findViewById(R.id.free_bonus_count);
        mShareTo = findViewById(R.id.share_to);
        mSharedCancel = findViewById(R.id.share_cancel);
        View succView = mPayResultView.findViewById(R.id.pay_succ_layout);
        mFailedView = mPayResultView.findViewById(R.id.pay_failed_layout);
        View failedTitle = mPayResultView.findViewById(R.id.pay_result_failed_title);
        View succTitle = mPayResultView.findViewById(R.id.pay_result_success_title);
        GridView numberGrid = (GridView) mPayResultView.findViewById(R.id.pay_result_numbers);
        View review = mPayResultView.findViewById(R.id.review_order);
        View continueBet = mPayResultView.findViewById(R.id.continue_bet);
        View repay = mPayResultView.findViewById(R.id.buy_result_rebuy);
        View paySuccLayout = mPayResultView.findViewById(R.id.pay_succ_result_layout);
        View viewOrder = mPayResultView.findViewById(R.id.view_order);
        View viewBalance = mPayResultView.findViewById(R.id.view_balance);
        TextView succSummary = (TextView) mPayResultView.findViewById(R.id.pay_result_succ_summary);
        TextView ponits = (TextView) mPayResultView.findViewById(R.id.pay_get_points);
        TextView failedSummary = (TextView) mPayResultView.findViewById(R.id.pay_result_failed_summary);
        TextView buyCount = (TextView) findViewById(R.id.pay_buy_count);
        TextView title = (TextView) findViewById(R.id.pay_title);
        // The title is set to the success text first; only the PAY_SUCC_WX_PAY case, when the
        // channel is web or WeChat, replaces it with the "querying order" text.
        title.setText(R.string.pay_succ);
        review.setOnClickListener(this);
        continueBet.setOnClickListener(this);
        repay.setOnClickListener(this);
        viewOrder.setOnClickListener(this);
        viewBalance.setOnClickListener(this);
        mShareTo.setOnClickListener(this);
        mSharedCancel.setOnClickListener(this);
        if (isSuccess)
        {
            succView.setVisibility(View.VISIBLE);
            mFailedView.setVisibility(View.GONE);
            if (data != null && data.redpackCount > 0)
            {
                ShareInfo info = new ShareInfo();
                info.shareDescription = data.shareDescription;
                info.shareTitle = data.shareTitle;
                info.shareUrl = data.packUrl;
                info.shareThumbnail = data.shareThumbnail;
                info.shareDescriptionTimeline = data.shareDescriptionTimeline;
                info.shareTitleTimeline = data.shareTitleTimeline;
                mShareTo.setTag(info);
                mBonusLayout.setVisibility(View.VISIBLE);
                mTakeBonusCount.setText(getString(R.string.many_result_bonus, data.redpackCount));
                TCAgent.onEvent(this, "buy_success_hongbao");
            } else
            {
                mBonusLayout.setVisibility(View.GONE);
            }
            switch (type)
            {
                // A payment completed in coins (status 1 in onPayCompleteResult) shows the bought
                // count, any earned points and the lucky numbers returned by the server.
                case PAY_SUCC_PAY:
                    succTitle.setVisibility(View.VISIBLE);
                    paySuccLayout.setVisibility(View.VISIBLE);
                    viewBalance.setVisibility(View.GONE);
                    viewOrder.setVisibility(View.GONE);
                    succSummary.setText(R.string.wait_bingo_text);
                    failedTitle.setVisibility(View.GONE);
                    buyCount.setText(Html.fromHtml(getString(R.string.pay_result_count, mBetValue.get())));
                    if (data.integral > 0)
                    {
                        ponits.setVisibility(View.VISIBLE);
                        ponits.setText(Html.fromHtml(getString(R.string.pay_get_points, data.integral)));
                    } else
                    {
                        ponits.setVisibility(View.GONE);
                    }
                    if (data.luckyNumbers != null)
                    {
                        numberGrid.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_text, data.luckyNumbers
                                .toArray(new String[data.luckyNumbers.size()])));
                    }
                    break;
                // A channel payment (status 0) shows a pending-success summary and a button that
                // opens the order history, because the numbers are not known yet.
                case PAY_SUCC_WX_PAY:
                    if (payChaneel == PAY_TYPE_WEB || payChaneel == PAY_TYPE_WX)
                    {
                        title.setText("正在查询订单支付状态");
                    }
                    succTitle.setVisibility(View.VISIBLE);
                    succSummary.setText(R.string.pay_succ_result);
                    paySuccLayout.setVisibility(View.GONE);
                    viewOrder.setVisibility(View.VISIBLE);
                    viewBalance.setVisibility(View.GONE);
                    failedTitle.setVisibility(View.GONE);
                    break;
                case PAY_SUCC_WX_PAY_QUERY_FAILED:
                    failedTitle.setVisibility(View.VISIBLE);
                    succTitle.setVisibility(View.GONE);
                    paySuccLayout.setVisibility(View.GONE);
                    viewOrder.setVisibility(View.GONE);
                    viewBalance.setVisibility(View.VISIBLE);
                    succSummary.setText(R.string.pay_succ_view_order);
                    break;
                default:
                    break;
            }
        } else
        {
            // Status -2 from the base class becomes PAY_FAILED_CANCEL and shows the cancel text.
            // Every other failure, status -3 included, shows the prompt to choose a payment method
            // again.
            if (type == PAY_FAILED_CANCEL)
            {
                failedSummary.setText(R.string.wx_cancel);
            } else
            {
                failedSummary.setText(R.string.choose_pay);
            }
            succView.setVisibility(View.GONE);
            mFailedView.setVisibility(View.VISIBLE);
        }
    }

    private void fillData()
    {
        // Loads the thumbnail asynchronously into the image view with Picasso, then shows the
        // phase text followed by the product name and the first price split.
        Picasso.with(this).load(mProductData.product_detail.thumbnail).into(mProductImg);
        mTitle.setText(getString(R.string.phase, mProductData.phase) + mProductData.name);
        refreshNeedText();
    }

    /**
     * Splits the quantity price into a coin part (mNeedValueRed) and a part left for another
     * channel (mOtherPayValue), after subtracting the bonus discount. For example, with quantity
     * 10, balance 4 and discount 3: value is 7, the balance is below 7 so the coin part shows 4,
     * and the other part is 10 - 4 - 3 = 3. Without a bonus, quantity 3 and balance 5 give a coin
     * part of 3 and an other part of 0.
     */
    private void refreshNeedText()
    {
        String processValueStr = formatProcess(mBetValue.get(), mProductData.allNeed);
        mBetOdds.setText(getString(R.string.buy_summary, processValueStr));
        int bonusValue;
        if(mBonusData==null) {
        	bonusValue = 0;
        } else {
        	bonusValue = mBonusData.discount;
        }
        if(bonusValue>0) {
        	int value = mBetValue.get() - bonusValue;
        	if(value<=0)
        		value = 0;
        	// With no coins and a discount that covers the whole quantity, the coin part is forced
        	// to zero.
        	if(balanceValue<=0 && bonusValue>=mBetValue.get()) {
        		mNeedValueRed.setText("0夺宝币");
        	} else if(balanceValue>=value) {
        		mNeedValueRed.setText(value + "夺宝币");
        	} else {
        		mNeedValueRed.setText(balanceValue + "夺宝币");
        	}
        } else {
        	if (balanceValue >= mBetValue.get())
            {
                mNeedValueRed.setText(mBetValue.get() + "夺宝币");
            } else
            {
                mNeedValueRed.setText(balanceValue + "夺宝币");
            }
        }
        
        int otherValue = mBetValue.get() - balanceValue - bonusValue;
        if (otherValue < 0)
        {
            otherValue = 0;
        }
        mOtherPayValue.setText(otherValue + "夺宝币");
    }

    /**
     * Variant used when the quantity field is empty (value 0): it ignores any bonus and passes the
     * raw int, not a formatted percentage, to the summary text.
     */
    private void refreshNeedText(int value)
    {
        mBetOdds.setText(getString(R.string.buy_summary, value));
        mNeedValueBlue.setText(Html.fromHtml(getString(R.string.total_pay, value)));
        if (balanceValue >= value)
        {
            mNeedValueRed.setText(value + "夺宝币");
        } else
        {
            mNeedValueRed.setText(balanceValue + "夺宝币");
        }
        int otherValue = value - balanceValue;
        if (otherValue < 0)
        {
            otherValue = 0;
        }
        mOtherPayValue.setText(otherValue + "夺宝币");
    }

    /**
     * Returns progress as a percentage of total. Whole percentages drop the decimals and all
     * others keep two places: 2 of 4 gives "50%", 3 of 8 gives "37.50%", and 0 gives "0.00%"
     * because only values above zero take the whole-number branch.
     */
    private String formatProcess(int progress, int total)
    {
        double processValue = Double.valueOf((progress * 100)) / Double.valueOf(total);
        String text;
        if (processValue > 0 && ((processValue % 1) == 0))
        {
            text = (int) processValue + "%";
        } else
        {
            DecimalFormat formatter = new DecimalFormat("0.00");
            text = formatter.format(processValue) + "%";
        }
        return text;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // Every other channel enables submit. Coin payment disables it when the quantity is zero
        // or above the balance, and otherwise leaves the current enabled state as it is.
        switch (checkedId)
        {
            case R.id.pay_ali_pay:
                mSubmit.setEnabled(true);
                break;
            case R.id.pay_wx_pay:
                mSubmit.setEnabled(true);
                break;
            case R.id.pay_lucky_coins_pay:
                int value = mBetValue.get();
                if (value <= 0)
                {
                    mSubmit.setEnabled(false);
                } else if (value > balanceValue)
                {
                    mSubmit.setEnabled(false);
                }
                break;
            case R.id.pay_aibei_pay:
            	mSubmit.setEnabled(true);
            	break;
            default:
                break;
        }
        mPaySelect = checkedId;
    }

    @Override
    public void onClick(View v)
    {
    	// The bonus picker opens only when the server reported usable bonuses. It receives the
    	// current bonus id (0 when none), the product id as a string and the quantity; the answer
    	// arrives in onActivityResult.
    	if(v==mBonusPayLayout) {
    		if(availableBonus>0) {
    			int bonusId = mBonusData == null ? 0 : mBonusData.id;
    			Intent selectIntent = new Intent(this, SelectBonusActivity.class);
    			selectIntent.putExtra("mode", 1);
    			selectIntent.putExtra("id", bonusId);
    			selectIntent.putExtra("productId", mProductData.id + "");
    			selectIntent.putExtra("money", mBetValue.get());
    			startActivityForResult(selectIntent, 100);
    		}
    	} else if (v == mBuydecrement)
        {
            decrement();
        } else if (v == mBuyIncrement)
        {
            increment();
        } else if (v == mSubmit)
        {
            prepareSubmit();
        } else if (v.getId() == R.id.review_order)
        {
            TCAgent.onEvent(this, "buy_success_order");
            Intent intent = new Intent(this, TreasureRecordActivity.class);
            // Clears any activities above an existing TreasureRecordActivity in the task, so the
            // back stack does not return to this payment screen, which finishes right after.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.buy_result_rebuy)
        {
            // Re-buy hides the overlay and keeps the current quantity and channel, so the user can
            // pay again.
            mPayResultView.setVisibility(View.GONE);
        } else if (v.getId() == R.id.continue_bet)
        {
            TCAgent.onEvent(this, "buy_success_continue");
            finish();
        } else if (v.getId() == R.id.view_order)
        {
            TCAgent.onEvent(this, "buy_success_order");
            startActivity(new Intent(this, PayHistoryListActivity.class));
            finish();
        } else if (v.getId() == R.id.view_balance)
        {
            Intent intent = new Intent(this, Home.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Opens Home in select mode on the SELECT_ME page.
            intent.putExtra(Home.DISPLAY_MODE, Home.DISPLAY_MODE_SELECT);
            intent.putExtra(Home.SELECT_PAGE, Home.SELECT_ME);
            startActivity(intent);
            finish();
        } else if (v == mShareTo)
        {
            ShareInfo info = (ShareInfo) mShareTo.getTag();
            mSharedDialog.setShareInfo(info);
            mSharedDialog.show();
        } else if (v.getId() == R.id.pay_result_bonus_layout)
        {
            ShareInfo info = (ShareInfo) mShareTo.getTag();
            mSharedDialog.setShareInfo(info);
            mSharedDialog.show();
        } else if (v == mSharedCancel)
        {
            mBonusLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one up to the product's nowLeft. When coin payment is selected and the quantity has
     * reached the balance, it only rewrites the current value, and that text change runs
     * afterTextChanged, which clamps again.
     */
    private void increment()
    {
        int value = mBetValue.get();
        if (value >= balanceValue && mPaySelect == R.id.pay_lucky_coins_pay)
        {
            mBuyValue.setText(value + "");
        } else
        {
            if (value < mProductData.nowLeft)
            {
                value = mBetValue.incrementAndGet();
                mBuyValue.setText(value + "");
                mTotal.setText(getString(R.string.total_price, value));
                refreshNeedText();
            }
        }
    }

    /**
     * Can lower the quantity to 0. setText then runs afterTextChanged, which resets the field and
     * mBetValue to 1, so the shown quantity stays at least 1. refreshNeedText runs before setText,
     * and afterTextChanged recomputes it again.
     */
    private void decrement()
    {
        int value = mBetValue.get();
        if (value >= 1)
        {
            value = mBetValue.decrementAndGet();
            if (value <= balanceValue)
            {
                mSubmit.setEnabled(true);
            }
            refreshNeedText();
            mBuyValue.setText(value + "");
            mTotal.setText(getString(R.string.total_price, value));
        }
    }

    /**
     * Payment needs a logged-in user and a positive quantity. The payment goes fully through coins
     * when balance plus discount covers the quantity, and through doSubmit otherwise. For example,
     * quantity 10, balance 8 and discount 3 give 11 ≥ 10, so coins are used; balance 4 gives 7 <
     * 10, so the selected channel is used.
     */
    private void prepareSubmit()
    {
        UserData user = Preferences.getUserInfo();
        if (user == null)
        {
            Toast.makeText(this, "您还未登录", Toast.LENGTH_SHORT).show();
        } else
        {
            int value = mBetValue.get();
            if (value > 0)
            {
                // The keyboard is hidden before payment starts so that it does not cover the
                // payment flow or the result overlay.
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(mBuyValue.getWindowToken(), 0);
                int bonusValue;
                if(mBonusData==null) {
                	bonusValue = 0;
                } else {
                	bonusValue = mBonusData.discount;
                }
                if((balanceValue<value && balanceValue+bonusValue<value)) {
                	doSubmit();
                } else {
                	int bonusId = mBonusData == null ? 0 : mBonusData.id;
                	pay4Coins(mProductData.id, mBetValue.get(), bonusId);
                }
            }
        }
    }

    /**
     * Routes to the base-class payment call for the checked channel, passing the quantity, the
     * current balance and the bonus id (0 when none); the Aibei call also needs the user id.
     */
    private void doSubmit()
    {
        TCAgent.onEvent(this, "buy_post");
        int bounsId;
        if(mBonusData==null) {
        	bounsId = 0;
        } else {
        	bounsId = mBonusData.id;
        }
        switch (mPaySelect)
        {
            case R.id.pay_ali_pay:
                payFromAli(mProductData.name, mProductData.id, 0, mBetValue.get(), balanceValue,bounsId);
                break;
            case R.id.pay_wx_pay:
                payFromWX(mProductData.id, 0, mBetValue.get(), balanceValue,bounsId);
                break;
            case R.id.pay_aibei_pay:
            	UserData user = Preferences.getUserInfo();
            	payFromAibei(mProductData.id, 0, mBetValue.get(), balanceValue,bounsId,user.userid);
            	break;
            case R.id.pay_lucky_coins_pay:
                pay4Coins(mProductData.id, mBetValue.get(), bounsId);
                break;
            case R.id.pay_web_pay:
            	payFromWeb(mProductData.id, 0, mBetValue.get(), balanceValue, bounsId);
            	break;
            default:
                Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Shows only the channels present in ids and relabels them with any server-given name. Each
     * shown channel also becomes checked, so the last one checked wins, in the order web, Aibei,
     * Alipay, WeChat. For example, if both Alipay and web are offered, Alipay ends up selected.
     */
    private void displayPayChannel(SparseBooleanArray ids, PayChannel channel)
    {
        if (ids == null)
        {
            findViewById(R.id.pay_wx_pay).setVisibility(View.GONE);
            findViewById(R.id.pay_aibei_pay).setVisibility(View.GONE);
            findViewById(R.id.pay_ali_pay).setVisibility(View.GONE);
            findViewById(R.id.pay_web_pay).setVisibility(View.GONE);
        }
        boolean isShowWx = ids.get(R.id.pay_wx_pay, false);
        boolean isShowAiBei = ids.get(R.id.pay_aibei_pay, false);
        boolean isShowAli = ids.get(R.id.pay_ali_pay, false);
        boolean isShowWeb = ids.get(R.id.pay_web_pay, false);
        int wxVisibility = isShowWx ? View.VISIBLE : View.GONE;
        int aibeiVisibility = isShowAiBei ? View.VISIBLE : View.GONE;
        int aliVisibility = isShowAli ? View.VISIBLE : View.GONE;
        int webVisibility = isShowWeb ? View.VISIBLE : View.GONE;
        RadioButton wxR = (RadioButton) findViewById(R.id.pay_wx_pay);
        RadioButton aibeiR = (RadioButton) findViewById(R.id.pay_aibei_pay);
        RadioButton aliR = (RadioButton) findViewById(R.id.pay_ali_pay);
        RadioButton webR = (RadioButton) findViewById(R.id.pay_web_pay);
        wxR.setVisibility(wxVisibility);
        aibeiR.setVisibility(aibeiVisibility);
        aliR.setVisibility(aliVisibility);
        webR.setVisibility(webVisibility);
        if(isShowWeb) {
        	mPaySelect = R.id.pay_web_pay;
        	mRadioGroup.check(R.id.pay_web_pay);
        	if(channel.web!=null) {
        		if(!TextUtils.isEmpty(channel.web.name))
        			webR.setText(channel.web.name);
        	}
        }
        if(isShowAiBei) {
        	mPaySelect = R.id.pay_aibei_pay;
        	mRadioGroup.check(R.id.pay_aibei_pay);
        	if(channel.aibeipay!=null) {
        		if(!TextUtils.isEmpty(channel.aibeipay.name))
        			aibeiR.setText(channel.aibeipay.name);
        	}
        }
        if(isShowAli) {
        	mPaySelect = R.id.pay_ali_pay;
        	mRadioGroup.check(R.id.pay_ali_pay);
        	if(channel.alipay!=null) {
        		if(!TextUtils.isEmpty(channel.alipay.name))
        			aliR.setText(channel.alipay.name);
        	}
        }
        if(isShowWx) {
        	mPaySelect = R.id.pay_wx_pay;
        	mRadioGroup.check(R.id.pay_wx_pay);
        	if(channel.wxpay!=null) {
        		if(!TextUtils.isEmpty(channel.wxpay.name))
        			wxR.setText(channel.wxpay.name);
        	}
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    /**
     * Every edit of the quantity, including the setText calls from increment, decrement and this
     * method itself, comes through here. An empty field zeroes the totals, disables submit and
     * drops the bonus. Otherwise the value is clamped to at least 1 and at most nowLeft, and also
     * to at most the balance when coin payment is selected. Each clamp rewrites the field and so
     * runs this method again before the outer call goes on. Example: nowLeft 5 and input 8 give
     * the text "5" and a quantity of 5.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        String strValue = s.toString();
        if (TextUtils.isEmpty(s.toString()))
        {
            refreshNeedText(0);
            mTotal.setText(getString(R.string.total_price, 0));
            mNeedValueBlue.setText(Html.fromHtml(getString(R.string.total_pay, 0)));
            mSubmit.setEnabled(false);
            mBonusData = null;
            refreshAvailableCount(availableBonus);
        } else
        {
            int value = Integer.valueOf(strValue);
            // A bonus applies only while the quantity is at least its need; below that it is
            // dropped and the bonus count is shown again.
            if(mBonusData!=null && value<mBonusData.need) {
            	mBonusData = null;
            	refreshAvailableCount(availableBonus);
            }
            RLog.d("value " + value);
            if (value < 1)
            {
                mBuyValue.setText("1");
                value = 1;
            }
            if (value > mProductData.nowLeft)
            {
                value = mProductData.nowLeft;
                mBuyValue.setText(value + "");
            }
            if (value > balanceValue && mPaySelect == R.id.pay_lucky_coins_pay)
            {
                mBuyValue.setText(balanceValue + "");
                value = balanceValue;
            } else
            {
                mSubmit.setEnabled(true);
            }
            mBetValue.set(value);
            mTotal.setText(getString(R.string.total_price, value));
            mNeedValueBlue.setText(Html.fromHtml(getString(R.string.total_pay, value)));
            refreshNeedText();
            // setText puts the cursor at the start, so it is moved back to the end after each
            // rewrite.
            mBuyValue.setSelection(mBuyValue.getText().toString().length());
        }
    }

    @Override
    public void keyBoardStatus(int w, int h, int oldw, int oldh)
    {
    }

    @Override
    public void keyBoardVisable(int move)
    {
    }

    @Override
    public void keyBoardInvisable(int move)
    {
        // If the field is left empty when the keyboard closes, the quantity goes back to 1 through
        // afterTextChanged.
        if (TextUtils.isEmpty(mBuyValue.getText().toString()))
        {
            mBuyValue.setText("1");
        }
    }

    /**
     * Listens for the share-result broadcast for the lifetime of the activity; onDestroy
     * unregisters it.
     */
    private void initSharedReceiver()
    {
        mReceiver = new SharedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralnevio.richread.ACTION_SHARED");
        registerReceiver(mReceiver, filter);
    }

    /**
     * Replaces the cached balance with the server value, saves it and redraws the balance text. It
     * only re-enables coin payment when the balance is positive and never disables it; errors are
     * ignored.
     */
    private class ProfileResult implements BaseApi.ResponseListener<UserData>
	{
		@Override
		public void onResponse(Result<UserData> resp)
		{
			if (resp != null && resp.data != null)
			{
				balanceValue = resp.data.balance;
				mUser = resp.data;
				Preferences.saveUserBalance(resp.data.balance);
				mBalance.setText(Html.fromHtml(getString(R.string.yu_er, resp.data.balance)));
				if (resp.data.balance > 0)
                {
                    findViewById(R.id.pay_lucky_coins_pay).setEnabled(true);
                }
			}
		}

		@Override
		public void onErrorResponse(VolleyError error)
		{
			
		}
	}
    
    /**
     * Saves the number of usable bonuses for the picker check in onClick and shows it; errors
     * leave the count at zero.
     */
    private class QueryBonudAvailable implements BaseApi.ResponseListener<BonusResult>
    {
    	@Override
		public void onResponse(Result<BonusResult> resp)
		{
			if (resp != null && resp.data != null)
			{
				availableBonus = resp.data.count;
				refreshAvailableCount(resp.data.count);
			}
		}
    	
    	@Override
		public void onErrorResponse(VolleyError error)
		{
			
		}

    }

    private class SharedReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                // Bundle.getInt returns 0 when "code" is missing, so a bundle without a code is
                // reported as a successful share.
                int code = bundle.getInt("code");
                if (code == 0)
                {
                    Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else
                {
                    Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Maps the base class's status to a result screen: 0 shows the pending channel success, 1
     * shows the coin success with the server result, -2 shows cancel, and -1 and -3 show the
     * failure layout. Any other status is ignored.
     */
    @Override
    protected void onPayCompleteResult(int type, int status, PayResultData result)
    {
        switch (status)
        {
            case 0:
                displayPayResult(true, null, PAY_SUCC_WX_PAY, type);
                TCAgent.onEvent(this, "buy_paysuccess");
                break;
            case -3:
                displayPayResult(false, null, PAY_SUCC_WX_PAY_QUERY_FAILED, type);
                TCAgent.onEvent(this, "buy_payfail");
                break;
            case -2:
                displayPayResult(false, null, PAY_FAILED_CANCEL, type);
                break;
            case -1:
                displayPayResult(false, null, PAY_FAILED, type);
                TCAgent.onEvent(this, "buy_payfail");
                break;
            case 1:
                displayPayResult(true, result, PAY_SUCC_PAY, type);
                TCAgent.onEvent(this, "buy_paysuccess");
                HashMap<String,String> params = new HashMap<String,String>();
                // The amount reported to analytics is the purchased quantity.
                params.put("amount", mBetValue.get() + "");
                params.put("unit", "RMB");
                TeltaNor.onEvent(this, TeltaNor.CKBuiltInEventIDPay,params);
                break;
            default:
                break;
        }
    }

    /**
     * A channel counts as offered when its entry in the server response is non-null;
     * displayPayChannel then shows, relabels and preselects the offered channels.
     */
    @Override
    protected void onQueryPayChannel(PayChannel channel)
    {
        SparseBooleanArray ids = new SparseBooleanArray();
        if(channel.wxpay!=null)
        	ids.put(R.id.pay_wx_pay, true);
        if(channel.aibeipay!=null)
        	ids.put(R.id.pay_aibei_pay, true);
        if(channel.alipay!=null)
        	ids.put(R.id.pay_ali_pay, true);
        if(channel.web!=null)
        	ids.put(R.id.pay_web_pay, true);
        displayPayChannel(ids, channel);
    }
}
