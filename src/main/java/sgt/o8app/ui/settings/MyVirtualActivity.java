/*
 * Lists the member's enabled virtual treasures, filtered by game and by deadline type.
 * onAfterCreate shows progress and requests the prize list. That result fills the static
 * treasureRecords and registers a VirtualTreasureObserver, whose expired-items callback builds
 * PrizeItems for showPrizeDialog. onResumed requests the member's treasures; enabled ones go into
 * allTreasures, and once GiftItemRuleManager is loaded (fetched through ItemListRequest if not),
 * refreshList copies the matches into filteredTreasures, the list behind the single adapter. The
 * two filter buttons open GameNameActivity (request 0) and DeadlineActivity (request 1);
 * onActivityResult updates gameTypeFilter or deadlineFilter and refreshes. onCleanup removes the
 * observer.
 */
package sgt.o8app.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import data.ItemRule;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import parsers.GameItemData.GameItem;
import parsers.VisualPrizeData;
import protocol.MemberVTList2Data.MemberVTList2Result;
import protocol.MemberVTList2Data.TreasureItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sgt.o8app.main.AppConstants;
import sgt.o8app.main.GiftItemRuleManager;
import sgt.o8app.main.GameNameListManager;
import sgt.o8app.main.ImageLoader;
import sgt.o8app.ui.common.ActivityDialog;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.fdsapi.VirtualTreasure.ItemInfo;
import sgt.utils.website.fdsapi.VirtualTreasure.ItemTypeInfo;
import sgt.utils.website.fdsapi.VirtualTreasure.TitleInfo;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.observer.VirtualTreasureObserver;
import sgt.utils.website.request.GetGameListforRecordRequest;
import sgt.utils.website.request.ItemListRequest;
import sgt.utils.website.request.MemberVTList2Request;
import sgt.utils.website.request.VisualPrizeListRequest;

/**
 * 虚拟金物界面
 *
 */
public class MyVirtualActivity extends BaseActivity {
	private RelativeLayout		gameTypeButton		= null;
	private TextView			gameTypeText		= null;
	private RelativeLayout		deadlineButton		= null;
	private TextView			deadlineText		= null;
	private ListView			treasureListView	= null;
	private TextView			emptyText			= null;
	
	/**
	 * 0 means all games; any other value is compared with TreasureItem.gameId in refreshList.
	 */
	private int gameTypeFilter = 0;					// 默认为全部类型
	private int deadlineFilter = 2;					// 默认为不限时，可包括： 0：永久  1：限时 2：不限时
	private List<TreasureItem>	allTreasures	= new ArrayList<TreasureItem>();		// 存储所有启用的金物数据
	/**
	 * filteredTreasures is the same list object the adapter holds, so refreshList clears and
	 * refills it in place and never replaces it.
	 */
	private List<TreasureItem>	filteredTreasures	= new ArrayList<TreasureItem>();	// 存储筛选过后的金物数据
	
	private TreasureAdapter treasureAdapter = null;
	
	//金物图片的信息
	public static class PrizeItem {
		public String iconUrl;
		public String expiryDate;
		public String prizeName;
		public String prizeCode;
		public int count;
	}
	/**
	 * A copy of one prize-list entry; onExpiredItems searches these by itemType to find a name and
	 * code.
	 */
	class TreasureRecord {
		public String code;
		public int category;
		public int subType;
		public int itemType;
		public String name;
		public String description;
	}
	
	private ActivityDialog activityDialog = null;
	private VirtualTreasureObserver treasureObserver = null; 
	/**
	 * Static, so it is shared by every instance and outlives this activity; each prize-list result
	 * clears and refills it.
	 */
	public static List<TreasureRecord>	treasureRecords	= new ArrayList<TreasureRecord>();

