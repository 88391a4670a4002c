/*
 * Shows shared prize posts as a timeline with year and day headers. getView parses each item's
 * creation time. The first row drawn for a new year, or for a new day within that year, is flagged
 * by position in a BitSet, so that row keeps its header on later redraws. Tapping the picture
 * opens a gallery with its URL, and tapping the poster's name opens that user's participation
 * records; both values are read back from view tags.
 */
package com.ralnevio.lucky.ui.activity.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.ShareItemData;
import com.ralnevio.lucky.api.data.UserData;
import com.ralnevio.lucky.ui.activity.GalleryActivity;
import com.ralnevio.lucky.ui.activity.UserParticipationRecordActivity;
import com.ralnevio.lucky.utils.ImageLoaderCreateor;
import com.ralnevio.lucky.utils.RLog;
import com.ralnevio.lucky.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class ShareItemAdapter extends ArrayAdapter<ShareItemData> implements View.OnClickListener {

    private Context context;
    private LayoutInflater mInflater;
    private ImageLoader mLoader;
    /**
     * Holds the years and year-plus-day keys that already have a header row; only the keys matter,
     * and the values are empty strings. These maps are never cleared, so a header, once assigned,
     * stays on its row.
     */
    private SimpleArrayMap<String, String> yearRecord = new SimpleArrayMap<String, String>();
    private SimpleArrayMap<String, String> monthRecord = new SimpleArrayMap<String, String>();
    /**
     * Marks the positions that show a year or day header; a bit is set when its row is first drawn
     * with a new key.
     */
    private BitSet yearFlag = new BitSet();
    private BitSet monthFlag = new BitSet();
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat yearFormat;
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat timeFormat;

    public ShareItemAdapter(Context context, List<ShareItemData> objects) {
        super(context, 0, objects);
        mLoader = ImageLoaderCreateor.getUniversalIimageLoader();
        mInflater = LayoutInflater.from(context);
        this.context = context;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        yearFormat = new SimpleDateFormat("yyyy");
        // "MM-dd" is the day header text; combined with the year, it identifies one calendar day.
        monthFormat = new SimpleDateFormat("MM-dd");
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getDefault());
        yearFormat.setTimeZone(TimeZone.getDefault());
        monthFormat.setTimeZone(TimeZone.getDefault());
        timeFormat.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            v = mInflater.inflate(R.layout.share_item, null);
            holder = new ViewHolder();
            holder.initViews(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        ShareItemData data = getItem(position);
        RLog.d(" display share  " + data.description);
        mLoader.displayImage(data.image, holder.img);
        holder.img.setTag(data.image);
        holder.img.setOnClickListener(this);

        long time;
        try {
            // Parses the formatted creation time in the default time zone; an unparseable value
            // falls back to the current time, so that item is filed under today.
            time = dateFormat.parse(Utils.formatDataGMT(data.createdAt)).getTime();
        } catch (ParseException e) {
            time = System.currentTimeMillis();
        }
        Log.d("time", time + "");
        String year = yearFormat.format(time);
        String month = monthFormat.format(time);

        // Headers go to the first position drawn with a new key. With positions 0 and 1 on 05-03
        // and position 2 on 05-04 of one year, drawn top down, position 0 gets both headers,
        // position 1 gets none and position 2 gets only the day header.
        if (yearRecord.get(year) == null) {
            yearFlag.set(position);
            yearRecord.put(year, "");
        }

        // Keyed on the year too, so the same day in two years gets a header each.
        if (monthRecord.get(year + month) == null) {
            monthFlag.set(position);
            monthRecord.put(year + month, "");
        }

        if (monthFlag.get(position)) {
            holder.month.setText(month);
            holder.month.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the day label's space in the row, whereas the year block below is
            // removed from layout with GONE.
            holder.month.setVisibility(View.INVISIBLE);
        }

        if (yearFlag.get(position)) {
            holder.year.setText(year);
            holder.yearLayout.setVisibility(View.VISIBLE);
        } else {
            holder.yearLayout.setVisibility(View.GONE);
        }

        String phase = context.getString(R.string.phase_2, data.product.phase);
        holder.title.setText(new StringBuilder().append(phase).append(data.product.name).toString());
        holder.summary.setText(data.description);
        holder.userPublishTime.setText(timeFormat.format(time));
        
        // The user object reaches the click handler through the name view's tag; without a user,
        // the name view gets no click listener.
        if(data.user != null) {
        holder.nick.setTag(data.user);
        holder.nick.setText(data.user.nickname);
        holder.nick.setOnClickListener(this);
        }else {
        holder.nick.setOnClickListener(null);
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // The image tag holds the URL set in getView, and the name tag holds the UserData passed
        // on as the "instance" extra.
        if (v.getId() == R.id.share_item_img) {
            String url = (String) v.getTag();
            context.startActivity(new Intent(context, GalleryActivity.class).putExtra("url", url));
        } else if(v.getId() == R.id.share_item_name){
            UserData user = (UserData) v.getTag();

            Intent i = new Intent(context, UserParticipationRecordActivity.class);
            i.putExtra("instance", user);
            context.startActivity(i);

        }
    }

    private static class ViewHolder {
        View yearLayout;

        TextView title;
        TextView summary;
        TextView nick;
        TextView userPublishTime;

        TextView month;
        TextView year;

        ImageView img;

        private void initViews(View v) {
            yearLayout = v.findViewById(R.id.year_layout);
            title = (TextView) v.findViewById(R.id.share_item_title);
            summary = (TextView) v.findViewById(R.id.share_item_summary);
            nick = (TextView) v.findViewById(R.id.share_item_name);
            userPublishTime = (TextView) v.findViewById(R.id.share_item_time);
            month = (TextView) v.findViewById(R.id.share_item_month);
            year = (TextView) v.findViewById(R.id.share_item_year);

            img = (ImageView) v.findViewById(R.id.share_item_img);
        }
    }
}
