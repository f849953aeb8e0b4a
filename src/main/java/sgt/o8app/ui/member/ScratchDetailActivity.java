/*
 * Shows a paged, scrolling list of scratch-game records for one game and date range, both read
 * from the launching intent. onAfterCreate loads page 1 through ScratchRecordRequest. If the game
 * name equals the win/lose string, it makes no request and shows an empty list. Pull-up and
 * pull-down on the XListView send requests whose replies go to loadMoreCallback or
 * refreshCallback. Both callbacks edit the shared records list in place and move nextPage and
 * prevPage, which bound a sliding window of at most 50 pages. The adapter reads that same list, so
 * each change is followed by notifyDataSetChanged.
 */
package sgt.o8app.ui.member;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.BaseActivity;

import com.sgt.apk.R;

import data.ScratchRecordResponse;

import java.util.ArrayList;
import java.util.List;

import listener.ClickListenerAdapter;

import me.maxwin.view.XListView;

import sgt.o8app.main.GameNameListManager;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.request.ScratchRecordRequest;

import app.util.Logger;
import app.util.ScreenScale;

public class ScratchDetailActivity extends BaseActivity {

    /**
     * Shared with the adapter by reference. It is only changed in place with add, remove and
     * clear, never reassigned, so the adapter always sees the current rows.
     */
    private List<ScratchRecordResponse.ScratchRecord> records = new ArrayList<>();
    /**
     * Page number the next pull-up requests; it becomes 2 after page 1 loads. Together with
     * prevPage it bounds the window: the list holds pages prevPage+1 through nextPage-1.
     */
    private int nextPage = 1;
    /**
     * Page number a pull-down requests. A value of 0 means the window starts at page 1, and
     * pull-down stays off.
     */
    private int prevPage = 0;
    private String gameName = null;
    private String startDate = null;
    private String endDate = null;
    /**
     * Overwritten in onAfterCreate before any request reads it.
     */
    private int gameType = -999;
    private int gameId = -999;

    private XListView listView;
    private TextView emptyView;

    private ScratchRecordAdapter adapter;

    // OnClickListener
    private View.OnClickListener backListener = new ClickListenerAdapter() {
        @Override
        public void onViewClick(View v) {
            if (v.getId() == R.id.topbar_btn_back) {
                finish();
            }
        }
    };

    private void initTitleBar() {
        setTitleResId(R.string.scratch_record_detail_title);
        setBackClickListener(backListener);
        setNextVisible(false);
    }