	/**
	 * 虚拟金物记录信息监听器
	 */
	private VisualPrizeListRequest.VisualPrizeListListener  prizeCallback = new VisualPrizeListRequest.VisualPrizeListListener() {

		@Override
		public void onError(final String message) {
			Logger.error("receive get visual prize response error:\n" + message);
		}

		@Override
		public void onResult(final List<VisualPrizeData.Prize> prizeItems) {
			
			// Clearing first keeps repeated results from piling up duplicate records.
			treasureRecords.clear();
			for( int i = 0; i < prizeItems.size(); i++ ) {
				TreasureRecord record = new TreasureRecord();
				record.code = prizeItems.get(i).code;
				record.category = prizeItems.get(i).category;
				record.subType = prizeItems.get(i).subType;
				record.itemType = prizeItems.get(i).itemType;
				record.name = prizeItems.get(i).name;
				record.description = prizeItems.get(i).description;
				treasureRecords.add(record);
			}
			
			// The observer is registered only after treasureRecords has been filled, so
			// expired-item callbacks that follow can look up names.
			treasureObserver = new VirtualTreasureObserver(observerCallback);
			WebsiteFacade facade = WebsiteFacade.getInstance();
			// With no facade instance, no observer is registered and no expired-item callbacks
			// arrive.
			if( facade != null ) {
				try {
					facade.addObserver(treasureObserver);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
	};
	
	/**
	 * 虚拟金物信息监听器
	 */
	private VirtualTreasureObserver.VirtualTreasureListener observerCallback = new VirtualTreasureObserver.VirtualTreasureListener() {

		@Override
		public void onExpiredItems(final ArrayList<ItemInfo> itemInfos) {
			// A null or empty list shows no dialog.
			if( itemInfos != null && itemInfos.size() > 0 ) {
				List<PrizeItem> prizeItems = new ArrayList<PrizeItem>();
				DateFormat dateFormat = new SimpleDateFormat( "yyyy/MM/dd" );
				for( int i = 0; i < itemInfos.size(); i++ ) {
					PrizeItem prizeItem = new PrizeItem();
					// The icon URL is the facade's URL for index 2 plus a path built from
					// ItemType; for example, ItemType 5 gives
					// ".../Html/UploadFiles/VTSGift/ItemType5.png".
					prizeItem.iconUrl = String.format(
							WebsiteFacade.getInstance().getUrl(2) +
							"/Html/UploadFiles/VTSGift/ItemType%d.png", itemInfos.get(i).ItemType);
					// ExpirationDate is passed to Date as milliseconds since the epoch and
					// formatted as yyyy/MM/dd in the device's default time zone.
					prizeItem.expiryDate = dateFormat.format( new Date(itemInfos.get(i).ExpirationDate) );
					prizeItem.count = itemInfos.get(i).Count;
					// The first record with a matching itemType wins; with no match, prizeName and
					// prizeCode stay null.
					for( int j = 0; j < treasureRecords.size(); j++ ) {
						if( itemInfos.get(i).ItemType == treasureRecords.get(j).itemType ) {
							prizeItem.prizeName = treasureRecords.get(j).name;
							prizeItem.prizeCode = treasureRecords.get(j).code;
							break;
						}
					}
					prizeItems.add(prizeItem);
				}
				showPrizeDialog(R.string.activityDialog_title_visualPrize, prizeItems);
			}	
		}

		@Override
		public void onItems(final ArrayList<ItemInfo> itemInfos) {
			
		}

		@Override
		public void onItemTypes(final ArrayList<ItemTypeInfo> typeList,
				final ArrayList<TitleInfo> titleList) {
			
		}
	};
	
	
	@Override
	protected void onCleanup() {
		super.onCleanup();
		
		// The facade may be null here, in which case removal is skipped.
		WebsiteFacade facade = WebsiteFacade.getInstance();
		if( facade != null ) {
			try {
				// Unregisters the observer added in onResult.
				facade.removeObserver(treasureObserver);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	private ActivityDialog.ActivityListener dialogCallback = new ActivityDialog.ActivityListener() {

		@Override
		public void onTabSelected(int which) {
			
		}

		@Override
		public void onCheckClicked() {
			
		}

		@Override
		public void onCloseClicked() {
			// Clearing the reference keeps dismissActivityDialog from dismissing the same dialog again.
			activityDialog.dismiss();
			activityDialog = null;
		}

		@Override
		public void onPicClicked() {
			
		}
	};
	
	/**
	 * 初始化一些视图控件
	 */
	private void initViews() {
		gameTypeButton	= (RelativeLayout) findViewById(R.id.myTreasure_btn_gameType);
		gameTypeText	= (TextView) findViewById(R.id.myTreasure_tv_gameType);
		deadlineButton	= (RelativeLayout) findViewById(R.id.myTreasure_btn_deadline);
		deadlineText	= (TextView) findViewById(R.id.myTreasure_tv_deadline);
		treasureListView= (ListView) findViewById(R.id.myTreasure_lv_myList);
		emptyText		= (TextView) findViewById(R.id.myTreasure_tv_noRecord);
		emptyText.setText(R.string.search_no_virtual_treasure_hint);
		
		gameTypeButton.setOnClickListener(clickListener);
		deadlineButton.setOnClickListener(clickListener);
	}

	/**
	 * 关闭已经打开的活动Dialog
	 */
	private void dismissActivityDialog() {
		// A dialog that exists but is not showing is left alone, and its reference is kept.
		if (activityDialog != null && activityDialog.isShowing()) {
			activityDialog.dismiss();
			activityDialog = null;
		}
	}
	
	@Override
	protected void onAfterCreate() {
		// This progress indicator is dismissed later by treasureCallback or itemRuleCallback,
		// depending on which path finishes the load.
		showProgress(getString(R.string.progress_message_loading));
		new VisualPrizeListRequest(prizeCallback).send();
		setupTopBar();
		initViews();
	}
	
	/**
	 * 初始化设置topabar
	 */
	private void setupTopBar() {
		setTitleResId(R.string.myVirtual_title);
		setBackClickListener(clickListener);
		setNextVisible(false);
	}

	@Override
	protected void onResumed() {
		// The treasure list is fetched again each time onResumed runs, which rebuilds allTreasures
		// from scratch.
		new MemberVTList2Request(treasureCallback).send();
	}
	
	/**
	 * ListView适配器
	 */
	private class TreasureAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		private List<TreasureItem> treasures = null;

		public TreasureAdapter(final Context context, final List<TreasureItem> data) {
			super();
			inflater = LayoutInflater.from(context);
			treasures = data;
		}

		@Override
		public int getCount() {
			return treasures.size();
		}

		@Override
		public Object getItem(final int position) {
			return treasures.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public boolean isEnabled(final int position) {
			// Every row is disabled, so list taps do nothing.
			return false;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			TreasureItem item = treasures.get(position);
			TreasureViewHolder holder = null;
			View view = convertView;
			if (view == null) {
				view		= inflater.inflate(R.layout.my_treasure_list_item, parent, false);
				holder = new TreasureViewHolder(
						(TextView) view.findViewById(R.id.myTreasureItem_tv_count),
						(TextView) view.findViewById(R.id.myTreasureItem_tv_time),
						(TextView) view.findViewById(R.id.myTreasureItem_tv_title),
						(TextView) view.findViewById(R.id.myTreasureItem_tv_description),
						(ImageView)view.findViewById(R.id.myTreasureItem_iv_icon),
						(ImageView)view.findViewById(R.id.myTreasureItem_iv_arrow),
						(ImageView)view.findViewById(R.id.myTreasureItem_iv_count));
				view.setTag(holder);
				ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
			} else {
				holder = (TreasureViewHolder) view.getTag();
			}
			// The row's icon view is tagged with the current item's URL, and the same URL is
			// passed to ImageLoader as its last argument.
			holder.iconImage.setTag(item.iconUrl);
			ImageLoader.loadImage(item.iconUrl, holder.iconImage,
					AppConstants.TreasureDimens.treasureIconWidth,
					AppConstants.TreasureDimens.treasureIconHeight,
					AppConstants.TreasureDimens.treasureIconRadius,
					0, item.iconUrl);			
			holder.titleText.setText(item.itemName);
			// Descriptions are rendered as HTML.
			holder.descriptionText.setText(Html.fromHtml(item.description));
			holder.countImage.setVisibility(View.VISIBLE);
			holder.countText.setVisibility(View.VISIBLE);
			holder.countText.setText(Integer.toString(item.count));
			// Any nonzero duration shows expiryTime as the server supplied it.
			if( item.duration == 0 ) {
				// 0:表示永久(永不过期)
				holder.timeText.setText(R.string.myTreasure_forever);
			} else {
				holder.timeText.setText(item.expiryTime);
			}
			// The arrow is hidden on every row because rows are not clickable.
			holder.arrowImage.setVisibility(View.INVISIBLE);
			
			return view;
		}

		private class TreasureViewHolder {
			private TextView timeText;
			private TextView titleText;
			private TextView descriptionText;
			private ImageView iconImage;
			private ImageView arrowImage;
			private TextView countText;
			private ImageView countImage;

			public TreasureViewHolder(final TextView count, final TextView time, final TextView title,
									final TextView description, final ImageView icon, final ImageView arrow, 
									final ImageView countImage) {
				super();
				this.countText = count;
				this.timeText = time;
				this.titleText = title;
				this.descriptionText = description;
				this.iconImage = icon;
				this.arrowImage = arrow;
				this.countImage = countImage;
			}
		}
	}
	
	/**
	 * 显示当前的有效期筛选条件
	 * @param value	有效期类型
	 */
	private void showDeadline(final int value) {
		// Values other than 0, 1 and 2 leave the displayed text unchanged.
		switch (value) {
		case 0:		//永久(永不过期)
			deadlineText.setText(R.string.myTreasure_forever);
			break;
		case 1:		// 有时间限制
			deadlineText.setText(R.string.myTreasure_terminable);
			break;
		case 2:		// 不限时
			deadlineText.setText(R.string.myTreasure_unrestricted);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 根据游戏类型和时间类型刷新列表
	 */
	private void refreshList() {
		filteredTreasures.clear();
		// deadlineFilter 2 means no deadline check, and gameTypeFilter 0 means no game check. For
		// example, gameTypeFilter 0 with deadlineFilter 1 keeps only items whose duration is 1.
		if( gameTypeFilter == 0 && deadlineFilter == 2 ) {
			filteredTreasures.addAll(allTreasures);
		} else if (gameTypeFilter == 0) {
			for( TreasureItem item: allTreasures ) {
				if( item.duration == deadlineFilter ) {
					filteredTreasures.add(item);
				}
			}
		} else if (deadlineFilter == 2) {
			for( TreasureItem item: allTreasures ) {
				if( item.gameId == gameTypeFilter ) {
					filteredTreasures.add(item);
				}
			}	
		} else {
			for( TreasureItem item: allTreasures ) {
				if( item.gameId == gameTypeFilter && item.duration == deadlineFilter ) {
					filteredTreasures.add(item);
				}
			}	
		}
		
		// The adapter is created and attached only once, bound to filteredTreasures; later calls
		// only notify it.
		if( treasureAdapter == null ) {
			treasureAdapter = new TreasureAdapter(this, filteredTreasures);
			treasureListView.setAdapter(treasureAdapter);
		}
		// When nothing matches, the list is hidden and the empty hint shown instead of notifying
		// the adapter.
		if( filteredTreasures.size() > 0 ) {
			treasureAdapter.notifyDataSetChanged();
			emptyText.setVisibility(View.GONE);
			treasureListView.setVisibility(View.VISIBLE);
		} else {
			emptyText.setVisibility(View.VISIBLE);
			treasureListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 按钮事件监听器 
	 */
	private View.OnClickListener  clickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.topbar_btn_back:
				finish();
				break;

			case R.id.myTreasure_btn_gameType:
				// 打开游戏名称的选择窗口，名称列表未加载时先请求
				if(!GameNameListManager.isGameNameListLoaded()) {
					showProgress(getString(R.string.progress_message_loading));
					GetGameListforRecordRequest getGameList = new GetGameListforRecordRequest(gameNameCallback);
					getGameList.setParameter(0);
					getGameList.send();
					
				} else {
					Intent gameNameIntent = new Intent(MyVirtualActivity.this, GameNameActivity.class);
					// These extras match the ones sent in gameNameCallback; both launches must
					// stay in step.
					gameNameIntent.putExtra("Source", 1);
					gameNameIntent.putExtra("GameAreaType", 0);
					startActivityForResult(gameNameIntent, 0);
				}
				break;

			case R.id.myTreasure_btn_deadline:
				// 打开有效期的选择窗口
				Intent deadlineIntent = new Intent(MyVirtualActivity.this, DeadlineActivity.class);
				// Request code 1 is handled by case 1 in onActivityResult.
				startActivityForResult(deadlineIntent, 1);
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * 游戏名称监听器
	 */
	private GetGameListforRecordRequest.GameListForRecordListener gameNameCallback = new GetGameListforRecordRequest.GameListForRecordListener() {

		@Override
		public void onError(final String message) {
			Logger.error("receive get game name list response Error:\n" + message);
			dismissProgress();
			Toast.makeText(MyVirtualActivity.this, R.string.bank_top_up_get_data_fail, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResult(final List<GameItem> gameItems) {
			// An "all" entry with id 0 is placed first, matching gameTypeFilter 0 meaning all
			// games.
			List<GameItem> games = new ArrayList<GameItem>();
			GameItem all = new GameItem();
			all.id = 0;
			all.name = getString(R.string.gameType_all);
			all.type = 0;
			games.add(all);
			games.addAll(gameItems);
			GameNameListManager.create();
			GameNameListManager.setGameNameList(games);
			dismissProgress();
			Intent gameNameIntent = new Intent(MyVirtualActivity.this, GameNameActivity.class);
			gameNameIntent.putExtra("Source", 1);
			gameNameIntent.putExtra("GameAreaType", 0);
			// Once the list is stored, the picker opens directly, like the already-loaded path in
			// clickListener.
			startActivityForResult(gameNameIntent, 0);
		}
	};
	
	/**
	 * 虚拟金物记录监听器
	 */
	private MemberVTList2Request.MemberVTList2Listener  treasureCallback = new MemberVTList2Request.MemberVTList2Listener() {
	
		@Override
		public void onError(final String message) {
			Logger.error("receive get treasure card response Error:\n" + message);
			dismissProgress();
			// On a request error, the list is hidden and the empty hint shown.
			treasureListView.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
			
			//log
			Logger.report("receive get treasure card response Error(MyVirtualActivity)", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) +
					"resultCode: 4resultMessage: onError -> " + message);
		}
	
		@Override
		public void onSuccess(final MemberVTList2Result result) {
			// resultCode 1 is success. resultCode 0 is reported as a query failure, and any other
			// value as success with no data.
			if( result.resultCode == 1 ) {
				allTreasures.clear();
				filteredTreasures.clear();
				for (TreasureItem item : result.items) {
					if(item.enabled == 1){ // 是否启用(0-不启用;1-启用)
						allTreasures.add(item);
					}
				}
				
				// The rule list is fetched once. Until it loads, progress stays visible and
				// the rule listener refreshes the list.
				if( GiftItemRuleManager.isLoaded() ) {
					dismissProgress();
					refreshList();
				} else {
					ItemListRequest request = new ItemListRequest(itemRuleCallback);
					request.send();
				}
			} else {
				dismissProgress();
				treasureListView.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
				
				//log
				String resultMessage = "";
				if( result.resultCode == 0 ) {
					resultMessage = "查詢失敗，發生錯誤";
				} else {
					resultMessage = "查詢成功，但是沒有資料";
				}
				Logger.report("receive get treasure card response Error(MyVirtualActivity)", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) +
						"resultCode: " + result.resultCode + "resultMessage: " + resultMessage);
			}
		}
	
	};
	
	private ItemListRequest.ItemRuleListener itemRuleCallback = new ItemListRequest.ItemRuleListener() {

		@Override
		public void onError(final String message) {
			Logger.error("receive get ItemList rule response Error:\n" + message);
			dismissProgress();
			treasureListView.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
		}

		@Override
		public void onSuccess(List<ItemRule.ItemRuleEntry> rules) {
			dismissProgress();
			// The rule manager is initialized before refreshList runs.
			GiftItemRuleManager.init(rules);
			refreshList();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if( isServiceUnavailable() ) {
			return;
		}
		
		// Any result other than RESULT_OK leaves both filters unchanged and skips the refresh.
		if (resultCode == Activity.RESULT_OK) {
			String filterString = "";
			switch (requestCode) {
			case 0:		// 从游戏名称界面返回
				filterString = data.getStringExtra("GameName");
				// A null or empty name leaves gameTypeFilter unchanged, but refreshList still runs
				// below.
				if( filterString != null && filterString.length() > 0 ) {
					gameTypeText.setText(filterString);
					// Only a name equal to the myTreasure_allGame string maps to 0; every other
					// name is turned into an id through GameNameListManager.
					if (filterString.equals(getString(R.string.myTreasure_allGame))) {
						gameTypeFilter = 0;
					} else {
						gameTypeFilter = GameNameListManager.getGameIdByName(filterString);
					}
				}
				break;
	
			case 1:		// 从有效期界面返回
				// 0:永久(永不过期), 1:限时, 2:不限时
				int deadline = data.getIntExtra("Deadline", 0);
				deadlineFilter = deadline;
				showDeadline(deadlineFilter);
				break;
	
			default:
				break;
			}
			
			refreshList();
		}
	}

	private void showPrizeDialog(int resId, List<PrizeItem> items) {
		// Calls dismissActivityDialog; resId and items are not read here.
		dismissActivityDialog();
	}
	
	@Override
	protected String getPageTag() {
		return this.getClass().getName();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_my_treasure;
	}

}
