/*
 * Shows a member's scratch-card game records. The user picks a game and a start and end date on
 * wheel dialogs, presses search, and pages through the results in a pull-to-load list. Tapping a
 * record opens its detail screen. Button taps set dateTarget and open one WheelPickerDialog, whose
 * listeners write the filter lists, date part arrays and button texts. Search requests page 1;
 * refreshCallback appends pages and trims the front when too many are held, and loadMoreCallback
 * puts a trimmed page back on top. Default dates and the first search wait until
 * GameNameListManager holds the game names.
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

import app.base.BaseFragment;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import api.GameRecordResponse;
import api.ScratchNameResponse;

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
import sgt.o8app.ui.member.ScratchDetailActivity;
import sgt.utils.website.request.GameRecordRequest;
import sgt.utils.website.request.GetScratchNameForRecordRequest;
import listener.ClickListenerAdapter;

/**
 * The host activity must be a MemberPortfolioActivity: progress, dialogs and callbacks cast
 * getContext() or getActivity() to it.
 */
public class ScratchRecordFragment extends BaseFragment {
    private View rootView = null;

    private WheelPickerDialog wheelDialog = null;

    /**
     * One filter value: a game name in gameFilterList, or a yyyy/MM/dd date string in
     * dateFilterList.
     */
    public class FilterItem {
        public String name;
        public boolean selected = true;
    }

    private Button startDateButton = null;
    private Button endDateButton = null;
    private TextView gameNameText = null;
    private Button searchButton = null;

    /**
     * These three are copied from the filters only when a search passes its checks. Paging and the
     * detail screen therefore keep the searched values even after the wheels change the buttons.
     */
    String startDate; //搜尋起始日期
    String endDate; //搜尋結束日期
    String gameName; //搜尋遊戲名稱
    /**
     * Both lists stay empty until initDefaultDates runs. After that, gameFilterList holds one item
     * and dateFilterList holds two (start at index 0, end at index 1). Search, the wheel listeners
     * and isDateRangeValid index them directly.
     */
    private List<FilterItem> gameFilterList = new ArrayList<FilterItem>();
    private List<FilterItem> dateFilterList = new ArrayList<FilterItem>();
    /**
     * Index into gameNames. 0 picks the first name, which after gameNameCallback is the prepended
     * all-games entry.
     */
    private int gameIndex = 0;

    /**
     * Year wheel index 0 stands for this year, so a year is stored as index plus baseYear and
     * shown again as year minus baseYear.
     */
    private final int baseYear = 1900;
    /**
     * Upper bound of the year wheel, set to the current year in initDefaultDates.
     */
    private int currentYear = baseYear;
    /**
     * Year, 1-based month and day of each chosen date. They seed the wheels in wheelShowListener
     * and are updated one part at a time in onWheelChanged.
     */
    private int[] startDateParts = {0, 0, 0};
    private int[] endDateParts = {0, 0, 0};

    private int dateTarget; //滚轮选择的目标：0 游戏，1 起始日期，2 结束日期

    private List<String> gameNames = new ArrayList<String>();

    /**
     * pageNumber is the next page to ask for when loading more. pageOffset counts pages trimmed
     * from the front, so records holds pages pageOffset+1 through pageNumber-1.
     */
    private int pageNumber = 1;/*当前页码*/
    private int pageOffset = 0;/*当前偏移量*/
    /**
     * GameRecordAdapter reads this same list, so the callbacks change it in place and then notify
     * the adapter.
     */
    private List<GameRecordResponse.Record> records = new ArrayList<GameRecordResponse.Record>();
    private XListView recordListView = null;
    private GameRecordAdapter recordAdapter = null;

    private boolean firstLoad = true; //是否第一次讀取，決定是否調整搜尋框日期為預設日期

    /**
     * Caches a row's views in its tag so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        private TextView numberText;
        private TextView statusText;
        private ImageView arrowImage;

        public ViewHolder(TextView numberText, TextView statusText, ImageView arrowImage) {
            this.numberText = numberText;
            this.statusText = statusText;
            this.arrowImage = arrowImage;
        }
    }

    /**
     * Puts a title row at position 0 ahead of the records, so record i shows at position i+1 and
     * each lookup subtracts one.
     */
    private class GameRecordAdapter extends BaseAdapter {

