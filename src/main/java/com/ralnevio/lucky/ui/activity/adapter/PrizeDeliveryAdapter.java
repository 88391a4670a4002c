/*
 * Renders won prizes in a list and drives each one through claiming and sharing. getView picks the
 * action button's label and colour from the row's delivery record, isShared flag and takeTime. It
 * stores the row's PrizeResult in the button's tag only when a tap should do something. A tap
 * either opens the share-order screen for a delivered prize or shows the address dialog.
 * Confirming that dialog fetches share info and shows a share dialog, and a successful share asks
 * the server to take the prize. mCurrentData and lastTime are shared by these callbacks, so a
 * claim runs against the prize whose address dialog was built last.
 */
package com.ralnevio.lucky.ui.activity.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralnevio.lucky.Preferences;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.BaseApi;
import com.ralnevio.lucky.api.UserApi;
import com.ralnevio.lucky.api.data.LogisticsData;
import com.ralnevio.lucky.api.data.ParticipationData;
import com.ralnevio.lucky.api.data.PrizeResult;
import com.ralnevio.lucky.api.data.Result;
import com.ralnevio.lucky.shared.ShareInfo;
import com.ralnevio.lucky.shared.SharedDialog;
import com.ralnevio.lucky.ui.activity.LogisticsActivity;
import com.ralnevio.lucky.ui.activity.PublishShareOrder;
import com.ralnevio.lucky.utils.RLog;
import com.ralnevio.lucky.utils.Utils;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.text.SimpleDateFormat;
import java.util.List;

public class PrizeDeliveryAdapter extends ArrayAdapter<PrizeResult> implements View.OnClickListener {
    /**
     * The minimum gap in milliseconds between accepted share callbacks.
     */
    private static final int LIMIT_TIME = 1000;
    /**
     * Request code passed to startActivityForResult when opening the share-order screen; the host
     * activity gets it back in its result callback.
     */
    private static final int REQUEST_SHARE_ORDER = 1000;
    /**
     * Time of the last share callback, whether it was accepted or dropped; it starts at 0, so the
     * first callback always passes the gap check.
     */
    private long lastTime;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private LayoutInflater mInflater;
    private UserApi mApi;
    private Activity ctx;
    private SharedDialog mSharedDialog;

    /**
     * Prize whose address dialog was built most recently. It is set in the ApplyAddressListener
     * constructor, not when its button is tapped, and it is read by the one-argument
     * refreshSharedResult.
     */
    public PrizeResult mCurrentData;

