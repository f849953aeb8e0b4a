/*
 * Shows the user's passbook record list with the coin balance, fetching records from the server 30
 * per page through PassbookRequest and letting the user open any record in LaugbeDetailActivity.
 * onAfterCreate fetches page 1 through loadMoreCallback, which builds the adapter on its first
 * success. Later pull-up loads and pull-down refreshes go through listListener to the two
 * callbacks. The records list is shared with the adapter and edited in place. Together with
 * nextPage and prevPage it forms a sliding window of at most 50 pages: the oldest page is dropped
 * as a new one is appended, and a refresh brings it back while dropping the newest.
 */
package sgt.o8app.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseActivity;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import api.PassbookApi.PassbookRecord;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.PassbookRequest;
import sgt.utils.website.request.PassbookRequest.PassbookListener;

public class LaugbeActivity extends BaseActivity {
    /**
     * Holds the records of pages prevPage+1 to nextPage-1 in server order; the adapter keeps this
     * same list object, so it is only ever changed in place.
     */
    private List<PassbookRecord> records;
    /**
     * The page the next load-more asks for; starts at 1 and rises by one per non-empty page.
     */
    private int nextPage;
    private int prevPage; //紀錄 list header 頁碼
    private int sortType;

    private TextView noRecordView;
    private TextView coinView;
    private XListView recordList;
    private RecordAdapter adapter;

    private View.OnClickListener backClickListener;
    private AdapterView.OnItemClickListener itemClickListener;
    private XListView.IXListViewListener listListener;

    private PassbookListener loadMoreCallback;
    private PassbookListener refreshCallback;

