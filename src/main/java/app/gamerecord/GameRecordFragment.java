/*
 * Shows a member's game record list, filtered by one game and a date range, with a wheel picker
 * dialog for choosing the game or either date and a search button that sends a paged record
 * request. On the first view build, the game name list is requested if GameNameListManager has not
 * loaded it yet, and that result seeds the default game and dates (yesterday to today) and fires a
 * search. Picker moves write into shared fields (gameItems, dateItems, startDateParts,
 * endDateParts, selectedGameIndex) that the search branch reads later, and pickerMode tells each
 * dialog callback which of the three choices is being edited. Results collect in records, which
 * RecordAdapter shows below a title row, and tapping a record row opens a detail screen for that
 * game and the searched range.
 */
package app.gamerecord;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;

import app.base.BaseFragment;
import api.GameRecordResponse;
import parsers.GameItemData;
import listener.ClickListenerAdapter;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.maxwin.view.XListView;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.GameNameListManager;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.common.WheelPickerDialog;
import sgt.o8app.ui.member.MemberPortfolioActivity;
import sgt.o8app.ui.member.TableGameDetailActivity;
import sgt.o8app.ui.settings.GameDetailActivity;
import sgt.utils.website.request.GameRecordRequest2;
import sgt.utils.website.request.GetGameListforRecordRequest;

/**
 * Expects to be hosted by a MemberPortfolioActivity, since its progress and dialog calls cast the
 * context or activity to that type.
 */
public class GameRecordFragment extends BaseFragment {
	/**
	 * Kept across onCreateView calls, so the views, listeners and loaded rows are built once and
	 * reused when the fragment's view is created again.
	 */
	private View rootView = null;

	// WheelPickerDialog 跳出，選取遊戲名稱與日期
	private WheelPickerDialog wheelDialog = null;
	/**
	 * Read by showWheelDialog, showListener and wheelListener, so it must be set before
	 * showWheelDialog is called.
	 */
	private int pickerMode;// 打開 Dialog 的類型 0表示遊戲選擇，1表示起始日期，2表示結束日期

	// 起始日期
	private Button startButton = null;
	// 結束日期
	private Button endButton = null;
	// 遊戲選單
	private TextView gameNameView = null;
	// 搜尋
	private Button searchButton = null;

	// 記錄選取的遊戲名稱
	private List<DateItem> gameItems = new ArrayList<DateItem>();
	// 記錄起始日與結束日
	private List<DateItem> dateItems = new ArrayList<DateItem>();
	// 選取的遊戲
	private int selectedGameIndex = 0;
	/**
	 * Copied from the picker state only when a search passes its checks; onLoadMore and onRefresh
	 * reuse it, so paging stays on the searched game even if the picker has changed since.
	 */
	String selectedGame;

	/**
	 * Both hold yyyy/MM/dd text; requests and detail intents append 00:00:00 to the start and
	 * 23:59:59 to the end so both whole days are covered.
	 */
	String startDate;
	String endDate;

	// 年份下限與目前年份
	private final int baseYear = 1900;
	/**
	 * Stays at baseYear until initDefaultDates reads the clock; it is the top end of the year
	 * wheel.
	 */
	private int currentYear = baseYear;
	// 起始日
	private int[] startDateParts = { 0, 0, 0 };
	// 結束日
	private int[] endDateParts = { 0, 0, 0 };
	// 遊戲名稱
	private List<String> gameNames = new ArrayList<String>();

	// 目前第幾頁
	private int pageIndex = 1;

	// pendingLoads == 0 時關閉下拉更新
	private int pendingLoads = 0;

	// 資料清單
	private List<GameRecordResponse.Record> records = new ArrayList<GameRecordResponse.Record>();

	private XListView listView = null;
	/**
	 * Created by the first search result that has records; until then the list has no adapter and
	 * shows no title row.
	 */
	private RecordAdapter adapter = null;

	/**
	 * True until initDefaultDates runs; lets gameListListener tell the first load (seed defaults
	 * and search) from a later load started by tapping the game selector (open the picker).
	 */
	private boolean initPending = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated once; when isServiceUnavailable() is true, bindViews is skipped,
		// so no listeners or defaults are set up.
		if (rootView == null) {
			rootView = super.onCreateView(inflater, container, savedInstanceState);
			if (!isServiceUnavailable()) {
				bindViews();
			}
		}

