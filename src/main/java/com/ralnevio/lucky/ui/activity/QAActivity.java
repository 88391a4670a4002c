/*
 * Shows a fixed FAQ list, pairing each title from the qa_title array with the answer at the same
 * index in qa_summary inside an expandable list view. onResume and onPause report the start and
 * end of the "question" page to the analytics agent.
 */
package com.ralnevio.lucky.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralnevio.lucky.R;
import com.tendcloud.tenddata.TCAgent;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

public class QAActivity extends AppCompatActivity {

	private ActionSlideExpandableListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qa_list);
		mList = (ActionSlideExpandableListView) findViewById(R.id.task_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("常见问题");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		mList.setAdapter(new QaAdapter());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name must match the one in onPageEnd so the two calls pair up for this screen.
		TCAgent.onPageStart(this, "question");
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPageEnd(this, "question");
	}

	private class QaAdapter extends ArrayAdapter<String> {

		/**
		 * Answers are indexed in parallel with the titles. getView reads summary[position], so
		 * this array needs at least as many entries as qa_title.
		 */
		private String[] summary = getResources().getStringArray(
				R.array.qa_summary);

		public QaAdapter() {
			// The layout id is 0 because getView inflates its own row layout and never relies on
			// the adapter's default view creation.
			super(QAActivity.this, 0, getResources().getStringArray(
					R.array.qa_title));
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A recycled row is reused, and a new row is inflated only when none is passed in.
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.qa_list_item, null);
			}
			TextView title = (TextView) v.findViewById(R.id.qa_item_title);
			TextView content = (TextView) v.findViewById(R.id.qa_item_content);
			title.setText(getItem(position));
			content.setText(summary[position]);
			return v;
		}
	}
}
