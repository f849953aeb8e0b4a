/*
 * Shows a ranking list of type rankType, read from the "rank_type" extra in onAfterCreate, and
 * fetches its entries from the server. Type 3 first asks for a game list and picks a game in
 * gameNameCallback, which then asks for the ranking. Type 6 sends a HallOfFameRequest, and every
 * other type asks for the ranking directly with gameId 0. All three paths end in rankCallback,
 * which appends to rankEntries and rebuilds RankAdapter. That adapter shows a column-title row
 * followed by one row per entry. Except for type 6, a game row above the list opens
 * GameNameActivity; its result clears the entries and asks for the ranking again for the chosen
 * game.
 */
package sgt.o8app.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.BaseActivity;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import protocol.GameNameListResult;
import data.RankData;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.RuleDialog;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.request.ElectronicGameListRequestV2;
import sgt.utils.website.request.GetRankListRequest;
import sgt.utils.website.request.HallOfFameRequest;

public class ElectronicSingleWinActivity extends BaseActivity {
	
	private ListView listView = null;
	private RelativeLayout gameRow = null;
	
	private TextView gameNameView = null;
	/**
	 * Stays 0 until a game is picked, and that 0 is what the first ranking request sends for every
	 * type other than 3 and 6.
	 */
	private int gameId = 0;
	
	private RankAdapter rankAdapter = null;
	/**
	 * Shared list: rankCallback appends to it, onActivityResult clears it, and RankAdapter reads
	 * it live through getCount and getItem.
	 */
	private List<RankData.RankEntry> rankEntries = new ArrayList<RankData.RankEntry>();
	/**
	 * Overwritten in onAfterCreate before any view setup; the code branches on the values 3, 4, 6,
	 * 8196 and 16392.
	 */
	private int rankType = 4;
	
