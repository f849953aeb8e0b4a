/*
 * Shows a paged list of table-game point records for the game id, point type and date range read
 * from the launching intent. onAfterCreate loads page 1 through TableGameRecordRequest; when
 * gameId is 0 it makes no request and shows an empty list. Pull-up and pull-down replies go to
 * loadMoreCallback and refreshCallback. Both callbacks skip records whose type equals one fixed
 * string, edit the shared records list in place, and move nextPage and prevPage to keep a window
 * of at most 50 pages. pageCounts holds how many rows each page kept after that filter, so a trim
 * removes exactly one page's rows from either end.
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
import android.widget.TextView;

import app.base.BaseActivity;

import com.sgt.apk.R;

import data.TableGameRecordResponse;

import java.util.ArrayList;
import java.util.List;

import listener.ClickListenerAdapter;

import me.maxwin.view.XListView;

import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.request.TableGameRecordRequest;

import app.util.Logger;
import app.util.ScreenScale;

public class TableGameDetailActivity extends BaseActivity {

    /**
     * Shared with the adapter by reference and only changed in place, so the adapter always sees
     * the current rows.
     */
    private List<TableGameRecordResponse.TableGameRecord> records = new ArrayList<>();
    /**
     * With prevPage, bounds the window: pages prevPage+1 through nextPage-1 are held, and
     * pageCounts has one entry for each of them.
     */
    private int nextPage = 1;
    private int prevPage = 0;
    /**
     * Rows kept from each page in the window, front page first.
     */
    private List<Integer> pageCounts = new ArrayList<>();
    private String gameName = null;
    /**
     * Defaults to 2 when the intent has no PointType extra. It is sent unchanged with every
     * request.
     */
    private int pointType = 2;
    private String startDate = null;
    private String endDate = null;
    /**
     * Stays -999 if the intent has no GameID extra. A value of 0 hides the header line and skips
     * loading.
     */
    private int gameId = -999;

    private XListView listView;
    private TextView emptyView;

    private TableGameRecordAdapter adapter;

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
        setTitleResId(R.string.table_game_record_detail_title);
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
        gameNameView.setPadding(0, (int) ((double) getResources().getDimension(R.dimen.common_margin_normal)
                /ScreenScale.getScale()), 0, 0);
        // For gameId 0 the game-name line is hidden, which leaves an empty header.
        if (gameId == 0) {
            gameNameView.setVisibility(View.GONE);
        }
        LinearLayout headerContainer = new LinearLayout(this);
        headerContainer.setLayoutParams(gameNameViewParam);
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        headerContainer.addView(gameNameView);
        ViewScaler.scaleViewHierarchy(headerContainer, ScreenScale.getScale());

        listView = (XListView) findViewById(R.id.onlyXList_lv_myList);
        // Added as a non-selectable header before initAdapter calls setAdapter, as ListView
        // requires on older platform versions.
        listView.addHeaderView(headerContainer, null, false);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(xListViewListener);
    }

    private void initAdapter() {
        adapter = new TableGameRecordAdapter(TableGameDetailActivity.this, records);
        listView.setAdapter(adapter);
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

        // gameId 0 sends no request. Pull-up is turned off and the adapter is attached to the
        // empty list.
        if (gameId == 0) {
            listView.setPullLoadEnable(false);
            initAdapter();
        } else {
            showProgress(getString(R.string.progress_message_loading));
            TableGameRecordRequest request = new TableGameRecordRequest(loadMoreCallback);
            // The page size of 30 must match the 30 used by the callbacks' last-page
            // check.
            request.setParameter(nextPage, 30,
                    startDate, endDate, gameId, pointType);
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
            // Pull-down is enabled only while prevPage is at least 1, so this fetches the page
            // just before the window.
            TableGameRecordRequest request = new TableGameRecordRequest(refreshCallback);
            request.setParameter(prevPage, 30,
                    startDate, endDate, gameId, pointType);
            request.send();
        }

        // pull up: fetch the next page
        @Override
        public void onLoadMore() {
            TableGameRecordRequest request = new TableGameRecordRequest(loadMoreCallback);
            request.setParameter(nextPage, 30,
                    startDate, endDate, gameId, pointType);
            request.send();
        }
    };

    private TableGameRecordRequest.TableGameRecordRequestCallback loadMoreCallback =
            new TableGameRecordRequest.TableGameRecordRequestCallback() {

        @Override
        public void onSuccess(int totalRecord, List<TableGameRecordResponse.TableGameRecord> result) {
            if (totalRecord > 0) {
                nextPage++;
                // Remembers the size before adding, so the number of rows this page kept after
                // filtering can be counted.
                int before = records.size();
                for (TableGameRecordResponse.TableGameRecord record : result) {
                    // Records with this type value are left out, so a page can add fewer than 30
                    // rows, or none at all.
                    if(!record.type.equals("總點數異動")) {
                    	records.add(record);
                    }
                }
                
                // Adds one entry per loaded page, keeping pageCounts aligned with the pages in the
                // window.
                pageCounts.add(records.size() - before);

                // A count below 30 is taken as the last page, so pull-up is turned off.
                if (totalRecord < 30) {
                    listView.setPullLoadEnable(false);
                }

                // Caps the window. After page 50, 51 - 0 > 50, so prevPage becomes 1 and the first
                // page's rows are removed from the front.
                if (nextPage - prevPage > 50) {
                    prevPage++;
                    // Removes exactly the rows the front page kept, for example 27 if three of its
                    // 30 records were filtered out.
                    int dropped = pageCounts.remove(0);
                    for (int i = 0; i < dropped; i++) {
                        records.remove(0);
                    }
                    listView.setPullRefreshEnable(true);
                }

                // The first successful load creates the adapter and resets prevPage to 0; no pull
                // is active yet, so the stop calls are skipped.
                if (adapter == null) {
                    prevPage = 0;
                    initAdapter();
                } else {
                    adapter.notifyDataSetChanged();
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }
            } else {
                // A zero count ends paging. The empty view replaces the list only when no rows are
                // loaded.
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
            Logger.error("receive get table game record detail response Error:\n" +
                    msg);
            dismissProgress();
            // Any error hides the list and shows the empty view, even when rows were already on
            // screen.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    };

    private TableGameRecordRequest.TableGameRecordRequestCallback refreshCallback =
            new TableGameRecordRequest.TableGameRecordRequestCallback() {

        @Override
        public void onSuccess(int totalRecord, List<TableGameRecordResponse.TableGameRecord> result) {
            // Reverses one trim step: the fetched page goes in front, the last page's rows come off
            // the end, and nextPage steps back.
            prevPage--;

            // Copying into temp and clearing keeps the list object the adapter holds, while the
            // fetched page goes in front.
            List<TableGameRecordResponse.TableGameRecord> temp = new ArrayList<>();
            temp.addAll(records);
            records.clear();
            for (TableGameRecordResponse.TableGameRecord record : result) {
                if(!record.type.equals("總點數異動")) {
                	records.add(record);
                }
            }
            // Rows the fetched page contributes after filtering; this becomes the new front entry
            // of pageCounts.
            int kept = records.size();
            records.addAll(temp);

            // The last page's kept count tells how many rows to take off the end. Example: with
            // nextPage 51, prevPage 1 and 49 entries, the refresh leaves prevPage 0 and nextPage
            // 50 with 49 entries, covering pages 1 to 49.
            int dropped = pageCounts.remove(pageCounts.size() - 1);
            for (int i = 0; i < dropped; i++) {
                records.remove(records.size()-1);
            }
            pageCounts.add(0, kept);
            nextPage--;
            // Pull-up is enabled again so the page just cut from the end can be reloaded.
            listView.setPullLoadEnable(true);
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
            Logger.error("receive get table game record detail response Error:\n" +
                    msg);
            dismissProgress();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Binds each record in the activity's records list to one display-only row.
     */
    private class TableGameRecordAdapter extends BaseAdapter {
        private final List<TableGameRecordResponse.TableGameRecord> items;
        private final LayoutInflater inflater;

        public TableGameRecordAdapter(Context context,
                                      List<TableGameRecordResponse.TableGameRecord> items) {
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
            // The id equals the position, so it does not follow a record when trims shift rows.
            return position;
        }

        /**
         * Reuses convertView when one is given; a newly inflated row gets a holder in its tag and
         * is scaled once. Each bind sets all four fields.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            TableGameRecordResponse.TableGameRecord record = items.get(position);
            TableGameDetailViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.table_game_detail_list_item, parent, false);
                holder = new TableGameDetailViewHolder((TextView) view.findViewById(
                        R.id.gameDetailItem_tv_number), (TextView) view.findViewById(
                                R.id.gameDetailItem_tv_time),
                                (TextView) view.findViewById(R.id.gameDetailItem_tv_point),
                                (TextView) view.findViewById(R.id.gameDetailItem_tv_memo));
                view.setTag(holder);
                ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
            } else {
                holder = (TableGameDetailViewHolder) view.getTag();
            }

            // bind data to UI
            holder.numberView.setText(Integer.toString(record.number));
            holder.timeView.setText(record.time);

            // Shows grouping separators and two decimals; for example -1500 becomes -1,500.00 in a
            // locale that groups with commas.
            holder.pointView.setText(String.format("%,.2f", record.point));

            holder.memoView.setText(record.memo);

            // Negative points use c24_red_03, while zero and positive points use c67_blue_13.
            if (record.point < 0) {
                holder.pointView.setTextColor(getResources().getColor(R.color.c24_red_03));
            } else {
                holder.pointView.setTextColor(getResources().getColor(R.color.c67_blue_13));
            }
            return view;
        }
    }

    /**
     * Caches the four child views of one row so binding skips findViewById.
     */
    private class TableGameDetailViewHolder {
        private TextView numberView;
        private TextView timeView;
        private TextView pointView;
        private TextView memoView;


        public TableGameDetailViewHolder (TextView numberView,
                TextView timeView, TextView pointView, TextView memoView) {
            this.numberView = numberView;
            this.timeView = timeView;
            this.pointView = pointView;
            this.memoView = memoView;
        }
    }

}
