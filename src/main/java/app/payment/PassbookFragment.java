/*
 * Shows the user's coin balance and a paged list of passbook records, fetched 30 at a time with
 * page type 2 through PassbookRequest. onResumed clears the list and requests page 1. Pulling up
 * fetches nextPage through nextPageCallback, and pulling down fetches refreshPage through
 * refreshCallback. The two callbacks share records, nextPage and refreshPage to keep a sliding
 * window of pages: loading far enough forward drops the oldest page and enables pull-down, and a
 * pull-down puts that page back in front and drops the newest one. PassbookAdapter reads the same
 * records list and adds a title row at position 0. Tapping a record row opens LaugbeDetailActivity
 * with that record's fields.
 */
package app.payment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseFragment;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import api.PassbookApi;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.settings.LaugbeDetailActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

/**
 * Fragment class for passbook list.
 */
public class PassbookFragment extends BaseFragment {
    // Members //
    private View rootView = null;

    /**
     * Shown in place of the list whenever records is empty; updateEmptyState switches between the
     * two.
     */
    private TextView emptyView;
    private TextView balanceView;
    /**
     * Supplies the pull-down refresh and pull-up load-more gestures, which are reported to
     * loadMoreListener.
     */
    private me.maxwin.view.XListView recordList;


    /**
     * Shared with PassbookAdapter by reference, so the callbacks change it in place and then call
     * notifyDataSetChanged. It holds whole pages of 30 rows in server page order.
     */
    private List<PassbookApi.PassbookRecord> records = new ArrayList<>();
    /**
     * Page the next pull-up requests. It starts at 1, rises after each successful load, and falls
     * by one when a pull-down drops the newest page.
     */
    private int nextPage = 1;
    /**
     * Page a pull-down requests, which is the page just below the oldest page still held. A value
     * of 0 means nothing has been trimmed from the front, and pull-down stays off.
     */
    private int refreshPage = 0;
    /**
     * Passed to each request as its third parameter.
     */
    private int pageType = 2;

    /**
     * Created on the first successful load and then kept. onResumed clears records but does not
     * reset the adapter.
     */
    private PassbookAdapter adapter = null;


    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignores a tap that comes too soon after the previous one, so a double tap does not
            // open the detail screen twice.
            if (ClickGuard.isFastClick())
                return;

            // Subtracts the list's own header views and then 1 for the adapter's title row. For
            // example, with one header view, position 2 is records index 0. The title row is
            // disabled in isEnabled, so it is not clickable.
            PassbookApi.PassbookRecord item = records.get(position - recordList.getHeaderViewsCount() - 1);

            Intent intentLaugbeDetail = new Intent(getActivity(), LaugbeDetailActivity.class);
            intentLaugbeDetail.putExtra("point_type", getString(R.string.myBankBook_laugbe));

            // number,date,name,nickName,status,inPoints,outPoints,remaindPoints;
            intentLaugbeDetail.putExtra("number", item.number);
            intentLaugbeDetail.putExtra("date", item.date);
            intentLaugbeDetail.putExtra("name", item.name);
            intentLaugbeDetail.putExtra("nickname", item.nickname);
            intentLaugbeDetail.putExtra("status", item.status);
            intentLaugbeDetail.putExtra("in_point", item.inPoint);
            intentLaugbeDetail.putExtra("out_point", item.outPoint);
            intentLaugbeDetail.putExtra("remainder_point", item.remainderPoint);

