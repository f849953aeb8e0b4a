/*
 * Shows one game's records as a paged list, fetched 30 rows per page through GameRecordRequest
 * using the game, point type and date range passed in the launching Intent. Pulling up requests
 * page nextPage through loadMoreCallback, which appends rows; when the window grows past its
 * bound, the oldest page is dropped from the front and pull-to-refresh is switched on. Pulling
 * down requests page refreshPage through refreshCallback, which puts that page in front and drops
 * the newest one. records, nextPage and refreshPage are the shared state: records holds pages
 * refreshPage+1 through nextPage-1 in order, and the adapter reads that same list.
 */
package sgt.o8app.ui.settings;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseActivity;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import api.GameRecordResponse;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import sgt.o8app.main.GameIconMapping;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.game.fishLobby.FishLobbyDataManager;
import sgt.utils.website.request.GameRecordRequest;

import listener.ClickListenerAdapter;

public class GameDetailActivity extends BaseActivity {

    // common view
    private XListView listView;
    private TextView noRecordView;

    // data set
    private List<GameRecordResponse.Record> records;
    private RecordAdapter adapter;

    // page paging
    private int nextPage;
    /**
     * Page just before the first one held in records; a refresh requests this page, and 0 means
     * nothing before it is left to load.
     */
    private int refreshPage;

    // differ
    private String gameName;
    private int pointType;
    private String startDate;
    private String endDate;
    private int gameId;

    /**
     * The defaults match the fallbacks read from the Intent in onAfterCreate. The first request
     * asks for page 1, and refreshPage 0 means no page lies before the window.
     */
    public GameDetailActivity(){
        records = new ArrayList<GameRecordResponse.Record>();

        nextPage = 1;
        refreshPage = 0;

        gameName = null;
        pointType = 2;
        startDate = null;
        endDate = null;
        gameId = -999;
    }

    /**
     * Binds each record to a row. It keeps the activity's own records list by reference, so the
     * callbacks change that list and then call notifyDataSetChanged instead of passing new data.
     */
    private class RecordAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<GameRecordResponse.Record> records;

        public RecordAdapter(Context context, List<GameRecordResponse.Record> records){
            inflater = LayoutInflater.from(context);
            this.records = records;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows only display data, so none of them can be tapped or selected.
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            GameRecordResponse.Record data = records.get(i);

            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.game_detail_list_item, viewGroup, false);
                holder = new ViewHolder(
                        (TextView) view.findViewById(R.id.gameDetailItem_tv_number),
                        (TextView) view.findViewById(R.id.gameDetailItem_tv_time),
                        (TextView) view.findViewById(R.id.gameDetailItem_tv_bet),
                        (TextView) view.findViewById(R.id.gameDetailItem_tv_point)
                );
                view.setTag(holder);
                // Scaling runs only once, when the row is inflated; recycled rows already carry
                // scaled sizes and are not scaled again.
                ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.numberView.setText(Integer.toString(data.number));
            holder.timeView.setText(data.time);
            // Bet and point use grouping separators and two decimals, so 1234.5 shows as 1,234.50
            // in a locale that groups with commas.
            holder.betView.setText(String.format("%,.2f", data.bet));
            holder.pointView.setText(String.format("%,.2f", data.point));

            // Both branches set the colour on every bind, because a recycled row may still carry
            // the colour of a record whose point had the other sign.
            if(data.point < 0){
                holder.pointView.setTextColor(getResources().getColor(R.color.c24_red_03));
            }else{
                holder.pointView.setTextColor(getResources().getColor(R.color.c67_blue_13));
            }