        private List<GameRecordResponse.Record> records;
        private LayoutInflater inflater;

        public GameRecordAdapter(Context context, List<GameRecordResponse.Record> records){
            this.inflater = LayoutInflater.from(context);
            this.records = records;
        }

        @Override
        public int getCount() {
            // One extra for the title row, so with no records the list still shows the title.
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
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.game_record_list_item, parent, false);
                viewHolder = new ViewHolder((TextView) convertView.findViewById(R.id.record_item_tv_number),
                        (TextView) convertView.findViewById(R.id.record_item_tv_status),
                        (ImageView) convertView.findViewById(R.id.record_item_iv_arrow));
                convertView.setTag(viewHolder);
                // Scaling the view hierarchy happens only when a row is first inflated; a recycled
                // row was already scaled then.
                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (position == 0) {
                viewHolder.numberText.setText(R.string.gameRecord_number);
                // Dimension in the design's pixels, set as PX; scaleText multiplies it by the
                // screen factor.
                viewHolder.numberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
                ViewScaler.scaleText(viewHolder.numberText, ScreenScale.getScale());
                viewHolder.numberText.setTextColor(getResources().getColor(R.color.c1_white_01));
                viewHolder.statusText.setText(R.string.gameRecord_gameName);
                viewHolder.statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
                ViewScaler.scaleText(viewHolder.statusText, ScreenScale.getScale());
                viewHolder.statusText.setTextColor(getResources().getColor(R.color.c1_white_01));
            } else {
                GameRecordResponse.Record record = records.get(position - 1);
                // Shows the row's place in the records currently held. After the front is trimmed,
                // numbering starts at 1 again for the first record still held.
                viewHolder.numberText.setText(Integer.toString(position));
                // Text size is reset from the dimension on every bind before scaling, so scaleText
                // does not compound on a recycled row.
                viewHolder.numberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_system_button));
                ViewScaler.scaleText(viewHolder.numberText, ScreenScale.getScale());
                viewHolder.numberText.setTextColor(getResources().getColor(R.color.c5_gray_03));
                viewHolder.statusText.setText(String.valueOf(record.gameName));
                // 设置每一个记录项（GameRecord）中的文本资源内容（Content）的缩放
                viewHolder.statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_system_button));
                ViewScaler.scaleText(viewHolder.statusText, ScreenScale.getScale());
                viewHolder.statusText.setTextColor(getResources().getColor(R.color.c5_gray_03));
                viewHolder.arrowImage.setVisibility(View.VISIBLE);
            }

            // A recycled view may come from a record row with its arrow shown, so the title row
            // hides the arrow again here; record rows set it visible above.
            if (position == 0) {
                viewHolder.arrowImage.setVisibility(View.INVISIBLE);
            }
            
            //非第一栏的选单添加点击效果
            if (position > 0) {
                // A background of 0 clears any selector a recycled record row carried, so the
                // title row shows no press effect.
                convertView.setBackgroundResource(R.drawable.common_selector_lv_single_item);
            } else {
                convertView.setBackgroundResource(0);
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling the title row keeps it from highlighting or reaching itemClickListener.
            if(position == 0) {
                return false; //禁用标题Item
            } else {
                return super.isEnabled(position);
            }
        }
    }

    private View.OnClickListener buttonClickListener = new ClickListenerAdapter() {
        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.scratch_record_btn_start_data:
                    // 用于统计
                    FirebaseAnalyticsHelper.logEventSimple(getClass().getName(), "scratch_record_btn");
                    // dateTarget must be set before showWheelDialog, because both wheel listeners
                    // branch on it.
                    dateTarget = 1;
                    showWheelDialog();
                    break;
                case R.id.scratch_record_btn_end_data:
                    // 用于统计
                    FirebaseAnalyticsHelper.logEventSimple(getClass().getName(), "scratch_record_btn");
                    dateTarget = 2;
                    showWheelDialog();
                    break;
                case R.id.scratch_record_all_game:
                    // Without a loaded list, the names are fetched and gameNameCallback decides
                    // what follows. On the first load it sets defaults and searches; otherwise it
                    // opens the game wheel.
                    if(GameNameListManager.isGameInfoListLoaded()) {
                        dateTarget = 0;
                        showWheelDialog();
                    } else {
                        // 读取彩种列表
                        ((MemberPortfolioActivity) getContext()).showProgress(ScratchRecordFragment.this.getString(R.string.progress_message_loading));
                        new GetScratchNameForRecordRequest(gameNameCallback).send();
                    }
                    break;
                case R.id.scratch_record_btn_search:
                    // 防止快速按兩次按鈕事件短時間發兩次請求
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    // Checks run in order: start not after end, then both dates within the last
                    // seven days. Either failure shows a dialog and sends no request.
                    if (isDateRangeValid()) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

                        try {
                            Date startDay = format.parse(dateFilterList.get(0).name);
                            Date endDay = format.parse(dateFilterList.get(1).name);
                            //起始与结束日期都必须在最近7天内
                            Calendar dateLimit = Calendar.getInstance();
                            // The limit keeps the current clock time, while parsed dates fall at
                            // midnight. So today and the six days before pass, and a date exactly
                            // seven days back fails unless the check runs at midnight. Example: at
                            // noon, seven days back at 00:00 is twelve hours before the limit.
                            dateLimit.add(Calendar.DAY_OF_WEEK, -7);
                            if(startDay.getTime() < dateLimit.getTimeInMillis() || endDay.getTime() < dateLimit.getTimeInMillis()){
                                showMessage(getString(R.string.gameRecord_dialog_30day_hint), null);
                                return;
                            }
                            gameName = gameFilterList.get(0).name;
                            startDate = dateFilterList.get(0).name;
                            endDate = dateFilterList.get(1).name;
                            // The list is cleared and the adapter told at once, so old rows vanish
                            // while the new page loads.
                            records.clear();
                            if (recordAdapter != null) {
                                recordAdapter.notifyDataSetChanged();
                            }
                            // Page 1 is sent directly below. refreshCallback then raises
                            // pageNumber to 2, so the next pull-up asks for page 2.
                            pageNumber = 1;
                            pageOffset = 0;
                            // A new search turns pull-up loading back on and pull-down off, since
                            // nothing has been trimmed yet.
                            recordListView.setPullLoadEnable(true);
                            recordListView.setPullRefreshEnable(false);
                            recordListView.setVisibility(View.VISIBLE);
                            ((MemberPortfolioActivity) getContext()).showProgress(ScratchRecordFragment.this.getString(R.string.progress_message_loading));
                            GameRecordRequest request = new GameRecordRequest(refreshCallback);
                            // The range covers whole days: from the start day at midnight through
                            // the end day at 23:59:59.
                            request.setParameter(
                                    1, 30, //页码，每页记录数
                                    startDate + " 00:00:00", //开始时间
                                    endDate + " 23:59:59", //结束时间
                                    GameNameListManager.getGameInfoId(gameName),
                                    GameNameListManager.getGameTypeId(gameName),
                                    gameName);//游戏名
                            request.send();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showMessage(getString(R.string.gameRecord_dialog_hint), null);
                    }
                    break;
            }
        }
    };

    private DialogInterface.OnShowListener wheelShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            // Seeds the dialog when it appears. The game wheel gets the current index; the three
            // date wheels get the stored parts of whichever date dateTarget names.
            switch (dateTarget) {
                case 0:
                    wheelDialog.setLeftWheel(gameNames, gameIndex);
                    // Writing the name here makes the filter match the wheel even if the user
                    // closes the dialog without turning it.
                    gameFilterList.get(0).name = gameNames.get(gameIndex);
                    gameNameText.setText(gameNames.get(gameIndex));
                    break;
                case 1:
                case 2:
                    Calendar currentDate = Calendar.getInstance();
                    switch (dateTarget) {
                        case 1:
                            // Stored months are 1-based and Calendar's are 0-based, hence the
                            // minus one. Going through Calendar also gives the month's real length
                            // for the day wheel.
                            currentDate.set(Calendar.YEAR, startDateParts[0]);
                            currentDate.set(Calendar.MONTH, startDateParts[1] - 1);
                            currentDate.set(Calendar.DAY_OF_MONTH, startDateParts[2]);
                            break;
                        case 2:
                            currentDate.set(Calendar.YEAR, endDateParts[0]);
                            currentDate.set(Calendar.MONTH, endDateParts[1] - 1);
                            currentDate.set(Calendar.DAY_OF_MONTH, endDateParts[2]);
                            break;
                    }
                    // The year wheel spans baseYear to currentYear, months 1 to 12, and days 1 to
                    // the chosen month's actual last day, e.g. 29 for February of a leap year.
                    wheelDialog.setWheelData(0, currentDate.get(Calendar.YEAR), currentYear, baseYear);
                    wheelDialog.setWheelData(1, currentDate.get(Calendar.MONTH) + 1, 12, 1);
                    wheelDialog.setWheelData(2, currentDate.get(Calendar.DAY_OF_MONTH),
                            currentDate.getActualMaximum(Calendar.DAY_OF_MONTH), 1);

                    // The three buttons jump to today, seven days back and thirty days back;
                    // onButtonClicked handles them by index.
                    wheelDialog.setButtonText(0,
                            getString(R.string.gameRecord_today));
                    wheelDialog.setButtonText(1,
                            getString(R.string.gameRecord_lastWeek));
                    wheelDialog.setButtonText(2,
                            getString(R.string.gameRecord_lastMonth));
                    break;
            }
        }
    };

    private WheelPickerDialog.WheelListener wheelChangeListener = new WheelPickerDialog.WheelListener() {
        @Override
        public void onWheelChanged(int wheelIndex, int value) {
            // value is a wheel index, not a date part. Years add baseYear, while months and days
            // add one, so index 0 means baseYear, January and day 1.
            switch (dateTarget) {
                case 0:
                    gameIndex = value;
                    gameFilterList.get(0).name = gameNames.get(gameIndex);
                    gameNameText.setText(gameNames.get(gameIndex));
                    break;
                case 1:
                    switch (wheelIndex) {
                        case 0:
                            // Example: index 5 stores baseYear + 5 as the start year.
                            startDateParts[0] = value + baseYear;
                            break;
                        case 1:
                        case 2:
                            startDateParts[wheelIndex] = value + 1;
                            break;
                    }

                    // After any single wheel moves, the date is rebuilt from all three parts. It
                    // is then formatted into both the start button text and the start filter.
                    Calendar currentDate = Calendar.getInstance();
                    currentDate.set(Calendar.YEAR, startDateParts[0]);
                    currentDate.set(Calendar.MONTH, startDateParts[1] - 1);
                    currentDate.set(Calendar.DAY_OF_MONTH, startDateParts[2]);

                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                    switch (dateTarget) {
                        case 1:
                            startDateButton.setText(format.format(currentDate.getTime()));
                            dateFilterList.get(0).name = format.format(currentDate.getTime());
                            dateFilterList.get(1).selected = true;
                            break;
                        case 2:
                            endDateButton.setText(format.format(currentDate.getTime()));
                            dateFilterList.get(1).name = format.format(currentDate.getTime());
                            break;
                    }
                    break;
                case 2:
                    switch (wheelIndex) {
                        case 0:
                            // Same mapping as for the start date, written to endDateParts.
                            endDateParts[0] = value + baseYear;
                            break;
                        case 1:
                        case 2:
                            endDateParts[wheelIndex] = value + 1;
                            break;
                    }

                    // Rebuilt and formatted the same way into the end button and the end filter.
                    Calendar currentDate2 = Calendar.getInstance();
                    currentDate2.set(Calendar.YEAR, endDateParts[0]);
                    currentDate2.set(Calendar.MONTH, endDateParts[1] - 1);
                    currentDate2.set(Calendar.DAY_OF_MONTH, endDateParts[2]);

                    SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                    switch (dateTarget) {
                        case 1:
                            startDateButton.setText(format2.format(currentDate2.getTime()));
                            dateFilterList.get(0).name = format2.format(currentDate2.getTime());
                            dateFilterList.get(1).selected = true;
                            break;
                        case 2:
                            endDateButton.setText(format2.format(currentDate2.getTime()));
                            dateFilterList.get(1).name = format2.format(currentDate2.getTime());
                            break;
                    }
                    break;
            }
        }

        @Override
        public void onClose() {
            // The dialog is dismissed and cleared on every close, so the next tap builds a new
            // one.
            if(dateTarget == 0) {
                FirebaseAnalyticsHelper.logEventSimple(getClass().getName(), "event_label_scratch_card_record_filter_game");
            }
            dismissWheelDialog();
        }

        @Override
        public void onButtonClicked(int buttonIndex) {
            // Wheel positions are indexes: year minus baseYear, Calendar's 0-based month as is,
            // and day minus one. This is the inverse of onWheelChanged's mapping.
            Calendar currentDate = Calendar.getInstance();
            switch (buttonIndex) {
                case 0:
                    break;
                case 1:
                    currentDate.add(Calendar.DATE, -7);
                    break;
                case 2:
                    currentDate.add(Calendar.DATE, -30);
                    break;
            }

            // This local currentYear hides the field of the same name, which stays the year
            // wheel's upper bound.
            int currentYear = currentDate.get(Calendar.YEAR);
            wheelDialog.setCurrentItems(0, currentYear - baseYear);
            wheelDialog.setCurrentItems(1, currentDate.get(Calendar.MONTH));
            wheelDialog.setCurrentItems(2, currentDate.get(Calendar.DAY_OF_MONTH) - 1);
        }
    };

    /**
     * Clearing the field lets showWheelDialog create a fresh dialog. While it is non-null, further
     * taps open nothing.
     */
    private void dismissWheelDialog() {
        if (wheelDialog != null) {
            wheelDialog.dismiss();
            wheelDialog = null;
        }
    }

    /**
     * Needs the game name list loaded and expects the filter lists empty, since each call appends
     * items. Setting firstLoad to false makes gameNameCallback open the game wheel from then on
     * instead of running this again.
     */
    private void initDefaultDates() {
        firstLoad = false;
        gameNames = GameNameListManager.getGameInfoNames();
        FilterItem gameItem = new FilterItem();
        gameItem.name = gameNames.get(this.gameIndex);
        gameFilterList.add(gameItem);

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        Calendar currentDate = Calendar.getInstance();
        // The year bound is read before stepping back a day. On the first day of a year the bound
        // is still this year while the default start falls in the year before.
        this.currentYear = currentDate.get(Calendar.YEAR);
        // Start defaults to yesterday and end to today: step back one day, record it, then step
        // forward one. Calendar rolls month and year boundaries, e.g. on the first of a month the
        // start is the previous month's last day.
        currentDate.add(Calendar.DATE, -1);
        startDateParts[0] = currentDate.get(Calendar.YEAR);
        startDateParts[1] = currentDate.get(Calendar.MONTH) + 1;
        startDateParts[2] = currentDate.get(Calendar.DAY_OF_MONTH);

        FilterItem startDayItem = new FilterItem();
        startDateButton.setText(format.format(currentDate.getTime()));
        startDayItem.name = format.format(currentDate.getTime());
        dateFilterList.add(startDayItem);
        currentDate.add(Calendar.DATE, +1);
        endDateParts[0] = currentDate.get(Calendar.YEAR);
        endDateParts[1] = currentDate.get(Calendar.MONTH) + 1;
        endDateParts[2] = currentDate.get(Calendar.DAY_OF_MONTH);
        FilterItem endDayItem = new FilterItem();
        endDateButton.setText(format.format(currentDate.getTime()));
        endDayItem.name = format.format(currentDate.getTime());
        dateFilterList.add(endDayItem);
    }

    private void initViews() {
        startDateButton = rootView.findViewById(R.id.scratch_record_btn_start_data);
        startDateButton.setOnClickListener(buttonClickListener);
        endDateButton = rootView.findViewById(R.id.scratch_record_btn_end_data);
        endDateButton.setOnClickListener(buttonClickListener);
        gameNameText = rootView.findViewById(R.id.scratch_record_all_game);
        gameNameText.setOnClickListener(buttonClickListener);
        searchButton = rootView.findViewById(R.id.scratch_record_btn_search);
        searchButton.setOnClickListener(buttonClickListener);
        //添加一个透明View来设置面板上下的缝隙
        AbsListView.LayoutParams FrameLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int)(getResources().getDimension(R.dimen.common_margin_tiny)));
        View headerFooterView = new View(getContext());
        headerFooterView.setLayoutParams(FrameLayoutParams);
        ViewScaler.scaleViewHierarchy(headerFooterView, ScreenScale.getScale());
        recordListView = rootView.findViewById(R.id.scratch_record_lv_list);
        // A spacer goes in as header and one as footer, both not selectable. The header count feeds the
        // offset in itemClickListener.
        recordListView.addHeaderView(headerFooterView, null, false);
        View footerView = new View(getContext());
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int)(getResources().getDimension(R.dimen.common_margin_tiny))));
        ViewScaler.scaleViewHierarchy(footerView, ScreenScale.getScale());
        recordListView.addFooterView(footerView, null, false);
        recordListView.setPullLoadEnable(true); //启用上拉滚动
        recordListView.setPullRefreshEnable(false); //禁用下拉刷新
        recordListView.setXListViewListener(listViewListener); //设置XListView监听器
        recordListView.setOnItemClickListener(itemClickListener);

        // The automatic search needs the default dates. With names not yet loaded, both wait for
        // gameNameCallback.
        if(GameNameListManager.isGameInfoListLoaded()) {
            initDefaultDates();
            //初始加入按钮并点击，提供搜索机制
            searchButton.performClick();
        } else {
            // 读取彩种列表
            ((MemberPortfolioActivity) getContext()).showProgress(ScratchRecordFragment.this.getString(R.string.progress_message_loading));
            new GetScratchNameForRecordRequest(gameNameCallback).send();
        }
    }

    /**
     * Compares the parsed dates as milliseconds. Equal dates pass, so a one-day range is allowed;
     * a parse failure counts as invalid.
     */
    private boolean isDateRangeValid() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

        try {
            long startTime = format.parse(dateFilterList.get(0).name).getTime();
            long endTime = format.parse(dateFilterList.get(1).name).getTime();
            return startTime <= endTime;
        } catch (ParseException e) {
            e.printStackTrace();

            return false;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 防止快速按兩次錄單短時間進兩次明細頁
            if (ClickGuard.isFastClick()) {
                return;
            }

            // List positions count header views first and then the adapter's title row, so
            // subtracting both gives the index into records. Example: with one header view,
            // position 2 is records.get(0).
            GameRecordResponse.Record itemEntity = records.get(position - recordListView.getHeaderViewsCount() - 1);// decrease the base value for heading
            // A row whose game name is neither known to GameNameListManager nor the win/lose label
            // gets a toast instead of the detail screen.
            if (GameNameListManager.getGameInfoByName(itemEntity.gameName) == null && !getString(R.string.scratch_record_winLose).equals(itemEntity.gameName)) {
                Toast.makeText(getContext(), getString(R.string.gameRecord_error), Toast.LENGTH_SHORT).show();
            } else {
                if (itemEntity.gameName.equals(getString(R.string.scratch_record_winLose))) {
                    FirebaseAnalyticsHelper.logEventSimple(this.getClass().getName(), "my_file_click_scratch_record_filter_game");
                } else {
                    FirebaseAnalyticsHelper.logEventSimple(this.getClass().getName(), "event_label_game_record_detail");
                }

                Intent intent = new Intent(getContext(), ScratchDetailActivity.class);
                intent.putExtra("GameName", itemEntity.gameName);
                // The detail screen gets the searched range from the fields, not the current
                // button text.
                intent.putExtra("StartDate", startDate + " 00:00:00");
                intent.putExtra("EndDate", endDate + " 23:59:59");
                startActivity(intent);
            }
        }
    };

    private XListView.IXListViewListener listViewListener = new XListView.IXListViewListener() {
        @Override
        public void onLoadMore() {
            // Asks for pageNumber, the page after the held window, and reuses refreshCallback to
            // append it.
            GameRecordRequest request =  new GameRecordRequest(refreshCallback);
            request.setParameter(
                    pageNumber, 30,//页码，每页记录数
                    startDate + " 00:00:00",//开始时间
                    endDate + " 23:59:59",//结束时间
                    GameNameListManager.getGameIdByName(gameName),
                    GameNameListManager.getGameTypeId(gameName),
                    gameName);//游戏名
            request.send();
        }

        @Override
        public void onRefresh() {
            // Asks for page pageOffset, the one just before the held window, and hands it to
            // loadMoreCallback to prepend. refreshCallback turns pull-down on only after a trim,
            // when pageOffset is at least 1.
            GameRecordRequest request =  new GameRecordRequest(loadMoreCallback);
            request.setParameter(
                    pageOffset, 30,//页码，每页记录数
                    startDate + " 00:00:00",//开始时间
                    endDate + " 23:59:59",//结束时间
                    GameNameListManager.getGameIdByName(gameName),
                    GameNameListManager.getGameTypeId(gameName),
                    gameName);//游戏名
            request.send();
        }
    };

    /**
     * Runs on the first successful page. The adapter keeps a reference to records, so later
     * changes only need notifyDataSetChanged.
     */
    private void initAdapter(){
        recordAdapter = new GameRecordAdapter(getContext(), records);
        recordListView.setAdapter(recordAdapter);
    }
    private void showMessage(String message, String errCode) {
        // Skips the dialog while the hosting activity is finishing.
        if (!getActivity().isFinishing()) {
            MemberPortfolioActivity activity = (MemberPortfolioActivity) getActivity();
            activity.showDialog(message, null);
        }
    }

    private GameRecordRequest.GameRecordListener refreshCallback = new GameRecordRequest.GameRecordListener() {

        @Override
        public void onError(String message) {
            Logger.error("receive get game record response Error:\n" + message);
            ((MemberPortfolioActivity) getContext()).dismissProgress();
            recordListView.stopLoadMore();
        }

        @Override
        public void onSuccess(int count, List<GameRecordResponse.Record> records) {
            // A non-empty page advances pageNumber and is appended. A page of fewer than 30
            // records, or an empty one, means no more pages, so pull-up loading stops.
            if (count > 0) {
                pageNumber++;
                ScratchRecordFragment.this.records.addAll(records);
                if(count < 30){
                    // 不到30条记录，禁用上拉加载
                    recordListView.setPullLoadEnable(false);
                }
                // Caps the held window: once pageNumber - pageOffset exceeds 50, the oldest page's
                // 30 records go and pageOffset rises. Example: after page 50 is appended,
                // pageNumber is 51 and pageOffset 0, so page 1 is removed and pages 2 to 50
                // remain.
                if(pageNumber - pageOffset > 50){
                    pageOffset++;
                    for(int i = 0; i < 30; i++) {
                        ScratchRecordFragment.this.records.remove(0); //移除最上面30条数据
                    }
                    recordListView.setPullRefreshEnable(true);//允许下拉刷新
                }
            }
            else {
                recordListView.setPullLoadEnable(false);//禁用上拉加载
            }
            // The first response after the views are built creates the adapter. Later responses
            // refresh it and end both pull indicators.
            if(recordAdapter == null){
                pageOffset = 0;
                initAdapter();
            }
            else {
                recordAdapter.notifyDataSetChanged();
                recordListView.stopRefresh();
                recordListView.stopLoadMore();
            }
            ((MemberPortfolioActivity) getContext()).dismissProgress();
        }
    };

    private GameRecordRequest.GameRecordListener loadMoreCallback = new GameRecordRequest.GameRecordListener() {

        @Override
        public void onError(String message) {
            // Only the pull-down indicator stops. pageOffset is unchanged, so pulling again asks
            // for the same page.
            Logger.error("receive get game record response Error:\n" + message);
            ((MemberPortfolioActivity) getContext()).dismissProgress();
            recordListView.stopRefresh();
        }

        @Override
        public void onSuccess(int count, List<GameRecordResponse.Record> records) {
            // Undoes one trim: the page goes in front and the window's last page is dropped to keep
            // the window size. Both counters step back. All pages of the window but the last hold
            // 30 records; the last may hold fewer.
            int lastPageSize = ScratchRecordFragment.this.records.size() - (pageNumber - pageOffset - 2) * 30;
            pageOffset--;
            // The old rows are copied aside so the new page can go first, followed by them.
            List<GameRecordResponse.Record> tempList = new ArrayList<GameRecordResponse.Record>();
            tempList.addAll(ScratchRecordFragment.this.records);
            ScratchRecordFragment.this.records.clear();
            ScratchRecordFragment.this.records.addAll(records);
            ScratchRecordFragment.this.records.addAll(tempList);

            // 删掉后30条数据
            for(int i = 0; i < lastPageSize; i++) {
                ScratchRecordFragment.this.records.remove(ScratchRecordFragment.this.records.size() - 1);
            }
            pageNumber--;
            // Dropping the tail page leaves a page to load after the window again, so pull-up is
            // turned back on.
            recordListView.setPullLoadEnable(true);
            if(pageOffset == 0){
                recordListView.setPullRefreshEnable(false);//已经到顶禁用下拉刷新
            }
            recordAdapter.notifyDataSetChanged();
            recordListView.stopRefresh();
            recordListView.stopLoadMore();
            ((MemberPortfolioActivity) getContext()).dismissProgress();
        }
    };

    // 彩种列表
    GetScratchNameForRecordRequest.GetScratchNameForRecordListener gameNameCallback = new GetScratchNameForRecordRequest.GetScratchNameForRecordListener() {

        @Override
        public void onError(String message) {
            Logger.error("receive get scratch name list response Error:\n" + message);
            ((MemberPortfolioActivity) getContext()).dismissProgress();
            Toast.makeText(getContext(), R.string.bank_top_up_get_data_fail, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(List<ScratchNameResponse.ScratchName> gameInfoList) {
            // An all-games entry with id 0 goes first, so gameIndex 0 selects it by default.
            List<ScratchNameResponse.ScratchName> tempList = new ArrayList<ScratchNameResponse.ScratchName>();
            ScratchNameResponse.ScratchName gameInfo = new ScratchNameResponse.ScratchName();
            gameInfo.id = 0;
            gameInfo.name = getString(R.string.gameType_all);
            tempList.add(gameInfo);
            tempList.addAll(gameInfoList);
            GameNameListManager.setGameInfoList(tempList);
            ((MemberPortfolioActivity) getContext()).dismissProgress();

            // firstLoad tells which path asked for the list. initViews on first show gets defaults
            // and an automatic search; a later tap on the game name gets the game wheel.
            if(firstLoad) {
                initDefaultDates();
                searchButton.performClick();
            } else {
                dateTarget = 0;
                showWheelDialog();
            }
        }
    };

    /**
     * Opens nothing while a dialog is still held. Callers set dateTarget first, since it picks the
     * newInstance argument here and steers both listeners.
     */
    private  void showWheelDialog() {
        if (wheelDialog == null) {
            switch (dateTarget) {
                case 0:
                    wheelDialog = WheelPickerDialog.newInstance(getContext(), ScreenScale.getScale(), false, 4, wheelShowListener);
                    break;
                case 1:
                case 2:
                    wheelDialog = WheelPickerDialog.newInstance(getContext(), ScreenScale.getScale(), false, 0, wheelShowListener);

                    break;
            }
            wheelDialog.setListener(wheelChangeListener);
            wheelDialog.show(getFragmentManager(), "WheelDialog");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept, so filters and loaded records survive the fragment's
        // view being recreated.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            // When the service is unavailable, no views are wired and no request is sent.
            if (!isServiceUnavailable()) {//头尾服务正常初始化Views
                initViews();
            }
        }

        // A kept view may still sit in the previous container, and Android refuses to add a view
        // that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    protected void onSetup() {

    }

    /**
     * initViews looks up the filter buttons and the list by id, so this layout must contain them.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.member_record_scratch;
    }

    @Override
    protected void onResumed() {

    }
}
