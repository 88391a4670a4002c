/*
 * Binds ProductData rows to recycled item views for a list of the user's draw records. getView
 * reuses a ViewHolder kept in the row's tag, and fillData picks one of three states for each row.
 * The states are a finished draw with winner details, a draw awaiting its result with a countdown
 * or waiting text, and a draw still selling with a remaining count and a buy button. Taps on the
 * view-number text open the lucky-number preview here. Buy taps are passed to the
 * OnBuyClickListener set by the owner, which TreasureFragment provides.
 */
package com.ralnevio.lucky.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.ProductData;
import com.ralnevio.lucky.api.data.TreasureData;
import com.ralnevio.lucky.ui.activity.PriviewLuckNumberActivity;
import com.ralnevio.lucky.ui.view.CountDownView;
import com.ralnevio.lucky.utils.Utils;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import java.text.SimpleDateFormat;
import java.util.List;

public class TreasureAdapter extends ArrayAdapter<ProductData> implements
        View.OnClickListener {

    private List<ProductData> mList;
    private Context ctx;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TreasureAdapter.OnBuyClickListener mListener;
    private LayoutInflater mInflater;

    /**
     * Layout resource 0 is passed because getView inflates its own layout and never uses
     * ArrayAdapter's default view.
     */
    public TreasureAdapter(Context c, List<ProductData> objects) {
        super(c, 0, objects);
        mInflater = LayoutInflater.from(c);
        ctx = c;
    }

    /**
     * Without a listener, buy taps do nothing and send no analytics event.
     */
    public void setOnBuyClickListener(TreasureAdapter.OnBuyClickListener listener) {
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreasureAdapter.ViewHolder holder;
        // A new row is inflated and its child views are looked up once. Recycled rows reuse the
        // holder from the tag, so fillData must reset every view it may have changed for another
        // item.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.treasure_item, null);
            holder = new TreasureAdapter.ViewHolder();
            holder.initView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TreasureAdapter.ViewHolder) convertView.getTag();
        }
        ProductData data = getItem(position);
        fillData(holder, data);
        return convertView;
    }

    /**
     * Every bind first sets continueBuy and left to gone and waitFix to visible, because a
     * recycled row may still show the state of a previous item.
     */
    private void fillData(TreasureAdapter.ViewHolder sub, ProductData data) {
        // The title is the formatted phase string followed by the product name.
        sub.name.setText(ctx.getString(R.string.phase, data.phase) + data.name);
        sub.continueBuy.setVisibility(View.GONE);
        // The all-need and participation strings pass through Html.fromHtml so that markup in
        // those resources is rendered.
        sub.allNeed.setText(Html.fromHtml(ctx.getString(R.string.all_need_1, data.allNeed)));
        sub.recordParticipate.setText(Html.fromHtml(ctx.getString(R.string.winner_participate_in_count,
                data.allCount)));
        sub.viewNumber.setOnClickListener(this);
        // The product is stored in the tag so onClick can read it without knowing the row
        // position.
        sub.viewNumber.setTag(data);
        Picasso.with(ctx).load(data.product_detail.titleImage).into(sub.img);
        sub.left.setVisibility(View.GONE);
        // A non-empty prize result means the draw is done, so the winner block is shown and the
        // waiting block hidden.
        if(data.prize_result != null && !data.prize_result.isEmpty()) {
            sub.bingoLayout.setVisibility(View.VISIBLE);
            sub.waitLayout.setVisibility(View.GONE);
            // The winner falls back to this default nickname and a count of 0 when the result
            // carries no user.
            String nick = "无名";
            int allCount = 0;
            if(data.prize_result.user != null) {
                nick = data.prize_result.user.nickname;
                allCount = data.prize_result.user.allCount;
            }
            sub.winnerName.setText(ctx.getString(R.string.winner_name_normal, nick));
            sub.winnerParticipate.setText(ctx.getString(R.string.winner_participate_in_count_normal, allCount));
            sub.luckNumber.setText(Html.fromHtml(ctx.getString(R.string.bingo_number_black,
                    data.prize_result.result)));
            sub.bingoTime.setText(ctx.getString(R.string.winner_participate_in_time_normal,
                    Utils.formatDataGMT(data.prize_result.prizeTime)));
        } else {
            sub.bingoLayout.setVisibility(View.GONE);
            sub.waitLayout.setVisibility(View.VISIBLE);
            sub.waitFix.setVisibility(View.VISIBLE);
            // Ended draws and sold-out ones (nowLeft 0) are shown the same way. A negative
            // countdown hides the timer and its title and shows the waiting text; 0 or more starts
            // the countdown from that value.
            if(data.isEnd) {
                if(data.countdown < 0) {
                    sub.waitFix.setVisibility(View.GONE);
                    sub.countDownView.setVisibility(View.GONE);
                    sub.waitText.setVisibility(View.VISIBLE);
                } else {
                    sub.countDownView.setVisibility(View.VISIBLE);
                    sub.waitText.setVisibility(View.GONE);
                    sub.countDownView.start(data.countdown);
                }
            } else {
                if(data.nowLeft == 0) {
                    if(data.countdown < 0) {
                        sub.waitFix.setVisibility(View.GONE);
                        sub.countDownView.setVisibility(View.GONE);
                        sub.waitText.setVisibility(View.VISIBLE);
                    } else {
                        sub.countDownView.setVisibility(View.VISIBLE);
                        sub.waitText.setVisibility(View.GONE);
                        sub.countDownView.start(data.countdown);
                    }
                } else {
                    // Still selling: the waiting block is hidden and the remaining count and buy
                    // button are shown. For example, nowLeft 8 fills the left string with 8.
                    sub.waitLayout.setVisibility(View.GONE);
                    sub.continueBuy.setVisibility(View.VISIBLE);
                    sub.left.setVisibility(View.VISIBLE);
                    sub.left.setText(ctx.getString(R.string.left, data.nowLeft));
                    // Bonus items show the buy button disabled. Other items get a fresh
                    // BuyClickListener and the product as the button's tag.
                    if(data.isBonus()) {
                        sub.continueBuy.setEnabled(false);
                    } else {
                        sub.continueBuy.setEnabled(true);
                        sub.continueBuy.setTag(data);
                        sub.continueBuy.setOnClickListener(new BuyClickListener());
                        sub.bingoLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * In fillData only the view-number text gets this adapter as its click listener, so its id
     * selects the preview branch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_record_view_more:
                ProductData data = (ProductData) v.getTag();
                Intent i = new Intent(ctx, PriviewLuckNumberActivity.class);
                // The whole ProductData goes under the instance key, which requires the type to be
                // Serializable or Parcelable for this putExtra overload to compile.
                i.putExtra("instance", data);
                ctx.startActivity(i);
                TCAgent.onEvent(ctx, "duobaolist_product_haoma");
                break;
            default:
                TreasureData treasureData = (TreasureData) v.getTag();
                if(treasureData.product.isEnd) {
                    if(treasureData.product.prize_result.user.userid.equalsIgnoreCase("bingo")) {
                        Log.i("", "bingo");
                    } else {
                        Log.i("", "not bingo");
                    }
                }
                break;
        }
    }

    /**
     * Caches each row's child views so findViewById runs once per inflated row rather than on
     * every bind.
     */
    private static class ViewHolder {
        private TextView name;
        private TextView allNeed;
        private TextView recordParticipate;
        private TextView viewNumber;
        private TextView winnerName;
        private TextView winnerParticipate;
        private TextView luckNumber;
        private TextView bingoTime;
        private View bingoLayout;
        private View waitLayout;
        private View continueBuy;
        private ImageView img;
        private TextView left;
        private View waitText;
        private CountDownView countDownView;
        private View waitFix;

        private void initView(View v) {
            img = (ImageView) v.findViewById(R.id.treasure_item_img);
            name = (TextView) v.findViewById(R.id.my_record_product_name);
            allNeed = (TextView) v.findViewById(R.id.my_record_allneed);
            recordParticipate = (TextView) v.findViewById(R.id.my_record_participate);
            viewNumber = (TextView) v.findViewById(R.id.my_record_view_more);
            winnerName = (TextView) v.findViewById(R.id.my_record_winner);
            winnerParticipate = (TextView) v.findViewById(R.id.my_record_winner_participate);
            luckNumber = (TextView) v.findViewById(R.id.my_record_winner_luck_number);
            bingoTime = (TextView) v.findViewById(R.id.my_record_winner_luck_time);
            countDownView = (CountDownView) v.findViewById(R.id.countdown_view);
            bingoLayout = v.findViewById(R.id.my_record_bingo_layout);
            waitLayout = v.findViewById(R.id.my_record_wait_layout);
            continueBuy = v.findViewById(R.id.my_record_continue_buy);
            left = (TextView) v.findViewById(R.id.my_record_left);
            waitText = v.findViewById(R.id.bingo_wait);
            waitFix = v.findViewById(R.id.bingo_time_title);
        }
    }

    /**
     * Reads the product from the button's tag set in fillData and forwards it to the owner's
     * listener. The buy event is logged only when a listener exists.
     */
    private class BuyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ProductData data = (ProductData) v.getTag();
            if(mListener != null) {
                mListener.onBuy(data);
                TCAgent.onEvent(ctx, "duobaolist_product_buy");
            }
        }
    }

    /**
     * Implemented by the list's owner to start a purchase for the tapped product.
     */
    public interface OnBuyClickListener {
        public void onBuy(ProductData data);
    }
}