            startActivity(intentLaugbeDetail);
        }
    };

    private me.maxwin.view.XListView.IXListViewListener loadMoreListener = new me.maxwin.view.XListView.IXListViewListener() {
        @Override
        public void onLoadMore() {
            // Pull-up requests the page after the newest one held, and nextPageCallback appends
            // the result.
            sgt.utils.website.request.PassbookRequest laugbeRequest = new sgt.utils.website.request.PassbookRequest(nextPageCallback);
            laugbeRequest.setParameter(nextPage, 30, pageType);
            laugbeRequest.send();
        }

        @Override
        public void onRefresh() {
            // Pull-down requests the page just before the oldest one held, and refreshCallback
            // puts the result in front.
            sgt.utils.website.request.PassbookRequest laugbeRequest = new sgt.utils.website.request.PassbookRequest(refreshCallback);
            laugbeRequest.setParameter(refreshPage, 30, pageType);
            laugbeRequest.send();
        }
    };

    private sgt.utils.website.request.PassbookRequest.PassbookListener nextPageCallback = new sgt.utils.website.request.PassbookRequest.PassbookListener() {
        @Override
        public void onError(String e) {
            // On failure, ends the load-more spinner and the progress dialog but leaves records
            // and both counters unchanged, so the next pull-up asks for the same nextPage again.
            Logger.error("receive get laugbe record response Error:\n" + e);
            PassbookFragment.this.recordList.stopLoadMore();
            // getActivity returns null once the fragment is detached, which can happen before the
            // response arrives.
            if (getActivity() != null) {
                ((NewMainActivity) getActivity()).dismissProgress();
            }
            updateEmptyState();
        }

        @Override
        public void onSuccess(int totalRecords, List<PassbookApi.PassbookRecord> recordList) {
            // A total of 0 turns load-more off and leaves records as it is.
            if (totalRecords > 0) {
                nextPage++;

                // Inside this method, recordList is the parameter and shadows the field, which is
                // why the list view is reached through PassbookFragment.this below.
                records.addAll(recordList);

                // The test uses totalRecords, not the size of the page just received. A total
                // below 30 turns pull-up off.
                if (totalRecords < 30) {//共有的紀錄小於要載入的長度 則沒有下一頁
                    PassbookFragment.this.recordList.setPullLoadEnable(false);
                }

                //取得超過50頁 則刪除第一頁資料
                if (nextPage - refreshPage > 50) {
                    // Window limit. For example, loading page 50 makes nextPage 51, and 51 - 0 >
                    // 50, so page 1's 30 rows are dropped and refreshPage becomes 1, the page a
                    // pull-down will fetch again. Each later page then drops one more page from
                    // the front.
                    refreshPage++;
                    for (int i = 0; i < 30; i++) { //移除前面資料
                        records.remove(0);
                    }
                    //開啟下拉更新
                    PassbookFragment.this.recordList.setPullRefreshEnable(true);
                }
                // Handles the first successful load since the fragment was created by building the
                // adapter over records. Later loads only notify the adapter, because it already
                // reads the same list.
                if (adapter == null) {//如果第一次拿的到資料 要初始化adapter
                    refreshPage = 0;
                    setupAdapter();
                } else {
                    adapter.notifyDataSetChanged();
                    PassbookFragment.this.recordList.stopRefresh();
                    PassbookFragment.this.recordList.stopLoadMore();
                }
            } else {
                PassbookFragment.this.recordList.setPullLoadEnable(false);
            }

            if (getActivity() != null) {
                ((NewMainActivity) getActivity()).dismissProgress();
            }
            // Runs on every outcome so the empty text and the list's visibility follow the current
            // size of records.
            updateEmptyState();
        }
    };

    private sgt.utils.website.request.PassbookRequest.PassbookListener refreshCallback = new sgt.utils.website.request.PassbookRequest.PassbookListener() {
        @Override
        public void onError(String e) {
            // On failure, leaves records, refreshPage and nextPage as they were, so the next
            // pull-down asks for the same page.
            Logger.error("receive get laugbe record response Error:\n" + e);
            if (getActivity() != null) {
                ((NewMainActivity) getActivity()).dismissProgress();
            }
            PassbookFragment.this.recordList.stopRefresh();
            updateEmptyState();
        }

        @Override
        public void onSuccess(int totalRecords, List<PassbookApi.PassbookRecord> recordList) {
            // The fetched page becomes the oldest page held, so refreshPage moves down by one.
            // nextPage moves down further on, after the newest page is dropped.
            refreshPage--;

            // Rebuilds records as the new page followed by the old contents, keeping the same list
            // object the adapter reads.
            List<PassbookApi.PassbookRecord> tempList = new ArrayList<>();
            tempList.addAll(records);
            records.clear();
            records.addAll(recordList);
            records.addAll(tempList);
            // Size of the newest page, which may be partial. For example, 1485 old rows give (1484
            // % 30) + 1 = 15 rows to drop, and 1500 give 30. With no old rows, Java's -1 % 30 is
            // -1, so the count is 0 and nothing is removed.
            int lastPageSize = (tempList.size() - 1) % 30 + 1;
            for (int i = 0; i < lastPageSize; i++) { //移除後面資料
                records.remove(records.size() - 1);
            }
            // The dropped page must be fetched again, so nextPage points back at it and pull-up is
            // turned on again.
            nextPage--;
            PassbookFragment.this.recordList.setPullLoadEnable(true);

            //沒有資料可以更新
            if (refreshPage == 0) {
                // refreshPage 0 means page 1 is held again, so there is no earlier page for a
                // pull-down to fetch.
                PassbookFragment.this.recordList.setPullRefreshEnable(false);
            }

            adapter.notifyDataSetChanged();
            PassbookFragment.this.recordList.stopRefresh();
            PassbookFragment.this.recordList.stopLoadMore();
            if (getActivity() != null) {
                ((NewMainActivity) getActivity()).dismissProgress();
            }
        }
    };

    /**
     * Looks up the views inside rootView. The list starts with pull-up on and pull-down off,
     * because onResumed loads page 1 and nothing comes before it.
     */
    private void initViews() {
        emptyView = rootView.findViewById(R.id.laugbe_tv_noRecord);
        balanceView = rootView.findViewById(R.id.laugbe_tv_coin);

        // Setup record list //
        recordList = ((me.maxwin.view.XListView) rootView.findViewById(R.id.laugbe_lv_record));
        recordList.setPullLoadEnable(true);
        recordList.setPullRefreshEnable(false);
        recordList.setXListViewListener(loadMoreListener);
        recordList.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Hands records itself to the adapter, so later in-place changes appear after
     * notifyDataSetChanged.
     */
    private void setupAdapter() {
        // Give the list view a adapter //
        adapter = new PassbookAdapter(getContext(), records);
        recordList.setAdapter(adapter);
    }

    /**
     * Decides from records only. The adapter's extra title row is not counted, so an empty records
     * list shows the empty text instead of a list holding only the title.
     */
    private void updateEmptyState() {
        if (records.size() == 0) {
            recordList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recordList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResumed() {
        // Reads the balance from the shared user model on every resume and shows it with two
        // decimals, so 1234.5 appears as 1234.50.
        balanceView.setText(String.format("%.2f", ModelHelper.getDouble(GlobalModel.UserKeys.coinBalance)));
        // Each resume starts over: it clears the window, resets both page counters and the pull
        // gestures, then requests page 1 through nextPageCallback, which appends it to the now
        // empty list.
        records.clear();
        nextPage = 1;
        refreshPage = 0;
        updateEmptyState();
        recordList.setPullLoadEnable(true);
        recordList.setPullRefreshEnable(false);
        ((NewMainActivity) getActivity()).showProgress(getString(R.string.progress_message_loading));
        sgt.utils.website.request.PassbookRequest laugbeRequest = new sgt.utils.website.request.PassbookRequest(nextPageCallback);
        laugbeRequest.setParameter(nextPage, 30, pageType);
        laugbeRequest.send();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_passbook;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is built and set up only once and reused whenever the view is recreated, so the
        // list and its state carry over.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            // When the service is marked unavailable, the list views are neither looked up nor
            // wired.
            if (!isServiceUnavailable()) {
                initViews();
            }
        }
        // Detaches the cached view from its previous parent before returning it, because a view
        // can belong to only one parent.
        ViewGroup vg = ((ViewGroup) rootView.getParent());
        if (vg != null) {
            vg.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Shows a title row at position 0 followed by one row per record, so position p maps to items
     * index p - 1. Both kinds of row use one layout. getView therefore resets every setting that
     * differs between them, because a recycled view may come from either kind.
     */
    private class PassbookAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private List<PassbookApi.PassbookRecord> items;

        private class ViewHolder {
            private TextView numberText;
            private TextView nameText;
            private TextView pointsText;
            private ImageView arrowImage;
            private TextView dividerView;

            public ViewHolder(TextView numberText,
                              TextView nameText,
                              TextView pointsText,
                              ImageView arrowImage,
                              TextView dividerView) {
                this.numberText = numberText;
                this.nameText = nameText;
                this.pointsText = pointsText;
                this.arrowImage = arrowImage;
                this.dividerView = dividerView;
            }
        }

        public PassbookAdapter(Context context, List<PassbookApi.PassbookRecord> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            // Adds one position for the title row.
            return items.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The title row cannot be clicked. Every other row uses the base behavior.
         */
        @Override
        public boolean isEnabled(int position) {
            if (position == 0) {
                return false;
            } else {
                return super.isEnabled(position);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Inflates a new row only when there is nothing to recycle. The holder is kept in the
            // view's tag, so a reused row skips the view lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.laugbe_list_item, parent, false);

                viewHolder = new ViewHolder((TextView) convertView.findViewById(R.id.laugbeItem_tv_number),
                        (TextView) convertView.findViewById(R.id.laugbeItem_tv_status),
                        (TextView) convertView.findViewById(R.id.laugbeItem_tv_points),
                        (ImageView) convertView.findViewById(R.id.laugbeItem_iv_arrow),
                        (TextView) convertView.findViewById(R.id.laugbeItem_tv_divider));

                convertView.setTag(viewHolder);
                // Scales the row once, when it is created, so a recycled row is not scaled a
                // second time.
                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (position == 0) {
                viewHolder.numberText.setText(R.string.laugbe_number);
                // Title row: column captions in the button text size, each then scaled to the
                // screen.
                viewHolder.numberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_system_button));
                ViewScaler.scaleText(viewHolder.numberText, ScreenScale.getScale());
                viewHolder.nameText.setText(R.string.laugbe_nameAndStatus);
                viewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_system_button));
                ViewScaler.scaleText(viewHolder.nameText, ScreenScale.getScale());

                String pointsString = getString(R.string.laugbe_inAndOut);

                // Colors the caption by the fixed character ranges 0-2, 2-5 and 5-7. setSpan
                // throws if a range runs past the end, so the laugbe_inAndOut string needs at
                // least 7 characters.
                SpannableString spanString = new SpannableString(pointsString);
                // In
                spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c17_blue_02)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // /
                spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c2_black_01)), 2, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Out
                spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c8_red_01)), 5, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                viewHolder.pointsText.setText(spanString);
                viewHolder.pointsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_system_button));
                ViewScaler.scaleText(viewHolder.pointsText, ScreenScale.getScale());

                viewHolder.pointsText.setGravity(Gravity.CENTER);

                // INVISIBLE rather than GONE keeps the arrow's space in the row layout.
                viewHolder.arrowImage.setVisibility(View.INVISIBLE);


                // The title caption may wrap. Record rows switch back to single line below.
                viewHolder.nameText.setSingleLine(false);
            } else {
                // Record rows are offset by one because of the title row.
                PassbookApi.PassbookRecord item = items.get(position - 1);

                viewHolder.numberText.setText(String.valueOf(item.number));
                viewHolder.numberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_system_button));
                ViewScaler.scaleText(viewHolder.numberText, ScreenScale.getScale());
                viewHolder.nameText.setEllipsize(TextUtils.TruncateAt.END);

                viewHolder.nameText.setSingleLine(true);

                viewHolder.nameText.setText(item.name + "\n" + item.status);
                // If name and status together are under 20 characters, the larger hint size is
                // used, for example 8 + 6 = 14. Longer text uses the mini size. Both fields must
                // be non-null, because length() is called on them.
                if (item.name.length() + item.status.length() < 20) {
                    viewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_passbook_hint));
                    ViewScaler.scaleText(viewHolder.nameText, ScreenScale.getScale());
                } else {
                    viewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_mini));
                    ViewScaler.scaleText(viewHolder.nameText, ScreenScale.getScale());
                }

                // Right-aligns the amount and centers it vertically, replacing the centered
                // gravity that a recycled title row may still carry.
                viewHolder.pointsText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                viewHolder.pointsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
                ViewScaler.scaleText(viewHolder.pointsText, ScreenScale.getScale());
                // A positive inPoint shows as an incoming amount in blue. Otherwise outPoint is
                // shown in red with a leading minus, so 1234.5 becomes -1,234.50. Grouping and
                // decimal marks follow the default locale.
                if (item.inPoint > 0) {
                    viewHolder.pointsText.setText(String.format("%,.2f", item.inPoint));
                    viewHolder.pointsText.setTextColor(getResources().getColor(R.color.c17_blue_02));
                } else {
                    viewHolder.pointsText.setText(String.format("-%,.2f", item.outPoint));
                    viewHolder.pointsText.setTextColor(getResources().getColor(R.color.c8_red_01));
                }

                // Shows the arrow again after a recycled title row has hidden it.
                viewHolder.arrowImage.setVisibility(View.VISIBLE);

            }

            convertView.setBackgroundColor(Color.TRANSPARENT);

            // Hides the divider on the last row, whose position equals items.size() because of the
            // title row offset. When there are no records, that last row is the title row itself.
            if (position != items.size()) {
                viewHolder.dividerView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dividerView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
