/*
 * Shows three deadline choices as a list and returns the tapped one to the calling activity.
 * onAfterCreate sets up the title bar, then initViews adds non-selectable spacer rows above and
 * below the list, registers the item click handler and builds the adapter through populateList. A
 * tapped row finishes the activity with RESULT_OK and an int extra "Deadline" taken from
 * deadlineValues at the same index as its title in titleResIds. The back button instead finishes
 * with RESULT_CANCELED and no data.
 */
package sgt.o8app.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.base.BaseActivity;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.HashMap;

import sgt.o8app.ui.common.ViewScaler;

public class DeadlineActivity extends BaseActivity {
	
	private ListView listView;
	/**
	 * Parallel to deadlineValues: row i shows titleResIds[i] and returns deadlineValues[i], so
	 * both arrays must keep the same length and order; for example, the first row returns 2.
	 */
	private int[] titleResIds = new int[] { R.string.myTreasure_unrestricted, R.string.myTreasure_terminable, R.string.myTreasure_forever };
	private final int[] deadlineValues = new int[] { 2, 1, 0 };
	
	/**
	 * ListItem.TITLE.toString() gives "TITLE", the map key written in populateList and read back
	 * in getView.
	 */
	private enum ListItem { TITLE, }
	
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.topbar_btn_back:
					DeadlineActivity.this.setResult(RESULT_CANCELED);
					DeadlineActivity.this.finish();
					break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// ListView positions count the spacer header added in initViews, so the header count
			// is subtracted to index deadlineValues; tapping the first option arrives as position
			// 1, which gives index 0 and returns 2.
			int index = position - listView.getHeaderViewsCount();
			Intent returnIntent = new Intent();
			returnIntent.putExtra("Deadline", deadlineValues[index]);
			DeadlineActivity.this.setResult(RESULT_OK, returnIntent);
			DeadlineActivity.this.finish();
		}
	};
	
	private void initViews() {
		listView = (ListView) findViewById(R.id.onlyList_lv_myList);
		
		AbsListView.LayoutParams param1 = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.common_margin_thin));
		View verticalSpace = new View(this);
		verticalSpace.setLayoutParams(param1);
		ViewScaler.scaleViewHierarchy(verticalSpace, ScreenScale.getScale());
		// Passing false makes the spacer non-selectable, so it never reaches itemClickListener,
		// where it would produce index -1.
		listView.addHeaderView(verticalSpace, null, false);
		View footerSpace = new View(this);
		footerSpace.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.common_margin_thin)));
		ViewScaler.scaleViewHierarchy(footerSpace, ScreenScale.getScale());
		listView.addFooterView(footerSpace, null, false);
		
		listView.setOnItemClickListener(itemClickListener);
		
		// The header and footer are added before the adapter is set, because older Android
		// versions reject addHeaderView after setAdapter.
		populateList(); // set listview adapter
	}
	
	private void initTitleBar() {
		setTitleResId(R.string.myTreasure_deadline);
		setBackClickListener(this.backClickListener);
		setNextVisible(false);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	private void populateList() {
		// Holds one map per title, each with the resolved string under the "TITLE" key, in the
		// same order as titleResIds.
		ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
		
		for (int i = 0; i < this.titleResIds.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(ListItem.TITLE.toString(), getString(this.titleResIds[i]));
			itemList.add(map);
		}
		
		this.listView.setAdapter(new DeadlineAdapter(this, itemList));
	}
	
	/** The Adapter for 項目列表 */
	private class DeadlineAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<HashMap<String, String>> items;
		
		public DeadlineAdapter(Context context, ArrayList<HashMap<String, String>> items) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated and scaled only once; recycled rows reuse the ViewHolder stored in
			// their tag.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.common_list_option, parent, false);
				TextView titleView = (TextView) convertView.findViewById(R.id.optionItem_tv_title);
				View lineView = convertView.findViewById(R.id.line);
				holder = new ViewHolder(titleView, lineView);
				convertView.setTag(holder);
				ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// 設定項目名稱
			String title = this.items.get(position).get(ListItem.TITLE.toString()).toString();
			int fontColor = getResources().getColor(R.color.c2_black_01);
			holder.titleView.setText(title);
			holder.titleView.setTextColor(fontColor);
			
			// The background follows the row's place in the list: with three items, row 0 gets the
			// top shape, row 1 the center and row 2 the bottom, and the last row also hides its
			// divider line.
			if (items.size() == 1)
				convertView.setBackgroundResource(R.drawable.common_selector_lv_single_item); // 包
			else if (position == 0)
				convertView.setBackgroundResource(R.drawable.common_selector_lv_top); // 頭
			else if (position == items.size() - 1)
				convertView.setBackgroundResource(R.drawable.common_selector_lv_bottom); // 尾
			else
				convertView.setBackgroundResource(R.drawable.common_selector_lv_center); // 身
			
			// 尾項不顯示分隔線
			holder.dividerView.setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);
			
			return convertView;
		}
		
		@Override
		public int getCount() {
			return this.items.size();
		}
		
		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Row ids are simply the positions; the click handler uses the position, not the id.
			return position;
		}
		
		private class ViewHolder { // View持有者
			private TextView titleView;
			private View dividerView;
			
			public ViewHolder(TextView titleView, View dividerView) {
				this.titleView = titleView;
				this.dividerView = dividerView;
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////// BaseActivity
	
	@Override
	protected void onAfterCreate() {
		// The title bar is set up before the list views.
		initTitleBar();
		initViews();
	}
	
	@Override
	protected void onResumed() {
		showToastNow("bag_gamecard_filter_card_page");
	}
	
	@Override
	protected String getPageTag() {
		return this.getClass().getName();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_only_listview;
	}
	
}
