/*
 * Base adapter for grouped lists built from (key, items) pairs, laid out as one flat run of items
 * with no extra separator rows. The first item of each group is reported as the separator view
 * type, so subclasses draw the group header inside that item's view. Section titles are the keys'
 * toString values, captured once in the constructor.
 */
package com.ralnevio.lucky.ui.activity.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

public abstract class SeparatorAdapter<K, E> extends BaseAdapter implements SectionIndexer {
	private final static int TYPE_ITEM = 0;
	private final static int TYPE_SEPARATOR = 1;
	private final static int MAX_TYPE_COUNT = 2;

	protected LayoutInflater mInflater;

	protected Context mContext;
	private List<Pair<K, List<E>>> mDatas;
	protected String[] mSections;
	protected List<K> mSectionList;

	public SeparatorAdapter(Context ctx, List<Pair<K, List<E>>> datas) {
		this.mDatas = datas;
		this.mContext = ctx;
		this.mInflater = LayoutInflater.from(ctx);
		mSections = getSections();
		mSectionList = getSectionsList();
	}

	@Override
	public int getItemViewType(int position) {
		int section = getSectionForPosition(position);
		int sectionPos = getPositionForSection(section);
		// With groups of sizes 3 and 2, position 3 lies in section 1, whose start is 3, so it is a
		// separator; position 4 is a plain item.
		return position == sectionPos ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return MAX_TYPE_COUNT;
	}

	@Override
	public boolean isEnabled(int position) {
		int type = getItemViewType(position);
		switch (type) {
		default:
			return true;
		}
	}

	@Override
	public int getCount() {
		// Sums only the group sizes, since headers add no positions; a null list gives 0.
		int size = 0;
		if (mDatas != null) {
			for (Pair<K, List<E>> p : mDatas) {
				size += p.second.size();
			}
			return size;
		} else {
			return size;
		}
	}

	@Override
	public E getItem(int position) {
		int item = 0;
		for (int i = 0; i < mDatas.size(); i++) {
			// Walks the groups while keeping each group's start. In the 3-and-2 example, position
			// 4 returns the second group's item at index 1, and an out-of-range position returns
			// null.
			if (position >= item && position < item + mDatas.get(i).second.size()) {
				return mDatas.get(i).second.get(position - item);
			}
			item += mDatas.get(i).second.size();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	// 获得指定分组的开始位置
	@Override
	public int getPositionForSection(int section) {
		if (section < 0) {
			section = 0;
		}
		if (section > mDatas.size()) {
			section = mDatas.size() - 1;
		}
		int pos = 0;
		// Adds up the sizes of the groups before the requested one.
		for (int i = 0; i < mDatas.size(); i++) {
			if (section == i) {
				break;
			}
			pos += mDatas.get(i).second.size();
		}
		return pos;
	}

	// 获得指定下标所在的分组
	@Override
	public int getSectionForPosition(int position) {
		int count = 0;
		for (int i = 0; i < mDatas.size(); i++) {
			int size = mDatas.get(i).second.size();
			if (position >= count && position < count + size) {
				return i;
			}
			count += size;
		}
		// Returned for positions beyond the last item.
		return -1;
	}

	public List<E> getSectionItem(int section) {
		return mDatas.get(section).second;
	}

	@Override
	public String[] getSections() {
		String[] sections = new String[mDatas.size()];
		for (int i = 0; i < mDatas.size(); i++) {
			Pair<K, List<E>> pair = mDatas.get(i);
			sections[i] = pair.first.toString();
		}
		return sections;
	}

	public List<K> getSectionsList() {
		ArrayList<K> sections = new ArrayList<K>();
		for (int i = 0; i < mDatas.size(); i++) {
			Pair<K, List<E>> pair = mDatas.get(i);
			sections.add(pair.first);
		}
		return sections;
	}

	protected boolean displaySeparator(int pos) {
		int type = getItemViewType(pos);
		return type == TYPE_SEPARATOR;
	}

	public int indexOf(String indexChar) {
		int positionForSection = -1;
		for (int i = 0; i < mSections.length; i++) {
			// Matches a section title ignoring case and returns the start position of its group,
			// or -1 if no title matches.
			if (mSections[i].equalsIgnoreCase(indexChar)) {
				positionForSection = getPositionForSection(i);
				break;
			}
		}
		return positionForSection;
	}
}