	/**
	 * Texts for the five columns of the adapter's first row, filled by initColumnTitles; index 3
	 * comes from the "rank_value_title" extra and is null if that extra is absent.
	 */
	String[] columnTitles = new String[5];
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One fast-click check covers all three buttons, so a quick repeat tap on any of them
			// is dropped.
			if (ClickGuard.isFastClick()) return;
			switch (v.getId()) {
				case R.id.topbar_btn_back:
					ElectronicSingleWinActivity.this.finish();
					break;
				case R.id.topbar_btn_next:
					String rule = "";
					// Picks the rule text by rankType; any other type shows the dialog with an
					// empty rule.
					if (rankType == 4)
						rule = getResources().getString(R.string.rank_electronic_single_win_rule);
					else if (rankType == 8196)
						rule = getResources().getString(R.string.rank_pachislot_rule);
					else if (rankType == 16392)
						rule = getResources().getString(R.string.rank_electronic_single_multiplying_power_rule);
					else if (rankType == 3)
						rule = getResources().getString(R.string.rank_art_rule);
					else if (rankType == 6)
						rule = getResources().getString(R.string.rank_hall_of_fame_rule);
					new RuleDialog(ElectronicSingleWinActivity.this, getResources().getString(R.string.rank_next_btn), rule).show();
					break;
				case R.id.optionItem_rl_layout: // 進入遊戲類別列表
					Intent intent = new Intent(ElectronicSingleWinActivity.this, GameNameActivity.class);
					// The "Source" extra depends on the type: 4 or 16392 send 2, 3 sends 5, and
					// any other type sends 3. Type 6 never gets here, because it has no game row.
					if (rankType == 4 || rankType == 16392) // 電子投注單局最高或電子連環相乘最高
						intent.putExtra("Source", 2);
					else if (rankType == 3) // 美術麻將最高單洗髮
						intent.putExtra("Source", 5);
					else // 押注單桌最高，僅限角子老虎
						intent.putExtra("Source", 3);
					// Request code 0 is the only code that onActivityResult acts on.
					ElectronicSingleWinActivity.this.startActivityForResult(intent, 0);
					break;
			}
		}
	};
	
	private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {
		@Override
		public void onSingleClick() {
			ElectronicSingleWinActivity.this.dismissDialog();
		}
	};
	
	private GetRankListRequest.GetRankListListener rankCallback = new GetRankListRequest.GetRankListListener() {
		@Override
		public void onError(String message) {
			// The adapter is rebuilt even on error, so the list still reflects whatever
			// rankEntries holds; after a clear this means an empty list.
			Logger.error("receive get rank list response Error:\n" + message);
			ElectronicSingleWinActivity.this.dismissProgress();
			ElectronicSingleWinActivity.this.refreshRankList();
		}
		
		@Override
		public void onSuccess(List<RankData.RankEntry> list) {
			// The entries are appended, not replaced, which is why onActivityResult clears the
			// list before asking again.
			ElectronicSingleWinActivity.this.rankEntries.addAll(list);
			ElectronicSingleWinActivity.this.dismissProgress();
			ElectronicSingleWinActivity.this.refreshRankList();
		}
	};
	
	private ElectronicGameListRequestV2.ElectronicGameListListener gameNameCallback = new ElectronicGameListRequestV2.ElectronicGameListListener() {
		@Override
		public void onError(String message) {
			Logger.error("receive get electronic game name list response Error:\n" + message);
			// On this error no ranking request follows, so no adapter is set and the list stays
			// unfilled.
			ElectronicSingleWinActivity.this.dismissProgress();
		}
		
		@Override
		public void onSuccess(List<GameNameListResult.GameNameEntry> list) {
			// 預設選第一個遊戲，若有 1244 則改選該遊戲
			for (int i = 0; i < list.size(); i++) {
				gameNameView.setText(list.get(0).gameName);
				gameId = list.get(0).gameId;
				if (list.get(i).gameId == 1244) {
					gameNameView.setText(list.get(i).gameName);
					gameId = list.get(i).gameId;
					break;
				}
			}
			// The progress shown in onAfterCreate is still up here; rankCallback dismisses it.
			GetRankListRequest request = new GetRankListRequest(rankCallback);
			request.setParameter(rankType, gameId);
			request.send();
		}
	};
	
	private void initViews() {
		listView = (ListView) findViewById(R.id.onlyList_lv_myList);
		// gameRow and gameNameView are only assigned here, so for type 6 they stay null. The code
		// that uses gameNameView runs only for type 3 or after a game-row tap, never for type 6.
		if (rankType != 6) { // 名人堂沒有遊戲類別
			RelativeLayout nameLayout = new RelativeLayout(this);
			// The option row is inflated without a parent and wrapped in nameLayout, so the
			// padding set below can put thin margins above and below it.
			View item = View.inflate(this, R.layout.common_list_option, null);
			
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				(int)getResources().getDimension(R.dimen.common_40dp_height));
			TextView headView = new TextView(this);
			headView.setTextColor(getResources().getColor(R.color.c6_gray_04));
			headView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
			headView.setGravity(Gravity.CENTER);
			headView.setLayoutParams(param);
			ViewScaler.scaleViewHierarchy(headView, ScreenScale.getScale());
			
			this.gameRow = (RelativeLayout) item.findViewById(R.id.optionItem_rl_layout);
			this.gameRow.setBackgroundResource(R.drawable.common_selector_lv_single_item);
			this.gameRow.setOnClickListener(this.clickListener);
			
			// The row's right-hand text shows the chosen game's name; it starts with the "all
			// games" text until a game is picked.
			this.gameNameView = (TextView) item.findViewById(R.id.optionItem_tv_finish);
			this.gameNameView.setVisibility(View.VISIBLE);
			this.gameNameView.setText(R.string.rank_allGame);
			this.gameNameView.setTextColor(getResources().getColor(R.color.c2_black_01));
			TextView roundTypeView = (TextView) item.findViewById(R.id.optionItem_tv_title);
			roundTypeView.setText(R.string.gameRecord_gameName);
			ImageView arrowView = (ImageView) item.findViewById(R.id.optionItem_iv_arrow);
			arrowView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				(int)getResources().getDimension(R.dimen.settings_list_height));
			nameLayout.addView(item, param3);
			
			int margin = (int)getResources().getDimension(R.dimen.common_margin_thin);
			nameLayout.setPadding(0, margin, 0, margin);
			ViewScaler.scaleViewHierarchy(nameLayout, ScreenScale.getScale());
			// The header is non-selectable, so taps on it go only to gameRow's own click listener,
			// not to the ListView.
			listView.addHeaderView(nameLayout, null, false);
		}
		
		// add footer spacing
		AbsListView.LayoutParams param2 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
			(int)getResources().getDimension(R.dimen.common_margin_thin));
		View verticalSpace = new View(this);
		verticalSpace.setLayoutParams(param2);
		listView.addFooterView(verticalSpace, null, false);
		// This stops a divider from being drawn below the game-row header.
		listView.setHeaderDividersEnabled(false);
	}
	
	private void initColumnTitles() {
		// The two branches differ only in column 4: type 6 shows the win title, while the others
		// show the seat title.
		if (rankType == 6) {
			this.columnTitles[0] = getString(R.string.rank_rank);
			this.columnTitles[1] = getString(R.string.rank_nickname);
			this.columnTitles[2] = getString(R.string.rank_game);
			this.columnTitles[3] = getIntent().getStringExtra("rank_value_title");
			this.columnTitles[4] = getString(R.string.rank_list_title_win);
		} else {
			this.columnTitles[0] = getString(R.string.rank_rank);
			this.columnTitles[1] = getString(R.string.rank_nickname);
			this.columnTitles[2] = getString(R.string.rank_game);
			this.columnTitles[3] = getIntent().getStringExtra("rank_value_title");
			this.columnTitles[4] = getString(R.string.rank_list_title_seat);
		}
	}
	
	private void initTitleBar() {
		setTitleText(this.getIntent().getStringExtra("title"));
		setBackClickListener(this.clickListener);
		setNextVisible(true);
		setNextIcon(R.drawable.rank_info);
		setNextClickListener(this.clickListener);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	/** 更新排行榜 */
	private void refreshRankList() {
		// A new adapter is made for each response; it holds no copy of the data, only a reference
		// to rankEntries.
		this.rankAdapter = new RankAdapter(this);
		this.listView.setAdapter(this.rankAdapter);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////// BaseActivity
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are ignored while isServiceUnavailable() reports true.
		if (this.isServiceUnavailable()) return;
		if (resultCode == RESULT_OK) {
			// The old entries are cleared and the current adapter is notified first, so they
			// vanish while the new request is loading.
			if (requestCode == 0) {
				this.rankEntries.clear();
				if (this.rankAdapter != null) this.rankAdapter.notifyDataSetChanged();
				this.gameNameView.setText(data.getStringExtra("GameName"));
				// The id falls back to 0 if the extra is missing.
				this.gameId = data.getIntExtra("GameId", 0);
				// requestRankList
				this.showProgress(this.getString(R.string.progress_message_loading));
				GetRankListRequest request = new GetRankListRequest(this.rankCallback);
				request.setParameter(this.rankType, this.gameId);
				request.send();
			}
		}
	}
	
	@Override
	protected void onAfterCreate() {
		// This must run before the three init calls, because each of them branches on rankType.
		this.rankType = this.getIntent().getIntExtra("rank_type", 4);
		this.initTitleBar();
		this.initViews();
		this.initColumnTitles();
		
		this.showProgress(this.getString(R.string.progress_message_loading));
		if (this.rankType == 3) { // 美術麻將最高單洗髮
			ElectronicGameListRequestV2 request = new ElectronicGameListRequestV2(this.gameNameCallback);
			request.setParameter(13);
			request.send();
		} else if (this.rankType == 6) { // 名人堂
			// The hall-of-fame request shares rankCallback, so its results fill the same list and
			// are drawn the same way.
			HallOfFameRequest request = new HallOfFameRequest(this.rankCallback);
			request.send();
		} else {
			GetRankListRequest request = new GetRankListRequest(this.rankCallback);
			request.setParameter(this.rankType, this.gameId);
			request.send();
		}
	}
	
	@Override
	protected String getPageTag() {
		return this.getClass().getName();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_only_listview;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	/** The Adapter for 排行榜 */
	private class RankAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		
		public RankAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Adapter position 0 is the column-title row. These positions do not count the
			// ListView header, so 0 here is always the title row.
			if (position == 0) return false; // first item is not enabled
			return super.isEnabled(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.electronic_single_win_list_item, parent, false);
				TextView numberView = (TextView) convertView.findViewById(R.id.electronicItem_tv_number);
				TextView nickNameView = (TextView) convertView.findViewById(R.id.electronicItem_tv_nickName);
				TextView gameNameView = (TextView) convertView.findViewById(R.id.electronicItem_tv_gameName);
				TextView pointsView = (TextView) convertView.findViewById(R.id.electronicItem_tv_points);
				TextView seatView = (TextView) convertView.findViewById(R.id.electronicItem_tv_seat);
				ImageView rankMedalView = (ImageView) convertView.findViewById(R.id.electronicItem_iv_number_src);
				ImageView vipIconView = (ImageView) convertView.findViewById(R.id.electronicItem_iv_vip_src);
				holder = new ViewHolder(numberView, nickNameView, gameNameView, pointsView, seatView, rankMedalView, vipIconView);
				convertView.setTag(holder);
				ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// 初始設定
			if (position == 0) { // 第一列
				// The title row resets every view it uses, because a recycled view may still show
				// an entry's medal, color or visibility.
				holder.numberView.setText(ElectronicSingleWinActivity.this.columnTitles[0]);
				holder.nickNameView.setText(ElectronicSingleWinActivity.this.columnTitles[1]);
				holder.gameNameView.setText(ElectronicSingleWinActivity.this.columnTitles[2]);
				holder.pointsView.setText(ElectronicSingleWinActivity.this.columnTitles[3]);
				holder.seatView.setText(ElectronicSingleWinActivity.this.columnTitles[4]);
				holder.vipIconView.setImageDrawable(null);
				holder.rankMedalView.setVisibility(View.GONE);
				holder.numberView.setVisibility(View.VISIBLE);
				holder.numberView.setTextColor(ElectronicSingleWinActivity.this.getResources().getColor(R.color.c19_blue_04));
				holder.nickNameView.setTextColor(ElectronicSingleWinActivity.this.getResources().getColor(R.color.c19_blue_04));
				holder.gameNameView.setTextColor(ElectronicSingleWinActivity.this.getResources().getColor(R.color.c19_blue_04));
				holder.pointsView.setTextColor(ElectronicSingleWinActivity.this.getResources().getColor(R.color.c19_blue_04));
				holder.seatView.setTextColor(ElectronicSingleWinActivity.this.getResources().getColor(R.color.c19_blue_04));
			} else { // 屬性設定
				// Row 1 shows rankEntries[0], so the row is shifted down by one: getItem indexes
				// entries, not rows.
				RankData.RankEntry rank = (RankData.RankEntry)this.getItem(position - 1);
				holder.numberView.setText(Integer.toString(rank.rank));
				holder.nickNameView.setText(rank.nickname);
				holder.gameNameView.setText(rank.gameName);
				holder.pointsView.setText(rank.value);
				holder.seatView.setText(rank.seat);
				holder.vipIconView.setVisibility(View.VISIBLE);
				// VIP levels 2 to 6 get their matching icon; any other value, including 0 and 1,
				// gets the level-1 icon.
				switch (rank.vipLevel) {
					case 2:
						holder.vipIconView.setImageDrawable(getResources().getDrawable(R.drawable.vip_2));
						break;
					case 3:
						holder.vipIconView.setImageDrawable(getResources().getDrawable(R.drawable.vip_3));
						break;
					case 4:
						holder.vipIconView.setImageDrawable(getResources().getDrawable(R.drawable.vip_4));
						break;
					case 5:
						holder.vipIconView.setImageDrawable(getResources().getDrawable(R.drawable.vip_5));
						break;
					case 6:
						holder.vipIconView.setImageDrawable(getResources().getDrawable(R.drawable.vip_6));
						break;
					default:
						holder.vipIconView.setImageDrawable(getResources().getDrawable(R.drawable.vip_1));
						break;
				}
				// Ranks 1 to 3 show a medal in place of the number. Each branch sets both views,
				// because recycled rows may carry the other state.
				if (rank.rank == 1) {
					holder.rankMedalView.setVisibility(View.VISIBLE);
					holder.rankMedalView.setImageDrawable(getResources().getDrawable(R.drawable.rank_list_first_src));
					holder.numberView.setVisibility(View.GONE);
				} else if (rank.rank == 2) {
					holder.rankMedalView.setVisibility(View.VISIBLE);
					holder.rankMedalView.setImageDrawable(getResources().getDrawable(R.drawable.rank_list_second_src));
					holder.numberView.setVisibility(View.GONE);
				} else if (rank.rank == 3) {
					holder.rankMedalView.setVisibility(View.VISIBLE);
					holder.rankMedalView.setImageDrawable(getResources().getDrawable(R.drawable.rank_list_third_src));
					holder.numberView.setVisibility(View.GONE);
				} else { // 不在前三名
					holder.rankMedalView.setVisibility(View.GONE);
					holder.numberView.setVisibility(View.VISIBLE);
				}
				int fontColor = getResources().getColor(R.color.c2_black_01);
				holder.numberView.setTextColor(fontColor);
				holder.nickNameView.setTextColor(fontColor);
				holder.gameNameView.setTextColor(fontColor);
				holder.pointsView.setTextColor(fontColor);
				holder.seatView.setTextColor(fontColor);
			}
			// Rows 1 to 3 get the podium backgrounds by their position, whether or not they are
			// the last row. The last row otherwise gets the bottom shape, and the rows between get
			// the center shape. For example, with 2 entries the count is 3, so row 0 is the top,
			// row 1 gets the first-place background and row 2 the second-place one.
			if (getCount() == 1) {
				convertView.setBackgroundResource(R.drawable.common_selector_lv_single_item); // 包
			} else if (position == 0) {
				convertView.setBackgroundResource(R.drawable.common_selector_lv_top); // 頭
			} else if (position == getCount() - 1) {
				if (position == 1)
					convertView.setBackgroundResource(R.drawable.rank_list_first_background);
				else if (position == 2)
					convertView.setBackgroundResource(R.drawable.rank_list_second_background);
				else if (position == 3)
					convertView.setBackgroundResource(R.drawable.rank_list_third_background);
				else
					convertView.setBackgroundResource(R.drawable.common_selector_lv_bottom);
			} else {
				if (position == 1)
					convertView.setBackgroundResource(R.drawable.rank_list_first_background);
				else if (position == 2)
					convertView.setBackgroundResource(R.drawable.rank_list_second_background);
				else if (position == 3)
					convertView.setBackgroundResource(R.drawable.rank_list_third_background);
				else
					convertView.setBackgroundResource(R.drawable.common_selector_lv_center); // 身
			}
			return convertView;
		}
		
		@Override
		public int getCount() {
			// 第一列為排行說明
			return ElectronicSingleWinActivity.this.rankEntries.size() > 0 ? ElectronicSingleWinActivity.this.rankEntries.size() + 1 : ElectronicSingleWinActivity.this.rankEntries.size(); 
		}
		
		@Override
		public Object getItem(int position) {
			// Indexed by entry, so callers must pass the row position minus one, as getView does.
			return ElectronicSingleWinActivity.this.rankEntries.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private class ViewHolder {
			private TextView numberView;
			private TextView nickNameView;
			private TextView gameNameView;
			private TextView pointsView;
			private TextView seatView;
			private ImageView rankMedalView;
			private ImageView vipIconView;
			
			public ViewHolder(TextView numberView, TextView nickNameView, TextView gameNameView, TextView pointsView, TextView seatView,
			ImageView rankMedalView, ImageView vipIconView) {
				this.numberView = numberView;
				this.nickNameView = nickNameView;
				this.gameNameView = gameNameView;
				this.pointsView = pointsView;
				this.seatView = seatView;
				this.rankMedalView = rankMedalView;
				this.vipIconView = vipIconView;
			}
		}
	}
	
}