            return view;
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int i) {
            return records.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    /**
     * Keeps the four text views of a row in its tag, so getView can skip findViewById on recycled
     * rows.
     */
    private class ViewHolder{
        private TextView numberView;
        private TextView timeView;
        private TextView betView;
        private TextView pointView;

        public ViewHolder(TextView numberView, TextView timeView, TextView betView, TextView pointView){
            this.numberView = numberView;
            this.timeView = timeView;
            this.betView = betView;
            this.pointView = pointView;
        }
    }

    // topBar
    private View.OnClickListener backClickListener = new ClickListenerAdapter() {
        @Override
        public void onViewClick(View v) {
            // Only the top bar's back button closes the screen; any other view using this listener
            // is ignored.
            if(v.getId() == R.id.topbar_btn_back){
                finish();
            }
        }
    };
    private void initViews(){

        noRecordView = (TextView) findViewById(R.id.onlyXList_tv_noRecord);
        listView = (XListView) findViewById(R.id.onlyXList_lv_myList);

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

        // header showing the game name
        TextView gameNameView = new TextView(this);
        gameNameView.setLayoutParams(params);
        gameNameView.setText(getString(R.string.pointDetail_gameName, gameName));
        gameNameView.setTextColor(getResources().getColor(R.color.c18_blue_03));
        gameNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
        gameNameView.setGravity(Gravity.START);
        // One padding value is the name's top padding and the hint's bottom padding. It is divided
        // by the screen scale before the header goes through ViewScaler.
        int padding = (int) (getResources().getDimension(R.dimen.common_margin_normal) / ScreenScale.getScale());
        gameNameView.setPadding(0, padding, 0, 0);
        // Game id 0 hides the name line, and onAfterCreate sends no request for it either.
        if(gameId == 0){
            gameNameView.setVisibility(View.GONE);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(gameNameView);

        // A red hint line is added for fish games, for game 1289 and for games of type 20; type 20
        // gets the second hint text.
        if(FishLobbyDataManager.getInstance().isFishGame(gameId) || gameId == 1289 || GameIconMapping.getType(gameId) == 20) {
            TextView hintView = new TextView(this);
            hintView.setLayoutParams(params);
            hintView.setText(getString(GameIconMapping.getType(gameId) == 20 ? R.string.pointDetail_hint_02 : R.string.pointDetail_hint));
            hintView.setTextColor(getResources().getColor(R.color.c8_red_01));
            hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
            hintView.setGravity(Gravity.START);
            hintView.setPadding(0, 0, 0, padding);
            layout.addView(hintView);
        }
        ViewScaler.scaleViewHierarchy(layout, ScreenScale.getScale());

        // The header is added with isSelectable false, so it never reacts to taps, and it sits
        // above all record rows.
        listView.addHeaderView(layout, null, false);

        listView.setPullLoadEnable(true);
        // Refresh starts off because page 1 has nothing before it. loadMoreCallback turns refresh
        // on once a page is dropped from the front.
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(listViewListener);
    }
    private void initTitleBar(){
        setTitleResId(R.string.game_record_detail_title);
        setBackClickListener(backClickListener);
        setNextVisible(false);
    }

    // common function
    private void initAdapter(){
        adapter = new RecordAdapter(this, records);
        listView.setAdapter(adapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_only_xlistview;
    }

    @Override
    protected void onAfterCreate() {
        gameName = getIntent().getStringExtra("GameName");
        pointType = getIntent().getIntExtra("PointType", 2);
        startDate = getIntent().getStringExtra("StartDate");
        endDate = getIntent().getStringExtra("EndDate");
        gameId = getIntent().getIntExtra("GameID", -999);

        initTitleBar();
        initViews();

        // For game id 0 no request is sent: loading is switched off and an empty adapter is
        // attached, so only the header shows.
        if(gameId == 0){
            listView.setPullLoadEnable(false);
            initAdapter();
        }else {
            // The first page goes through loadMoreCallback, the same path as later pull-ups, and
            // the adapter is created there on the first success.
            showProgress(getString(R.string.progress_message_loading));
            GameRecordRequest gameRecordRequest = new GameRecordRequest(loadMoreCallback);
            gameRecordRequest.setParameter(nextPage, 30, startDate, endDate, gameId, pointType, gameName);
            gameRecordRequest.send();
        }
    }

    @Override
    protected void onCleanup() {
        super.onCleanup();

        // Resetting the list and the paging state lets a later run start again from page 1, and
        // the null adapter makes the next successful load create a new one.
        adapter = null;
        records.clear();

        nextPage = 1;
        refreshPage = 0;
    }

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    private XListView.IXListViewListener listViewListener = new XListView.IXListViewListener() {
        @Override
        public void onLoadMore() {
            GameRecordRequest gameRecordRequest = new GameRecordRequest(loadMoreCallback);
            gameRecordRequest.setParameter(nextPage, 30, startDate, endDate, gameId, pointType, gameName);
            gameRecordRequest.send();
        }

        @Override
        public void onRefresh() {
            GameRecordRequest gameRecordRequest = new GameRecordRequest(refreshCallback);
            // Refresh asks for page refreshPage itself, the page just before the first one held in
            // records.
            gameRecordRequest.setParameter(refreshPage, 30, startDate, endDate, gameId, pointType, gameName);
            gameRecordRequest.send();
        }
    };

    private GameRecordRequest.GameRecordListener loadMoreCallback = new GameRecordRequest.GameRecordListener() {
        @Override
        public void onSuccess(int rowCount, List<GameRecordResponse.Record> gameList) {
            // A rowCount of 0 or less means the page is empty, so loading stops; if nothing was
            // ever loaded, the empty-state text replaces the list.
            if(rowCount > 0){
                nextPage++;
                records.addAll(gameList);

                // A page with fewer than 30 rows is taken as the last one, so pulling up is
                // switched off.
                if(rowCount < 30){
                    listView.setPullLoadEnable(false);
                }

                // keep at most 50 pages loaded; drop the oldest page
                if(nextPage - refreshPage > 50){
                    refreshPage++;
                    for(int i = 0; i < 30; i++){
                        records.remove(0);
                    }
                    listView.setPullRefreshEnable(true);
                }

                // A null adapter means this is the first successful load, so the adapter is
                // created here instead of being notified.
                if(adapter == null){
                    refreshPage = 0;
                    initAdapter();
                }else {
                    adapter.notifyDataSetChanged();
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }
            }else{
                listView.setPullLoadEnable(false);

                if(records.size() == 0){
                    listView.setVisibility(View.GONE);
                    noRecordView.setVisibility(View.VISIBLE);
                }
            }

            // Progress is dismissed on every success path, including the first load started in
            // onAfterCreate.
            dismissProgress();
        }

        @Override
        public void onError(String message) {
            Logger.error("receive get game record detail response Error:\n" + message);

            // 異常訊息
            dismissProgress();
            // Any failure hides the whole list, including rows loaded earlier, and shows the
            // empty-state text.
            listView.setVisibility(View.GONE);
            noRecordView.setVisibility(View.VISIBLE);
        }
    };

    private GameRecordRequest.GameRecordListener refreshCallback = new GameRecordRequest.GameRecordListener() {
        @Override
        public void onSuccess(int rowCount, List<GameRecordResponse.Record> gameList) {
            // Decrementing first keeps the rule that the window starts at page refreshPage+1 once
            // the fetched page is put in front.
            refreshPage--;

            // The held rows are copied aside, the shared list is cleared and then refilled with
            // the new page first, so the adapter keeps the same list object.
            List<GameRecordResponse.Record> newList = new ArrayList<GameRecordResponse.Record>();
            newList.addAll(records);
            records.clear();
            records.addAll(gameList);
            records.addAll(newList);

            // The rows of the last page (page nextPage-1), the only page that may hold fewer than
            // 30, are dropped to keep the window size. Example:
            // window 2..50 refreshed with page 1 becomes 1..49, and nextPage returns to 50.
            int lastPageSize = records.size() % 30;
            // Example: 49 full pages plus a last page of 12 rows give 1482 rows, and 1482 % 30 is
            // 12, so 12 rows are removed. A remainder of 0 means the last page was full, so 30
            // rows are removed.
            if(lastPageSize == 0){
                lastPageSize = 30;
            }
            for(int i = 0; i < lastPageSize; i++){
                records.remove(records.size() - 1);
            }
            nextPage--;
            // The dropped page can be loaded again.
            listView.setPullLoadEnable(true);

            // Once page 1 is back at the top nothing lies before it, so pull-to-refresh is
            // switched off.
            if(refreshPage == 0){
                listView.setPullRefreshEnable(false);
            }

            adapter.notifyDataSetChanged();
            listView.stopRefresh();
            listView.stopLoadMore();

            dismissProgress();
        }

        @Override
        public void onError(String message) {
            Logger.error("receive get game record detail response Error:\n" + message);

            // 異常訊息
            dismissProgress();
            listView.setVisibility(View.GONE);
            noRecordView.setVisibility(View.VISIBLE);
        }
    };
}