    private void initViews() {
        emptyView = (TextView) findViewById(R.id.onlyXList_tv_noRecord);
        TextView gameNameView = new TextView(this);
        AbsListView.LayoutParams gameNameViewParam = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        gameNameView.setLayoutParams(gameNameViewParam);
        gameNameView.setText(getString(R.string.pointDetail_gameName, gameName));
        gameNameView.setTextColor(getResources().getColor(R.color.c18_blue_03));
        gameNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.text_size_small));
        gameNameView.setGravity(Gravity.START);
        // Top padding is the dimension divided by the screen scale. The same factor is later
        // passed to ViewScaler.scaleViewHierarchy for the header container.
        gameNameView.setPadding(0, (int) ((double) getResources().getDimension(R.dimen.common_margin_normal)
                /ScreenScale.getScale()), 0, 0);
        // For the win/lose entry the game-name line is hidden, which leaves an empty header.
        if (getString(R.string.scratch_record_winLose).equals(gameName)) {
            gameNameView.setVisibility(View.GONE);
        }
        LinearLayout headerContainer = new LinearLayout(this);
        headerContainer.setLayoutParams(gameNameViewParam);
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        headerContainer.addView(gameNameView);
        ViewScaler.scaleViewHierarchy(headerContainer, ScreenScale.getScale());

        listView = (XListView) findViewById(R.id.onlyXList_lv_myList);
        // Added as a non-selectable header before initAdapter calls setAdapter, which is the order
        // ListView requires for headers on older platform versions.
        listView.addHeaderView(headerContainer, null, false);
        // Pull-up starts on and pull-down starts off. Pull-down is enabled only once a trim has
        // dropped a page from the front.
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(xListViewListener);
    }

    /**
     * Runs once: right away for the win/lose entry, otherwise after the first successful load. The
     * adapter wraps records directly instead of a copy.
     */
    private void initAdapter() {
        adapter = new ScratchRecordAdapter(ScratchDetailActivity.this, records);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onAfterCreate() {
        gameName = getIntent().getStringExtra("GameName");
        startDate = getIntent().getStringExtra("StartDate");
        endDate = getIntent().getStringExtra("EndDate");

        gameType = GameNameListManager.getGameInfoId(gameName);
        gameId = GameNameListManager.getGameTypeId(gameName);

        initTitleBar();
        initViews();

        // The win/lose entry sends no request. Pull-up is turned off and the adapter is attached
        // to the still-empty list.
        if (getString(R.string.scratch_record_winLose).equals(gameName)) {
            listView.setPullLoadEnable(false);
            initAdapter();
        } else {
            // The progress dialog is dismissed by whichever callback answers.
            showProgress(getString(R.string.progress_message_loading));
            ScratchRecordRequest request = new ScratchRecordRequest(loadMoreCallback);
            // Requests page nextPage, which is 1 here, with a page size of 30. The callbacks use
            // the same size for their last-page check and their trims.
            request.setParameter(nextPage, 30,
                    startDate, endDate, gameType, gameId, gameName);
            request.send();
        }
    }

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_only_xlistview;
    }

    private XListView.IXListViewListener xListViewListener = new XListView.IXListViewListener() {

        // pull down: fetch the previous page
        @Override
        public void onRefresh() {
            // Pull-down is enabled only while prevPage is at least 1, so this asks for the page
            // just before the window.
            ScratchRecordRequest request = new ScratchRecordRequest(refreshCallback);
            request.setParameter(prevPage, 30,
                    startDate, endDate, gameType, gameId, gameName);
            request.send();
        }

        // pull up: fetch the next page
        @Override
        public void onLoadMore() {
            ScratchRecordRequest request = new ScratchRecordRequest(loadMoreCallback);
            request.setParameter(nextPage, 30,
                    startDate, endDate, gameType, gameId, gameName);
            request.send();
        }
    };

    private ScratchRecordRequest.ScratchRecordRequestCallback loadMoreCallback =
            new ScratchRecordRequest.ScratchRecordRequestCallback() {

        @Override
        public void onSuccess(int totalRecord, List<ScratchRecordResponse.ScratchRecord> result) {
            // A positive totalRecord counts as a loaded page: nextPage advances and the rows are
            // appended at the end.
            if (totalRecord > 0) {
                nextPage++;
                records.addAll(result);

                // A count below 30 is taken as the last page, so pull-up is turned off.
                if (totalRecord < 30) {
                    listView.setPullLoadEnable(false);
                }

                // Caps the window at 50 pages. After page 50 loads, nextPage is 51 and 51 - 0 >
                // 50, so prevPage becomes 1. The front 30 rows, one page at this size, are
                // removed, and pull-down is enabled so page 1 can be fetched back.
                if (nextPage - prevPage > 50) {
                    prevPage++;
                    for (int i = 0; i < 30; i++) {
                        records.remove(0);
                    }
                    listView.setPullRefreshEnable(true);
                }

                // The first successful load creates the adapter and resets prevPage to 0.
                // stopRefresh and stopLoadMore are skipped because no pull started that request.
                if (adapter == null) {
                    prevPage = 0;
                    initAdapter();
                } else {
                    adapter.notifyDataSetChanged();
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }
            } else {
                // A zero count ends paging. The empty view replaces the list only when nothing has
                // been loaded yet.
                listView.setPullLoadEnable(false);
                if (records.size() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            dismissProgress();
        }

        @Override
        public void onError(String msg) {
            Logger.error("receive get scratch record detail response Error:\n" +
                    msg);
            dismissProgress();
            // Any error hides the list and shows the empty view, even when rows were already
            // loaded.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    };

    private ScratchRecordRequest.ScratchRecordRequestCallback refreshCallback =
            new ScratchRecordRequest.ScratchRecordRequestCallback() {

        @Override
        public void onSuccess(int totalRecord, List<ScratchRecordResponse.ScratchRecord> result) {
            // Reverses one trim step: the fetched page goes in front, the last page's rows are
            // removed, and nextPage steps back, so the window keeps its width.
            prevPage--;
            // Copying into temp and clearing keeps the same list object the adapter holds, while
            // the new page is placed in front.
            List<ScratchRecordResponse.ScratchRecord> temp = new ArrayList<>();
            temp.addAll(records);
            records.clear();
            records.addAll(result);
            records.addAll(temp);
            // Example: after the trim above, nextPage is 51 and prevPage is 1. Pull-down fetches
            // page 1 and prevPage drops to 0. The list grows to 1500 rows, and the limit (51 - 2 -
            // 0) * 30 = 1470 cuts off page 50. Once nextPage becomes 50, pages 1 to 49 remain.
            while (records.size() > (nextPage - 2 - prevPage) * 30) {
                records.remove(records.size()-1);
            }
            nextPage--;
            // The removed last page can be fetched again by pull-up.
            listView.setPullLoadEnable(true);
            // Back at the first page, so pull-down is turned off again.
            if (prevPage == 0) {
                listView.setPullRefreshEnable(false);
            }

            adapter.notifyDataSetChanged();
            listView.stopRefresh();
            listView.stopLoadMore();
            dismissProgress();
        }

        @Override
        public void onError(String msg) {
            Logger.error("receive get scratch record detail response Error:\n" +
                    msg);
            dismissProgress();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Binds each record in the activity's records list to one display-only row.
     */
    private class ScratchRecordAdapter extends BaseAdapter {
        private final List<ScratchRecordResponse.ScratchRecord> items;
        private final LayoutInflater inflater;

        public ScratchRecordAdapter(Context context,
                                    List<ScratchRecordResponse.ScratchRecord> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row reports itself disabled, so rows ignore taps and selection.
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // Uses the position as the id, so an id follows the position and not the record when
            // trims shift rows.
            return position;
        }

        /**
         * Reuses convertView when one is given. Otherwise it inflates a new row, stores a holder
         * in its tag and scales it once; each bind then rewrites every field, so recycled rows
         * show no stale values.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ScratchRecordResponse.ScratchRecord record = items.get(position);
            ScratchDetailViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.game_detail_list_item, parent, false);
                holder = new ScratchDetailViewHolder((TextView) view.findViewById(
                        R.id.gameDetailItem_tv_number), (TextView) view.findViewById(
                                R.id.gameDetailItem_tv_time), (TextView) view.findViewById(
                                        R.id.gameDetailItem_tv_bet_title), (TextView) view.findViewById(
                                                R.id.gameDetailItem_tv_bet), (RelativeLayout) view.findViewById(
                                                        R.id.scratchDetailItem_rl_prize), (TextView) view.findViewById(
                                                                R.id.scratchDetailItem_tv_prize), (TextView) view.findViewById(
                                                                        R.id.gameDetailItem_tv_point_title), (TextView) view.findViewById(
                                                                                R.id.gameDetailItem_tv_point));
                view.setTag(holder);
                ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
            } else {
                holder = (ScratchDetailViewHolder) view.getTag();
            }

            // bind data to UI
            holder.numberView.setText(Integer.toString(record.
                    number));
            holder.timeView.setText(record.
                    time);

            holder.betTitleView.setText(ScratchDetailActivity.this.
                    getString(R.string.pointDetail_scratch_bet));
            // "%,.2f" adds grouping separators and keeps two decimals; for example 1234.5 becomes
            // 1,234.50 in a locale that groups with commas.
            holder.betView.setText(String.format("%,.2f", record.
                    bet));
            // The prize row is shown for every scratch record.
            holder.prizeLayout.setVisibility(View.VISIBLE);
            holder.prizeView.setText(String.format("%,.2f", record.
                    prize));

            holder.pointTitleView.setText(ScratchDetailActivity.
                    this.getString(R.string.pointDetail_scratch_point));
            holder.pointView.setText(String.format("%,.2f", record.
                    point));
            // Negative point values use the c24_red_03 color, while zero and positive values use
            // c67_blue_13.
            if (record.
                    point < 0) {
                holder.pointView.setTextColor(getResources().getColor(R.color.c24_red_03));
            } else {
                holder.pointView.setTextColor(getResources().getColor(R.color.c67_blue_13));
            }
            return view;
        }
    }

    /**
     * Caches the eight child views of one row so binding avoids repeated findViewById calls.
     */
    private class ScratchDetailViewHolder {
        private TextView numberView;
        private TextView timeView;
        private TextView betTitleView;
        private TextView betView;
        private RelativeLayout prizeLayout;
        private TextView prizeView;
        private TextView pointTitleView;
        private TextView pointView;

        public ScratchDetailViewHolder(TextView numberView, TextView timeView,
                TextView betTitleView, TextView betView, RelativeLayout prizeLayout,
                TextView prizeView, TextView pointTitleView, TextView pointView) {
            this.numberView = numberView;
            this.timeView = timeView;
            this.betTitleView = betTitleView;
            this.betView = betView;
            this.prizeLayout = prizeLayout;
            this.prizeView = prizeView;
            this.pointTitleView = pointTitleView;
            this.pointView = pointView;
        }
    }

}