    public LaugbeActivity() {
        records = new ArrayList<>();
        // Page 1 is the first page fetched, and prevPage 0 means no page has been dropped from the
        // top, so there is nothing to refresh.
        nextPage = 1;
        prevPage = 0;
        // Passed unchanged as the third request parameter of every page request.
        sortType = 2;

        adapter = null;

        backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is also handed to the title bar, so it checks the id and only the
                // back button closes the screen.
                switch (v.getId()) {
                    case R.id.topbar_btn_back:
                        finish();
                        break;

                    default:
                        break;
                }
            }
        };

        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // skip the list headers and the column title row
                int correctPosition = position - recordList.getHeaderViewsCount() - 1;

                // correctPosition indexes records directly, matching the position - 1 offset
                // RecordAdapter.getView applies for its title row.
                PassbookRecord currentRecord = records.get(correctPosition);

                Intent i = new Intent(LaugbeActivity.this, LaugbeDetailActivity.class);
                // The detail screen uses this as its title; the other keys are read back under the
                // same names in LaugbeDetailActivity.onAfterCreate.
                i.putExtra("point_type", getString(R.string.myBankBook_laugbe));
                i.putExtra("number", currentRecord.number);
                i.putExtra("date", currentRecord.date);
                i.putExtra("name", currentRecord.name);
                i.putExtra("nickname", currentRecord.nickname);
                i.putExtra("status", currentRecord.status);
                i.putExtra("in_point", currentRecord.inPoint);
                i.putExtra("out_point", currentRecord.outPoint);
                i.putExtra("remainder_point", currentRecord.remainderPoint);
                startActivity(i);
            }
        };

        listListener = new XListView.IXListViewListener() {
            @Override
            public void onLoadMore() {
                PassbookRequest request = new PassbookRequest(loadMoreCallback);
                // The page size 30 here is the same 30 the callbacks use to spot the last page and
                // to trim the window, so these numbers must change together.
                request.setParameter(nextPage, 30, sortType);
                request.send();
            }

            @Override
            public void onRefresh() {
                PassbookRequest request = new PassbookRequest(refreshCallback);
                // Refresh is only enabled once prevPage is at least 1, so this asks for the page
                // just above the first one held.
                request.setParameter(prevPage, 30, sortType);
                request.send();
            }
        };

        loadMoreCallback = new PassbookListener() {

            @Override
            public void onError(final String errorMsg) {
                Logger.error("receive get laugbe record response Error:\n" + errorMsg);

                // On failure the page counters and records stay unchanged, so the next pull-up
                // retries the same page.
                dismissProgress();
                recordList.stopLoadMore();
            }

            @Override
            public void onSuccess(int records_count, List<PassbookRecord> records) {
                if (records_count > 0) {
                    nextPage++; // for loadMore
                    LaugbeActivity.this.records.addAll(records);

                    // A page shorter than 30 can only be the last one, so pulling up is turned
                    // off.
                    if (records_count < 30) {
                        recordList.setPullLoadEnable(false);
                    }

                    // once more than 50 pages are loaded, drop the oldest 30 records
                    if ((nextPage - prevPage) > 50) {
                        // Example: with prevPage 0, loading page 50 makes nextPage 51, a
                        // difference of 51. prevPage becomes 1 and page 1's 30 records are removed
                        // from the front, so the next refresh asks for page 1. Removing exactly 30
                        // is correct because every page but the last is full.
                        prevPage++; // for refresh
                        for (int i = 0; i < 30; i++) {
                            LaugbeActivity.this.records.remove(0);
                        }
                        // Pull-down is enabled so the dropped page can be fetched again through
                        // refreshCallback.
                        recordList.setPullRefreshEnable(true);
                    }

                    // A null adapter means this is the first successful load. The adapter is built
                    // over records and attached here, and prevPage is put back to 0.
                    if (adapter == null) {
                        prevPage = 0;
                        setupAdapter();
                    }
                    else {
                        adapter.notifyDataSetChanged();
                        recordList.stopRefresh();
                        recordList.stopLoadMore();
                    }
                }
                else {
                    // An empty page means no more data, so pulling up is turned off; the counters
                    // stay where they are.
                    recordList.setPullLoadEnable(false);
                }

                dismissProgress();
            }

        };

        refreshCallback = new PassbookListener() {

            @Override
            public void onError(final String errorMsg) {
                Logger.error("receive get laugbe record response Error:\n" + errorMsg);

                dismissProgress();

                // A failed refresh keeps the loaded records on screen and only ends the refresh.
                recordList.stopRefresh();
            }

            @Override
            public void onSuccess(int response_records_count, List<PassbookRecord> latestRecords) {
                // Moves the window up by one page, so both page counters drop by 1. For example,
                // prevPage 1 and nextPage 51 (pages 2 to 49) become prevPage 0 and nextPage 50
                // (pages 1 to 49).
                // All pages of the window but the last hold 30 records; the last may hold fewer.
                int lastPageSize = records.size() - (nextPage - prevPage - 2) * 30;
                prevPage--; // for refresh

                // records cannot be replaced, because the adapter holds this list object. A copy
                // is taken so the list can be cleared and refilled with the refreshed page first.
                List<PassbookRecord> th = new ArrayList<>();
                th.addAll(records);

                records.clear();
                records.addAll(latestRecords);

                records.addAll(th);

                // The records of the one page removed from the end of the window are dropped.
                for (int i = 0; i < lastPageSize; i++) {
                    records.remove(records.size() - 1);
                }
                // The tail page is no longer held, so the next load-more asks for it again and
                // pulling up is re-enabled.
                nextPage--; // for loadMore
                recordList.setPullLoadEnable(true);

                // At prevPage 0 the window starts at page 1 and nothing above it can be fetched.
                if (prevPage == 0) {
                    recordList.setPullRefreshEnable(false);
                }
                adapter.notifyDataSetChanged();
                recordList.stopRefresh();
                recordList.stopLoadMore();

                dismissProgress();
            }

        };
    }

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_laugbe;
    }

    @Override
    protected void onAfterCreate() {
        // The title bar and views must be set up before the request is sent, since the callbacks
        // touch recordList and dismissProgress.
        initTitleBar();
        initViews();

        //送伺服器get Laugbe record
        showProgress(getString(R.string.progress_message_loading));

        // Fetches page 1. initViews must already have run, because the callback uses recordList.
        PassbookRequest request = new PassbookRequest(loadMoreCallback);
        request.setParameter(nextPage, 30, sortType);
        request.send();
    }

    private void initViews() {
        noRecordView = (TextView) findViewById(R.id.laugbe_tv_noRecord);
        coinView = (TextView) findViewById(R.id.laugbe_tv_coin);
        // The balance is read once when the screen is built and shown with two decimals; it is not
        // updated by the list requests.
        coinView.setText(String.format("%.2f", ModelHelper.getDouble(GlobalModel.UserKeys.coin)));

        //make header and footer
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT,
            (int) getResources().getDimension(R.dimen.common_margin_normal));

        // A blank strip one common margin high, scaled to the screen, that pads the top of the
        // list.
        View listHeaderFooter = new View(this);
        listHeaderFooter.setLayoutParams(params);
        ViewScaler.scaleViewHierarchy(listHeaderFooter, ScreenScale.getScale());

        View listFooter = new View(this);
        listFooter.setLayoutParams(new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT,
            (int) getResources().getDimension(R.dimen.common_margin_normal)));
        ViewScaler.scaleViewHierarchy(listFooter, ScreenScale.getScale());

        recordList = (XListView) findViewById(R.id.laugbe_lv_record);
        // The spacers are added with no data and are not selectable. Header and footer each have
        // their own View instance.
        recordList.addHeaderView(listHeaderFooter, null, false);
        recordList.addFooterView(listFooter, null, false);

        // Pull-up starts on for page 2. Pull-down stays off until loadMoreCallback drops a page
        // from the top.
        recordList.setPullLoadEnable(true);
        recordList.setPullRefreshEnable(false); //不允許下拉更新
        recordList.setXListViewListener(listListener);
        recordList.setOnItemClickListener(itemClickListener);
    }

    private void initTitleBar() {
        setTitleResId(R.string.myBankBook_laugbe);
        setBackClickListener(backClickListener);
        setNextVisible(false);
    }

    private void setupAdapter()
    {
        // The adapter wraps the activity's own records list, so the in-place edits in the
        // callbacks show up after notifyDataSetChanged.
        adapter = new RecordAdapter(this, records);
        recordList.setAdapter(adapter);
    }

    private class RecordViewHolder {
        private TextView numberView;
        private TextView statusView;
        private TextView pointsView;
        private ImageView arrowView;

        public RecordViewHolder(TextView numberView, TextView statusView, TextView pointsView,
                                ImageView arrowView) {
            this.numberView = numberView;
            this.statusView = statusView;
            this.pointsView = pointsView;
            this.arrowView = arrowView;
        }
    }

    /**
     * Row 0 is a column-title row built from string resources. Rows 1 to n show records 0 to n-1.
     * The title row is disabled so it cannot be clicked.
     */
    private class RecordAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<PassbookRecord> items;

        public RecordAdapter(Context c, List<PassbookRecord> items) {
            inflater = LayoutInflater.from(c);
            this.items = items;
        }

        public int getCount() {
            // The extra row is the title row; with no records the count is 1 and only the title is
            // drawn, with the single-item background.
            return items.size() + 1;
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position == 0) {// disallow first line
                return false;
            } else {
                return super.isEnabled(position);
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            RecordViewHolder holder;

            // A new row is inflated only when no recycled view is offered. Its views are looked up
            // once, kept in the holder set as the tag, and scaled once.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.laugbe_list_item, parent, false);

                holder = new RecordViewHolder(
                        (TextView) convertView.findViewById(R.id.laugbeItem_tv_number),
                        (TextView) convertView.findViewById(R.id.laugbeItem_tv_status),
                        (TextView) convertView.findViewById(R.id.laugbeItem_tv_points),
                        (ImageView) convertView.findViewById(R.id.laugbeItem_iv_arrow));

                convertView.setTag(holder);

                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            } else {
                holder = (RecordViewHolder) convertView.getTag();
            }

            if (position == 0) {
                holder.numberView.setText(R.string.laugbe_number);
                holder.numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.text_system_button));
                ViewScaler.scaleText(holder.numberView, ScreenScale.getScale());

                holder.statusView.setText(R.string.laugbe_nameAndStatus);
                holder.statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.text_system_button));
                ViewScaler.scaleText(holder.statusView, ScreenScale.getScale());

                // The three spans color characters 0–1, 2–4 and 5–6 of the label blue, black and
                // red, the same blue and red used for in and out amounts. The label must be at
                // least 7 characters long or setSpan throws.
                SpannableString str = new SpannableString(getString(R.string.laugbe_inAndOut));
                str.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.c17_blue_02)), 0, 2,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.c2_black_01)), 2, 5,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.c8_red_01)), 5, 7,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.pointsView.setText(str);
                holder.pointsView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.text_system_button));
                ViewScaler.scaleText(holder.pointsView, ScreenScale.getScale());

                holder.pointsView.setGravity(Gravity.CENTER);

                // INVISIBLE keeps the arrow's space, so the title columns line up with the record
                // rows below.
                holder.arrowView.setVisibility(View.INVISIBLE);
            }
            else {
                int correctPosition = position - 1;

                PassbookRecord u = items.get(correctPosition);

                holder.numberView.setText(String.valueOf(u.number));
                holder.numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.text_system_button));
                ViewScaler.scaleText(holder.numberView, ScreenScale.getScale());

                holder.statusView.setText(u.name + "\n" + u.status);

                // Combined text under 20 characters uses the larger hint size, otherwise the mini
                // size. For example, a name of 8 and a status of 10 characters (18) gets the hint
                // size.
                if (u.name.length() + u.status.length() < 20) {
                    holder.statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.text_passbook_hint));
                    ViewScaler.scaleText(holder.statusView, ScreenScale.getScale());
                }
                else {
                    holder.statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.text_size_mini));
                    ViewScaler.scaleText(holder.statusView, ScreenScale.getScale());
                }

                // A recycled view may come from the title row, so gravity, size, color and arrow
                // visibility are all set again on every record row.
                holder.pointsView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                holder.pointsView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.text_size_small));
                ViewScaler.scaleText(holder.pointsView, ScreenScale.getScale());

                // A positive inPoint is shown in blue. Otherwise outPoint is shown in red with a
                // leading minus; for example, outPoint 1500 becomes "-1,500.00" in a locale that
                // groups with commas.
                if (u.inPoint > 0) {
                    holder.pointsView.setText(String.format("%,.2f", u.inPoint));
                    holder.pointsView.setTextColor(getResources().getColor(R.color.c17_blue_02));
                }
                else {
                    holder.pointsView.setText(String.format("-%,.2f", u.outPoint));
                    holder.pointsView.setTextColor(getResources().getColor(R.color.c8_red_01));
                }
                holder.arrowView.setVisibility(View.VISIBLE);
            }

            // Backgrounds depend on position so the rows form one rounded block: the top and
            // bottom rows get the end pieces and the rest get the middle piece.
            if (getCount() == 1) {
                convertView.setBackgroundResource(R.drawable.common_selector_lv_single_item);
            } else if (position == 0) {
                convertView.setBackgroundResource(R.drawable.common_selector_lv_top);
            } else if (position == getCount() - 1) {
                convertView.setBackgroundResource(R.drawable.common_selector_lv_bottom);
            } else {
                convertView.setBackgroundResource(R.drawable.common_selector_lv_center);
            }

            return convertView;
        }
    }
}
