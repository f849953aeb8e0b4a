/*
 * Shows the detail lines of one transfer, picked by the "transfer_no" int extra, in a
 * non-clickable two-column list. onAfterCreate sends a TransferDetailRequest behind a progress
 * indicator. On success the response replaces records, and bindList builds a header row of the two
 * column titles followed by one row per item; DetailAdapter then styles each row by its position.
 * A missing or negative id ends the activity at once, and a request error ends it after a toast.
 */
package sgt.o8app.ui.bank;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import websitedata.TransferDetailData;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.request.TransferDetailRequest;

public class TransferDetailActivity extends BaseActivity {

    private ListView listView = null;
    /**
     * String resources for the header row: index 0 labels the left time column and index 1 the
     * right detail column.
     */
    private int[] titleIds = {R.string.transferDetail_timeTitle, R.string.transferDetail_detailTitle};
    /**
     * Empty until the request succeeds; the success callback then replaces it with the response
     * list.
     */
    private List<TransferDetailData.TransferDetailItem> records = new ArrayList<>();

    //一般資訊與按鈕
    private View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the back button's id ends the activity; any other view passed in is ignored.
            if (v.getId() == R.id.topbar_btn_back) {
                //返回前頁
                finish();
            }
        }
    };

    /**
     * 每一筆資料
     */
    private final class DetailItem {
        /**
         * Left-column text: the column title in the header row, the time in detail rows.
         */
        String title;
        /**
         * Right-column text: the column title in the header row, the memo in detail rows.
         */
        String value;
    }

    private void initTopBar(){
        // The same thin margin height is used for the header and footer spacer views, so the list
        // has equal empty space above and below its rows.
        int topbar_tabHeight = (int)getResources().getDimension(R.dimen.common_margin_thin);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, topbar_tabHeight);
        View paddingView = new View(this);
        paddingView.setLayoutParams(layoutParams);
        // Scaled like the rows, so the spacer keeps its size relative to them on every screen.
        ViewScaler.scaleViewHierarchy(paddingView, ScreenScale.getScale());

        listView = (ListView)findViewById(R.id.onlyList_lv_myList);
        // Passing false for isSelectable keeps the spacer from being clicked or selected, matching
        // the adapter's disabled rows.
        listView.addHeaderView(paddingView, null, false);
        View footerPaddingView = new View(this);
        footerPaddingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, topbar_tabHeight));
        ViewScaler.scaleViewHierarchy(footerPaddingView, ScreenScale.getScale());
        listView.addFooterView(footerPaddingView, null, false);
    }

    private void setupTopBar(){
        //設定標題與返回按鈕事件
        setTitleResId(R.string.transfer_record);
        setBackClickListener(backButtonListener);
        setNextVisible(false);
    }

    //呼叫Class的Adapter來生成List
    private void bindList() {
        // Row 0 is always the column-title row, so the list holds records.size() + 1 rows and
        // never fewer than one.
        List<DetailItem> data = new ArrayList<>();
        DetailItem title = new DetailItem();
        title.title = getString(titleIds[0]);
        title.value = getString(titleIds[1]);
        data.add(title);
        //取得轉帳明細加入清單
        for(TransferDetailData.TransferDetailItem item : records){
            DetailItem mail = new DetailItem();
            // Only the first whitespace becomes a line break, so a time made of two
            // space-separated parts shows on two lines and any later spaces stay. The memo
            // likewise breaks only at its first full-width semicolon, so "a；b；c" becomes "a" and
            // then "b；c" on the next line.
            mail.title = item.time.replaceFirst("\\s","\n");
            mail.value = item.memo.replaceFirst("；","\n");
            data.add(mail);
        }
        // Each call creates a new adapter, which replaces any earlier one.
        listView.setAdapter(new DetailAdapter(this, data));
    }

    //設定每列樣式
    private class DetailAdapter extends BaseAdapter {
        private final List<DetailItem> items;
        private final LayoutInflater inflater;
        private class ItemViewHolder {
            private TextView dateView;
            private TextView memoView;

            public ItemViewHolder(TextView ltv, TextView rtv) {
                dateView = ltv;
                memoView = rtv;
            }
        }

        public DetailAdapter(Context context, List<DetailItem> data) {
            this.inflater = LayoutInflater.from(context);
            this.items = data;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row, header included, is disabled, so no row can be clicked or selected.
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the items carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DetailItem item = (DetailItem) getItem(position);
            ItemViewHolder holder;
            // A new row is inflated and scaled once. A recycled row reuses the holder stored in
            // its tag and is not scaled again.
            if (convertView == null) {
                // 重新配置row layout
                convertView = inflater.inflate(R.layout.transfer_detail_list_item, parent, false);
                TextView leftView = (TextView) convertView.findViewById(R.id.transferDetailItem_tv_date);
                TextView rightView = (TextView) convertView.findViewById(R.id.transferDetailItem_tv_memo);

                // 將所要的資訊存入ViewHolder
                holder = new ItemViewHolder(leftView, rightView);
                // 紀錄該ViewHolder連接到此convertView
                convertView.setTag(holder);
                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            } else {
                // 重複使用舊的convertView，從中取得ViewHolder
                holder = (ItemViewHolder) convertView.getTag();
            }

            // 將資料設到layout上的各個欄位
            holder.dateView.setText(item.title);
            holder.memoView.setText(item.value);

            // The header row is centered, and its text size is set to the normal size in pixels
            // and then scaled. Detail rows put the time at the start and the memo at the end, both
            // vertically centered.
            if(position == 0){
                holder.dateView.setGravity(Gravity.CENTER);
                holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
                ViewScaler.scaleText(holder.dateView, ScreenScale.getScale());
                holder.memoView.setGravity(Gravity.CENTER);
                holder.memoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
                ViewScaler.scaleText(holder.memoView, ScreenScale.getScale());
            }else{
                holder.dateView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                holder.memoView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            }

            // 如果此列為唯一列會使用此圖
            if (items.size() == 1) {
                // Only the header row exists here, which happens when the response has no records.
                convertView.setBackgroundResource(R.drawable.common_selector_lv_single_item);
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
                params.height = (int)(getResources().getDimension(R.dimen.settings_list_height) * ScreenScale.getScale());
            }
            else if (position == 0) {
                // With more than one row, the header is the top piece of the group and gets the
                // same settings_list_height times the screen scale as the single-row case. The
                // last row is the bottom piece and all others are center pieces; both use
                // transferRecord_list_height.
                convertView.setBackgroundResource(R.drawable.common_selector_lv_top);
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
                params.height = (int)(getResources().getDimension(R.dimen.settings_list_height) * ScreenScale.getScale());
            }
            else if (position == items.size() - 1) {
                convertView.setBackgroundResource(R.drawable.common_selector_lv_bottom);
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
                params.height = (int)(getResources().getDimension(R.dimen.transferRecord_list_height) * ScreenScale.getScale());
            }
            else {
                convertView.setBackgroundResource(R.drawable.common_selector_lv_center);
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
                params.height = (int)(getResources().getDimension(R.dimen.transferRecord_list_height) * ScreenScale.getScale());
            }
            return convertView;
        }
    }

    //轉帳明細的回應處理
    private TransferDetailRequest.TransferDetailListener loadCallback = new TransferDetailRequest.TransferDetailListener() {
        @Override
        public void onTransferDetailSuccess(List<TransferDetailData.TransferDetailItem> data) {
            // The progress indicator is dismissed before the list is built, and the new list
            // replaces any rows shown before.
            dismissProgress();
            //更新記錄的資料
            records = data;
            //載入清單
            bindList();
        }

        @Override
        public void onTransferDetailError(String errorMessage) {
            // The raw error goes only to the log; the user sees a fixed load-error toast, and the
            // activity then closes.
            Logger.error("receive get transfer detail response Error:\n" + errorMessage);
            //顯示錯誤訊息
            Toast.makeText(TransferDetailActivity.this, getString(R.string.transferInfo_load_error), Toast.LENGTH_LONG).show();
            //關閉進度框
            dismissProgress();
            //離開
            finish();
        }
    };

    @Override
    protected void onAfterCreate() {
        Intent intent = getIntent();
        // -1 is returned when the extra is absent, so a missing id and any negative id both end
        // the activity without sending a request.
        int transferID = intent.getIntExtra("transfer_no", -1);
        if(transferID >= 0){
            //顯示進度框
            showProgress(getString(R.string.progress_message_loading));
            //向網頁端抓取轉帳明細
            TransferDetailRequest request = new TransferDetailRequest(loadCallback);
            request.setParameter(transferID);
            request.send();
        }else{
            finish();
        }
        // The top bar and the list spacers are set up on both branches, after the request has been
        // sent.
        setupTopBar();
        initTopBar();
    }

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_only_listview;
    }
}