		// A reused rootView can still be attached to its old parent, and a view may have only one
		// parent, so it is detached before being returned to the container.
		ViewGroup rootViewParent = (ViewGroup) rootView.getParent();

		if (rootViewParent != null) {
			rootViewParent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.member_record_game;
	}

	@Override
	protected void onSetup() {

	}

	@Override
	protected void onResumed() {

	}

	private void closeWheelDialog() {
		if (wheelDialog != null) {
			wheelDialog.dismiss();
			wheelDialog = null;
		}
	}

	/**
	 * Needs the game name list loaded and the buttons bound. Leaves gameItems with one entry and
	 * dateItems with two, start then end, which later code reads at index 0 and 1.
	 */
	private void initDefaultDates() {
		// Cleared first so a later game list result opens the picker instead of seeding again; a
		// second run would append more entries to gameItems and dateItems.
		initPending = false;

		gameNames = GameNameListManager.getGameNames();

		DateItem item = new DateItem();
		item.date = gameNames.get(selectedGameIndex);
		gameItems.add(item);

		DateFormat f = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

		Calendar calendar = Calendar.getInstance();
		// Read before stepping back a day, so on the first day of January the year wheel still
		// reaches this year while the start date falls in last year.
		currentYear = calendar.get(Calendar.YEAR);

		// 起始日
		calendar.add(Calendar.DAY_OF_MONTH, -1);

		startDateParts[0] = calendar.get(Calendar.YEAR);
		// Calendar months run 0 to 11; the parts array stores 1 to 12.
		startDateParts[1] = calendar.get(Calendar.MONTH) + 1;
		startDateParts[2] = calendar.get(Calendar.DAY_OF_MONTH);

		item = new DateItem();
		startButton.setText(f.format(calendar.getTime()));
		item.date = f.format(calendar.getTime());
		dateItems.add(item);

		// 結束日
		calendar.add(Calendar.DAY_OF_MONTH, 1);

		// Stepping the same calendar forward one day brings it back to today, so the default range
		// is yesterday to today.
		endDateParts[0] = calendar.get(Calendar.YEAR);
		endDateParts[1] = calendar.get(Calendar.MONTH) + 1;
		endDateParts[2] = calendar.get(Calendar.DAY_OF_MONTH);

		item = new DateItem();
		endButton.setText(f.format(calendar.getTime()));
		item.date = f.format(calendar.getTime());
		dateItems.add(item);
	}

	/**
	 * Wires the four controls to clickListener, pads the list with a spacer header and footer of
	 * the tiny margin, and turns off XListView pull to refresh and load more. Then it either seeds
	 * defaults and searches at once or shows progress and requests the game list, whose callback
	 * does the seeding.
	 */
	private void bindViews() {
		startButton = rootView.findViewById(R.id.game_record_btn_start_data);
		startButton.setOnClickListener(clickListener);

		endButton = rootView.findViewById(R.id.game_record_btn_end_data);
		endButton.setOnClickListener(clickListener);

		gameNameView = rootView.findViewById(R.id.game_record_tv_all_game);
		gameNameView.setOnClickListener(clickListener);

		searchButton = rootView.findViewById(R.id.game_record_btn_search);
		searchButton.setOnClickListener(clickListener);

		// Header and Footer
		int margin = (int) this.getResources().getDimension(R.dimen.common_margin_tiny);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, margin);
		View item = new View(this.getContext());
		item.setLayoutParams(lp);
		ViewScaler.scaleViewHierarchy(item, ScreenScale.getScale());