    public PrizeDeliveryAdapter(Activity context, List<PrizeResult> objects, UserApi api) {
        super(context, 0, objects);
        ctx = context;
        mInflater = LayoutInflater.from(context);
        mApi = api;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are inflated and cached only for a new row; recycled rows reuse the
        // ViewHolder from the tag, so every view state set below must be set on both branches of
        // each condition.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.prize_send_item, null);
            holder = new ViewHolder();
            holder.initView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 设置收奖状态
        PrizeResult data = getItem(position);
        Picasso.with(ctx).load(data.product.product_detail.titleImage).into(holder.img);
        holder.title.setText(new StringBuilder().append(ctx.getString(R.string.phase, data.product.phase)).append(data.product.name).toString());
        holder.luckyTime.setText(ctx.getString(R.string.bingo_time_basic, Utils.formatDataGMT(data.prizeTime)));
        holder.luckNumber.setText(data.result);
        // The adapter itself handles taps; the tag set below decides which prize, if any, a tap
        // acts on.
        holder.wait.setOnClickListener(this);

        // Assumes at least one participation record; the first one supplies the total count shown.
        ParticipationData pd = data.product.participation_records.get(0);
        holder.participate.setText(Html.fromHtml(ctx.getString(R.string.winner_participate_in_count_black, pd.allCount)));

        // A delivery record means the prize has shipped. The logistics block is shown and the
        // button becomes a share-order action, which gets a null tag once the product is marked
        // shared.
        if (data.product.delivery != null) {
            LogisticsData logistics = data.product.delivery;
            holder.deliveryLayout.setVisibility(View.VISIBLE);
            holder.address.setText(logistics.address);
            holder.company.setText(logistics.company);
            holder.mobile.setText(logistics.phone);
            holder.deliveryTime.setText(Utils.formatDataGMT(logistics.sendTime));
            holder.orderNumber.setText(logistics.trackNumber);
            holder.receiver.setText(logistics.name);
            // set share button
            holder.wait.setBackgroundResource(R.color.red);
            holder.wait.setTextColor(Color.WHITE);
            if (data.product.isShared) {
                holder.wait.setTag(null);
                holder.wait.setText("已晒单");
            } else {
                holder.wait.setTag(data);
                holder.wait.setText("晒单");
            }

        } else {
            // Without delivery, a non-empty takeTime means the prize was already claimed, so the
            // button turns grey with a null tag. Otherwise it stays red and carries the prize, so
            // a tap opens the address dialog.
            boolean isClaimed = !(TextUtils.isEmpty(data.takeTime));
            RLog.d("id  " + data.product.id);
            if (isClaimed) {
                holder.wait.setTag(null);
                holder.wait.setBackgroundResource(R.color.bg_grey);
                holder.wait.setTextColor(Color.parseColor("#2d2d2d"));
                holder.wait.setText("备货中");
            } else {
                holder.wait.setBackgroundResource(R.color.red);
                holder.wait.setTextColor(Color.WHITE);
                holder.wait.setTag(data);
                holder.wait.setText("立即领奖");
            }

            holder.deliveryLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Only the action button is handled; a null tag marks a row whose state needs no action.
        if (v.getId() == R.id.wait_text) {
            PrizeResult data = (PrizeResult) v.getTag();
            if (data == null) {
                return;
            }
            // Same split as in getView: delivered prizes go to the share-order screen with the
            // prize as the "instance" extra, and the others start the claim flow.
            if (data.product.delivery != null) {
                Intent i = new Intent(ctx, PublishShareOrder.class);
                i.putExtra("instance", data);
                ctx.startActivityForResult(i, REQUEST_SHARE_ORDER);
                TCAgent.onEvent(ctx, "huojianglist_saidan");
            } else {
                showSetLogisticsDialog(data);
            }
        }
    }

    /**
     * Marks the first row with the given productId as shared and redraws it, which turns its
     * button into the inactive shared label; nothing changes if no row matches.
     */
    public void refreshStatus(int productId) {
        for (int i = 0; i < getCount(); i++) {
            PrizeResult data = getItem(i);
            if (data.productId == productId) {
                data.product.isShared = true;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Shows the saved logistics data for confirmation. With none saved, the only button opens the
     * logistics screen. Otherwise confirming starts the share-then-claim chain for this prize, and
     * the negative button opens the logistics screen to change the address.
     */
    private void showSetLogisticsDialog(PrizeResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        LogisticsData data = Preferences.getLogisticsData();

        builder.setTitle("物流设置");
        if (data == null) {
            builder.setMessage("还没有收货地址，请设置物流信息");
            builder.setPositiveButton("现在就去设置", new SetttingAddressListener());
        } else {
            String nameLine = "姓   名: " + data.name;
            String phoneLine = "移动电话: " + data.phone;
            String addressLine = "收货地址: " + data.city + data.details;
            builder.setMessage(nameLine + "\n" + phoneLine + "\n" + addressLine);
            builder.setPositiveButton("确定并分享", new ApplyAddressListener(result));
            builder.setNegativeButton("重新设置地址", new SetttingAddressListener());
        }
        builder.create().show();
        TCAgent.onEvent(ctx, "huojianglist_lingjiang");
    }

    /**
     * The address shown in a dialog is read when that dialog is built, so an address changed on
     * the logistics screen appears only in the next dialog.
     */
    private class SetttingAddressListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent logistics = new Intent(ctx, LogisticsActivity.class);
            ctx.startActivity(logistics);
            TCAgent.onEvent(ctx, "huojianglist_address");
        }
    }

    private class ApplyAddressListener implements DialogInterface.OnClickListener {
        PrizeResult data;

        /**
         * Also records the prize in mCurrentData as soon as the dialog is built, before any button
         * is tapped.
         */
        public ApplyAddressListener(PrizeResult data) {
            this.data = data;
            mCurrentData = data;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Asks the server for this product's share content; the claim itself waits until the
            // share finishes.
            mApi.getSahreInfo(data.productId, new GetShareInfoResult(data));
            TCAgent.onEvent(ctx, "huojianglist_share");
        }
    }

    private class GetShareInfoResult implements BaseApi.ResponseListener<ShareInfo> {

        private PrizeResult data;

        public GetShareInfoResult(PrizeResult data) {
            this.data = data;
        }

        @Override
        public void onResponse(Result<ShareInfo> resp) {
            // The share dialog opens only when the response carries data; a null response, null
            // data or a network error shows nothing.
            if (resp != null && resp.data != null) {
                mSharedDialog = new SharedDialog(ctx, new SharedResult(data));
                mSharedDialog.setShareInfo(resp.data);
                mSharedDialog.show();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }
    }

    /**
     * Maps share outcomes to the claim step: only onResult counts as success, and both cancel and
     * error show the failure toast. Calls go through the one-argument refreshSharedResult, so the
     * prize used is mCurrentData.
     */
    private class SharedResult implements UMShareListener {

        private PrizeResult data;

        public SharedResult(PrizeResult data) {
            this.data = data;
        }

        @Override
        public void onCancel(SHARE_MEDIA arg0) {
            refreshSharedResult(false);
        }

        @Override
        public void onError(SHARE_MEDIA arg0, Throwable arg1) {
            refreshSharedResult(false);
        }

        @Override
        public void onResult(SHARE_MEDIA arg0) {
            refreshSharedResult(true);
        }
    }

    /**
     * Acts on mCurrentData, the prize of the most recently built address dialog.
     */
    public void refreshSharedResult(boolean succ) {
        refreshSharedResult(succ, mCurrentData);
    }

    /**
     * Claiming the prize is tied to a successful share; the claim's toast shows once the server
     * answers.
     */
    public void refreshSharedResult(boolean succ, PrizeResult data) {
        // ignore callbacks that arrive within LIMIT_TIME of the previous one
        long currentTime = System.currentTimeMillis();
        // lastTime moves forward even when a call is dropped, so calls keep being dropped while
        // each one comes within 1000 ms of the one before. With calls at 0, 500 and 1200 ms, only
        // the first is accepted, because 1200 − 500 = 700.
        if ((currentTime - lastTime) < LIMIT_TIME) {
            lastTime = currentTime;
            return;
        }
        lastTime = currentTime;
        if (succ) {
            // A successful share asks the server to take the prize; the resulting toast comes from
            // TakeResult.
            mApi.takePrize(data.productId, new TakeResult(data));
        } else {
            Toast.makeText(ctx, "领奖失败，请重新领奖", Toast.LENGTH_SHORT).show();
        }
    }

    private class TakeResult implements BaseApi.ResponseListener<Void> {
        private PrizeResult data;

        public TakeResult(PrizeResult data) {
            this.data = data;
        }

        public void onResponse(Result<Void> response) {
            // Any non-empty takeTime makes getView treat an undelivered row as claimed, so the
            // redraw turns its button into the grey stock-preparation state.
            data.takeTime = System.currentTimeMillis() + "";
            notifyDataSetChanged();
            Toast.makeText(ctx, "领奖成功，请耐心等待奖品送达", Toast.LENGTH_SHORT).show();
            RLog.d("take result ......");
        }

        /**
         * Shows the same message as a failed share; takeTime is left unchanged, so the row can be
         * claimed again.
         */
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(ctx, "领奖失败，请重新领奖", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Caches each inflated row's child views so their ids are looked up only once.
     */
    private static class ViewHolder {
        private TextView participate;
        private View deliveryLayout;
        private TextView wait;

        private ImageView img;
        private TextView title;
        private TextView deliveryTime;
        private TextView luckyTime;
        private TextView luckNumber;
        private TextView orderNumber;
        private TextView company;
        private TextView mobile;
        private TextView address;
        private TextView receiver;
        private TextView shareBtn;

        private void initView(View v) {
            participate = (TextView) v.findViewById(R.id.send_item_participate);
            deliveryLayout = v.findViewById(R.id.delivery_layout);
            wait = (TextView) v.findViewById(R.id.wait_text);

            img = (ImageView) v.findViewById(R.id.send_item_img);
            title = (TextView) v.findViewById(R.id.send_item_title);
            deliveryTime = (TextView) v.findViewById(R.id.send_item_time);
            luckyTime = (TextView) v.findViewById(R.id.send_item_luck_time);
            luckNumber = (TextView) v.findViewById(R.id.send_item_lucky_number);
            address = (TextView) v.findViewById(R.id.send_item_order_address);
            mobile = (TextView) v.findViewById(R.id.send_item_order_mobile);
            orderNumber = (TextView) v.findViewById(R.id.send_item_order_number);
            receiver = (TextView) v.findViewById(R.id.send_item_order_receiver);
            company = (TextView) v.findViewById(R.id.send_item_company);

            shareBtn = (TextView) v.findViewById(R.id.send_item_share);
        }

    }
}
