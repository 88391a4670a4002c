// Replacement for com.tjerkw.slideexpandable (not served): a tap on a row shows or hides the row's
// view with id "expandable"; the open rows are kept by position, so recycled rows show their own state.
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralnevio.lucky.R;

public class ActionSlideExpandableListView extends ListView implements AdapterView.OnItemClickListener {
    private final SparseBooleanArray mOpen = new SparseBooleanArray();

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(this);
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = adapter.getView(position, convertView, parent);
                v.findViewById(R.id.expandable).setVisibility(mOpen.get(position) ? VISIBLE : GONE);
                return v;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row tap toggles its panel at once, without the library's slide animation or its
        // expandable_toggle_button, and several rows may stay open.
        mOpen.put(position, !mOpen.get(position));
        view.findViewById(R.id.expandable).setVisibility(mOpen.get(position) ? VISIBLE : GONE);
    }
}