		listView = rootView.findViewById(R.id.game_record_lv_list);
		// Passing false makes the spacer unselectable, but it still takes list position 0, which
		// is why itemClickListener subtracts getHeaderViewsCount().
		listView.addHeaderView(item, null, false);
		View footer = new View(this.getContext());
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, margin));
		ViewScaler.scaleViewHierarchy(footer, ScreenScale.getScale());
		listView.addFooterView(footer, null, false);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(refreshListener);
		listView.setOnItemClickListener(itemClickListener);

		if (GameNameListManager.isGameNameListLoaded()) {
			initDefaultDates();

			// performClick runs the search branch of clickListener, including its range and
			// thirty-day checks, as if the user tapped search.
			searchButton.performClick();
		} else {
			((MemberPortfolioActivity) getContext()).showProgress(getString(R.string.progress_message_loading));

			GetGameListforRecordRequest req = new GetGameListforRecordRequest(gameListListener);
			req.setParameter(0);
			req.send();

		}
	}

	/**
	 * Parses both dateItems strings and is true when the start is not after the end, so equal
	 * dates pass. A parse failure is printed and returns false, so the caller shows the range
	 * hint.
	 */
	private boolean isDateRangeValid() {
		DateFormat f = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		try {
			Date startDate = f.parse(dateItems.get(0).date);
			Date endDate = f.parse(dateItems.get(1).date);

			return startDate.getTime() <= endDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return false;
	}

	private void setupAdapter() {
		adapter = new RecordAdapter(getContext(), records);
		listView.setAdapter(adapter);
	}

	private void showMessage(String message, String title) {
		// Nothing is shown once the activity is finishing, so no dialog opens on a closing screen.
		if (getActivity().isFinishing()) {
			return;
		}

		((MemberPortfolioActivity) getActivity()).showDialog(message, null);
	}

	/**
	 * At most one picker is shown: while wheelDialog is set, a further tap does nothing, and
	 * closeWheelDialog clears it on close. Mode 0 and modes 1 and 2 pass different arguments to
	 * newInstance; showListener fills the wheels once the dialog appears.
	 */
	private void showWheelDialog() {
		if (wheelDialog == null) {
			switch (pickerMode) {
			case 0:
				// 遊戲選擇
				wheelDialog = WheelPickerDialog.newInstance(getContext(), ScreenScale.getScale(), false, 4, showListener);
				break;
			case 1:
				// 起始日
			case 2:
				// 結束日
				wheelDialog = WheelPickerDialog.newInstance(getContext(), ScreenScale.getScale(), false, 0, showListener);
			default:
				break;
			}

			wheelDialog.setListener(wheelListener);
			wheelDialog.show(getFragmentManager(), "WheelDialog");
		}
	}

	private View.OnClickListener clickListener = new ClickListenerAdapter() {

		@Override
		public void onViewClick(View view) {
			switch (view.getId()) {
			case R.id.game_record_btn_start_data:
				FirebaseAnalyticsHelper.logEventSimple(this.getClass().getName(), "game_record_btn");
				// pickerMode is set before showWheelDialog because the dialog's callbacks read it.
				pickerMode = 1;
				showWheelDialog();
				break;
			case R.id.game_record_btn_end_data:
				FirebaseAnalyticsHelper.logEventSimple(this.getClass().getName(), "game_record_btn");
				pickerMode = 2;
				showWheelDialog();
				break;
			case R.id.game_record_tv_all_game:

				// If the list is not ready, it is requested first; since initPending is false by
				// then, gameListListener opens the game picker itself when the list arrives.
				if (GameNameListManager.isGameNameListLoaded()) {
					pickerMode = 0;
					showWheelDialog();
				} else {
					((MemberPortfolioActivity) getContext())
							.showProgress(getString(R.string.progress_message_loading));

					GetGameListforRecordRequest req = new GetGameListforRecordRequest(gameListListener);
					req.setParameter(0);
					req.send();
				}

				break;
			case R.id.game_record_btn_search:
				// Taps that ClickGuard reports as too fast are dropped, so one tap sends at most
				// one search.
				if (ClickGuard.isFastClick()) {
					return;
				}

				if (isDateRangeValid()) {

					DateFormat f = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

					Date sDate;
					Date eDate;
					try {
						sDate = f.parse(dateItems.get(0).date);
						eDate = f.parse(dateItems.get(1).date);
						Calendar calendar = Calendar.getInstance();
						calendar.add(Calendar.DAY_OF_MONTH, -30);
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);

						// Both dates must fall no earlier than midnight thirty days back. The
						// cutoff is moved to midnight like the parsed dates, so a date exactly
						// thirty days back passes.
						if ((sDate.getTime() >= calendar.getTimeInMillis()) && (eDate.getTime() >= calendar.getTimeInMillis())) {
						} else {
							showMessage(getString(R.string.gameRecord_dialog_30day_hint), null);
							// This break leaves the switch, so no request is sent and the old rows
							// stay.
							break;
						}

						// The picker values are committed only here, so paging and detail screens
						// use the range that was actually searched.
						selectedGame = gameItems.get(0).date;
						startDate = dateItems.get(0).date;
						endDate = dateItems.get(1).date;

						// Old rows are cleared before the request so a new search replaces them
						// instead of appending, and the adapter is refreshed so the list empties
						// while loading.
						records.clear();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						((MemberPortfolioActivity) getContext()).showProgress(getString(R.string.progress_message_loading));

						GameRecordRequest2 req = new GameRecordRequest2(searchListener);
						// A new search always asks for page 1, with the time suffixes making the
						// range cover both whole days.
						req.setParameter(GameNameListManager.getGameIdByName(selectedGame), 1,
								startDate + " 00:00:00", endDate + " 23:59:59", 0, 30, 2);
						req.send();
					} catch (ParseException e) {
						e.printStackTrace();
					}

				} else {
					showMessage(getString(R.string.gameRecord_dialog_hint), null);
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs when the dialog appears and loads its wheels for pickerMode. In game mode it also
	 * writes the current selection back to gameItems and the label, so both match the wheel even
	 * if it is never moved.
	 */
	private DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {

		@Override
		public void onShow(DialogInterface dialog) {
			switch (pickerMode) {
			case 0:
				wheelDialog.setLeftWheel(gameNames, selectedGameIndex);
				gameItems.get(0).date = gameNames.get(selectedGameIndex);
				gameNameView.setText(gameNames.get(selectedGameIndex));
				break;
			case 1:
			case 2:
				Calendar calendar = Calendar.getInstance();

				int dateTarget = pickerMode;

				switch (dateTarget) {
				case 1:
					// Loading the stored parts into a Calendar lets getActualMaximum give the real
					// length of the shown month for the day wheel.
					calendar.set(Calendar.YEAR, startDateParts[0]);
					calendar.set(Calendar.MONTH, startDateParts[1] - 1);
					calendar.set(Calendar.DAY_OF_MONTH, startDateParts[2]);
					break;
				case 2:
					calendar.set(Calendar.YEAR, endDateParts[0]);
					calendar.set(Calendar.MONTH, endDateParts[1] - 1);
					calendar.set(Calendar.DAY_OF_MONTH, endDateParts[2]);
					break;
				default:
					break;
				}

				// The year wheel spans baseYear to currentYear, months 1 to 12, and days 1 to the
				// length of the shown month.
				wheelDialog.setWheelData(0, calendar.get(Calendar.YEAR), currentYear, baseYear);
				wheelDialog.setWheelData(1, calendar.get(Calendar.MONTH) + 1, 12, 1);
				wheelDialog.setWheelData(2, calendar.get(Calendar.DAY_OF_MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH), 1);

				// These labels match the shortcut values in onButtonClicked, where 1 goes back a
				// week, 2 a month, and any other value keeps today.
				wheelDialog.setButtonText(0, getString(R.string.gameRecord_today));

				wheelDialog.setButtonText(1, getString(R.string.gameRecord_lastWeek));

				wheelDialog.setButtonText(2, getString(R.string.gameRecord_lastMonth));

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each move updates one part of the date being edited, rebuilds the date from all three parts,
	 * and writes it to both the button and dateItems, which the search reads.
	 */
	private WheelPickerDialog.WheelListener wheelListener = new WheelPickerDialog.WheelListener() {

		@Override
		public void onWheelChanged(int wheelIndex, int value) {
			switch (pickerMode) {
			case 0:
				// The wheel position is used directly as an index into gameNames, the same list
				// the wheel was filled from.
				selectedGameIndex = value;
				gameItems.get(0).date = gameNames.get(selectedGameIndex);
				gameNameView.setText(gameNames.get(selectedGameIndex));

				break;
			case 1:
			case 2:
				switch (wheelIndex) {
				case 0:
					// 年
					int year = value + baseYear;

					switch (pickerMode) {
					case 1:
						startDateParts[0] = year;
						break;
					case 2:
						endDateParts[0] = year;
						break;
					default:
						break;
					}
					break;
				case 1:
					// 月
				case 2:
					// 日
					switch (pickerMode) {
					case 1:
						// The wheel index doubles as the array slot (1 = month, 2 = day), and wheel
						// positions are zero-based, hence value + 1.
						startDateParts[wheelIndex] = value + 1;
						break;
					case 2:
						endDateParts[wheelIndex] = value + 1;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}

				// Calendar is lenient by default, so a day past the month's end rolls forward:
				// month 2 with day 31 in a non-leap year becomes 3 March, and that rolled date is
				// what the button shows.
				int[] dateParts = (pickerMode == 1) ? startDateParts : endDateParts;
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, dateParts[0]);
				calendar.set(Calendar.MONTH, dateParts[1] - 1);
				calendar.set(Calendar.DAY_OF_MONTH, dateParts[2]);

				DateFormat f = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
				switch (pickerMode) {
				case 1:
					startButton.setText(f.format(calendar.getTime()));
					dateItems.get(0).date = f.format(calendar.getTime());
					dateItems.get(1).selected = true;
					break;
				case 2:
					endButton.setText(f.format(calendar.getTime()));
					dateItems.get(1).date = f.format(calendar.getTime());
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}

		}

		// Logs only for the game picker, then dismisses the dialog and clears wheelDialog so the
		// next tap can build a new one.
		@Override
		public void onClose() {
			if (pickerMode == 0) {
				FirebaseAnalyticsHelper.logEventSimple(this.getClass().getName(), "event_label_game_record_filter_game");
			}

			closeWheelDialog();
		}

		// Moves the three wheels to today, seven days back or thirty days back. Positions are
		// zero-based: year minus baseYear, Calendar's month as it is (already 0 to 11), and day
		// minus 1.
		@Override
		public void onButtonClicked(int shortcut) {
			Calendar calendar = Calendar.getInstance();

			// 1: 上週，2: 上個月
			switch (shortcut) {
			case 1:
				calendar.add(Calendar.DAY_OF_MONTH, -7);
				break;
			case 2:
				calendar.add(Calendar.DAY_OF_MONTH, -30);
				break;

			default:
				break;
			}

			wheelDialog.setCurrentItems(0, calendar.get(Calendar.YEAR) - baseYear);
			wheelDialog.setCurrentItems(1, calendar.get(Calendar.MONTH));
			wheelDialog.setCurrentItems(2, calendar.get(Calendar.DAY_OF_MONTH) - 1);

		}

	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (ClickGuard.isFastClick()) {
				return;
			}

			// List position 0 is the spacer header and 1 is the adapter's title row, so the first
			// record sits at position 2: 2 - 1 - 1 = 0.
			GameRecordResponse.Record record = records.get(position - listView.getHeaderViewsCount() - 1);

			// A row can open only when its own gameId or a lookup by name gives an id; -1 from
			// both shows an error toast instead.
			if ((GameNameListManager.getGameIdByName(record.gameName) == -1) && (record.gameId == -1)) {
				Toast.makeText(getContext(), getString(R.string.gameRecord_error), Toast.LENGTH_SHORT).show();
			} else {
				if (record.gameName.equals(getString(R.string.scratch_record_winLose))) {
					FirebaseAnalyticsHelper.logEventSimple(this.getClass().getName(), "my_file_click_game_record_filter_game");
				} else {
					FirebaseAnalyticsHelper.logEventSimple(this.getClass().getName(), "event_label_game_record_detail");
				}

				Intent intent = new Intent(getContext(), GameNameListManager.isTableGame(record.gameId) ? TableGameDetailActivity.class : GameDetailActivity.class);
				intent.putExtra("GameName", record.gameName);

				// The record's own gameId wins; -1 means it is looked up by game name.
				if (record.gameId == -1) {
					intent.putExtra("GameID", GameNameListManager.getGameIdByName(record.gameName));
				} else {
					intent.putExtra("GameID", record.gameId);
				}

				intent.putExtra("PointType", 2);
				// Passes the searched range with the same day bounds that the search request used.
				intent.putExtra("StartDate", startDate + " 00:00:00");
				intent.putExtra("EndDate", endDate + " 23:59:59");

				startActivity(intent);
			}
		}
	};

	/**
	 * 作为listview的上拉刷新，下拉加载的监听器，执行刷新和加载动作。
	 */
	private me.maxwin.view.XListView.IXListViewListener refreshListener = new me.maxwin.view.XListView.IXListViewListener() {

		@Override
		public void onLoadMore() {
			// Asks for page pageIndex, which searchListener advances after each page with records,
			// and appends the result through searchListener.
			GameRecordRequest2 req = new GameRecordRequest2(searchListener);
			req.setParameter(GameNameListManager.getGameIdByName(selectedGame), pageIndex,
					startDate + " 00:00:00", endDate + " 23:59:59", 0, 30, 2);
			req.send();
		}

		@Override
		public void onRefresh() {
			// The same request as onLoadMore, but routed to loadMoreListener, which places the
			// returned page in front of the current rows.
			GameRecordRequest2 req = new GameRecordRequest2(loadMoreListener);
			req.setParameter(GameNameListManager.getGameIdByName(selectedGame), pageIndex,
					startDate + " 00:00:00", endDate + " 23:59:59", 0, 30, 2);
			req.send();
		}

	};

	private GameRecordRequest2.GameRecordListener searchListener = new GameRecordRequest2.GameRecordListener() {

		@Override
		public void onError(String error) {
			Logger.debug("receive get game record response Error:\n" + error);
			((MemberPortfolioActivity) getContext()).dismissProgress();
		}

		@Override
		public void onSuccess(int count, List<GameRecordResponse.Record> list) {
			// A page with records advances pageIndex and is appended; the first such page creates
			// the adapter and sets pendingLoads to 0. An empty result only refreshes an existing
			// adapter.
			if (count > 0) {
				pageIndex += 1;

				records.addAll(list);

				if (adapter == null) {
					pendingLoads = 0;
					setupAdapter();
				} else {
					adapter.notifyDataSetChanged();
				}
			} else {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			((MemberPortfolioActivity) getContext()).dismissProgress();
		}
	};

	private GameRecordRequest2.GameRecordListener loadMoreListener = new GameRecordRequest2.GameRecordListener() {

		@Override
		public void onError(String error) {
			Logger.debug("receive get game record response Error:\n" + error);
			((MemberPortfolioActivity) getContext()).dismissProgress();

			// On a failed request through this listener, the whole list is hidden.
			listView.setVisibility(View.GONE);
		}

		@Override
		public void onSuccess(int count, List<GameRecordResponse.Record> list) {
			// Puts the new page in front of the held rows, then drops 30 rows from the end, one
			// page at the requested size of 30, and steps pageIndex back. Example: with 60 rows
			// held and 30 returned, the list becomes the 30 new rows followed by the first 30 old
			// ones.
			pendingLoads -= 1;
			List<GameRecordResponse.Record> recordsTemp = new ArrayList<GameRecordResponse.Record>();
			recordsTemp.addAll(records);
			records.clear();
			records.addAll(list);
			records.addAll(recordsTemp);

			// 新資料放在前面，移除尾端一頁
			for (int i = 0; i < 30; i++) {
				records.remove(records.size() - 1);
			}

			pageIndex -= 1;

			// Pull refresh is turned off once pendingLoads reaches 0.
			if (pendingLoads == 0) {
				listView.setPullRefreshEnable(false);
			}

			adapter.notifyDataSetChanged();

			listView.stopRefresh();
			listView.stopLoadMore();

			((MemberPortfolioActivity) getContext()).dismissProgress();
		}
	};

	private GetGameListforRecordRequest.GameListForRecordListener gameListListener = new GetGameListforRecordRequest.GameListForRecordListener() {

		@Override
		public void onError(String error) {
			Logger.debug("receive get game name list response Error:\n" + error);
			((MemberPortfolioActivity) getContext()).dismissProgress();

			Toast.makeText(getContext(), R.string.bank_top_up_get_data_fail, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResult(List<GameItemData.GameItem> list) {
			// Puts an entry with the all-games label and id 0 at the front, so index 0 (the
			// default selectedGameIndex) is that entry. Stores the list in GameNameListManager
			// before it seeds defaults or opens the picker, since both read the list from there.
			List<GameItemData.GameItem> gameList = new ArrayList<GameItemData.GameItem>();

			// 「全部遊戲」選項放在最前面
			GameItemData.GameItem gameItem = new GameItemData.GameItem();
			gameItem.type = 0;
			gameItem.name = getString(R.string.gameType_all);
			gameItem.id = 0;
			gameList.add(gameItem);

			gameList.addAll(list);

			GameNameListManager.create();
			GameNameListManager.setGameNameList(gameList);

			((MemberPortfolioActivity) getContext()).dismissProgress();

			if (initPending) {
				initDefaultDates();

				searchButton.performClick();
			} else {
				pickerMode = 0;
				showWheelDialog();
			}
		}
	};

	/**
	 * Holds a row's three child views in the row's tag, so recycled rows skip findViewById.
	 */
	private class RecordViewHolder {
		private TextView numberView;
		private TextView statusView;
		private ImageView arrowView;

		public RecordViewHolder(TextView numberView, TextView statusView, ImageView arrowView) {
			super();
			this.numberView = numberView;
			this.statusView = statusView;
			this.arrowView = arrowView;
		}

	}

	/**
	 * Holds the fragment's records list as given, so changes made there show after
	 * notifyDataSetChanged. Row 0 is a title row and row n shows record n-1, so getCount is
	 * records.size() + 1.
	 */
	private class RecordAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private List<GameRecordResponse.Record> records;

		public RecordAdapter(Context context, List<GameRecordResponse.Record> list) {
			this.inflater = LayoutInflater.from(context);
			this.records = list;
		}

		@Override
		public int getCount() {
			return records.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? null : records.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecordViewHolder viewHolder = null;

			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.game_record_list_item, parent, false);

				viewHolder = new RecordViewHolder((TextView) convertView.findViewById(R.id.record_item_tv_number),
						(TextView) convertView.findViewById(R.id.record_item_tv_status),
						(ImageView) convertView.findViewById(R.id.record_item_iv_arrow));

				convertView.setTag(viewHolder);
				ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
			} else {
				viewHolder = (RecordViewHolder) convertView.getTag();
			}

			// Applied on every bind so long names in either row kind shrink to fit, from 12 up to
			// the button text size in steps of 1, in sp units.
			TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(viewHolder.statusView, 12, (int) getContext().getResources().getDimension(R.dimen.text_system_button), 1, 2);

			// 第 0 列為標題列
			if (position == 0) {
				viewHolder.numberView.setText(R.string.gameRecord_number);
				viewHolder.numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
				ViewScaler.scaleText(viewHolder.numberView, ScreenScale.getScale());
				viewHolder.numberView.setTextColor(getResources().getColor(R.color.c1_white_01));

				viewHolder.statusView.setText(R.string.gameRecord_gameName);
				viewHolder.statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
				ViewScaler.scaleText(viewHolder.statusView, ScreenScale.getScale());
				viewHolder.statusView.setTextColor(getResources().getColor(R.color.c1_white_01));
			} else {
				GameRecordResponse.Record record = records.get(position - 1);
				// The number column shows the adapter position, which is the record's 1-based
				// number because of the title row.
				viewHolder.numberView.setText(String.valueOf(position));
				viewHolder.numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_system_button));
				ViewScaler.scaleText(viewHolder.numberView, ScreenScale.getScale());
				viewHolder.numberView.setTextColor(getResources().getColor(R.color.c5_gray_03));

				viewHolder.statusView.setText(String.valueOf(record.gameName));
				viewHolder.statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_system_button));
				ViewScaler.scaleText(viewHolder.statusView, ScreenScale.getScale());
				viewHolder.statusView.setTextColor(getResources().getColor(R.color.c5_gray_03));

				viewHolder.arrowView.setVisibility(View.VISIBLE);
			}

			// Recycled views can move between title and record rows, so arrow visibility and
			// background are set on every bind.
			if (position == 0) {
				viewHolder.arrowView.setVisibility(View.INVISIBLE);
			}

			if (position > 0) {
				convertView.setBackgroundResource(R.drawable.common_selector_lv_single_item);
			} else {
				convertView.setBackgroundResource(0);
			}

			return convertView;
		}

		/**
		 * The title row is disabled so it can't be tapped or selected; other rows keep
		 * BaseAdapter's default.
		 */
		@Override
		public boolean isEnabled(int position) {
			boolean defaultRet = super.isEnabled(position);

			if (position == 0) {
				return false;
			}

			return defaultRet;
		}
	}

	/**
	 * One text value holder, used for both the game name in gameItems and the yyyy/MM/dd dates in
	 * dateItems, with the value in date either way.
	 */
	public class DateItem {

		public String date;
		public boolean selected = true;

	}
}
