/*
 * Shows the member's gift records as a paged, scrolling list and lets the user turn eligible gifts
 * into points. onAfterCreate requests page 1, and later pages come through pull-to-load;
 * appendCallback adds each page of 30 at the end and, once the kept window grows past its limit,
 * drops the oldest page, which pull-to-refresh can fetch back through prependCallback. The records
 * list is shared with the adapter, and nextPage and pageOffset together describe which pages it
 * holds. Tapping a row's button stores the pending gift and opens a confirm dialog. Confirming
 * sends an exchange request, and a successful result or a later resume re-fetches that row's page
 * so its status updates.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseActivity;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import data.ExchangeResult;
import data.GiftRecordList;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import sgt.o8app.main.ImageLoader;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CustomButton;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.GiftExchangeRequest;
import sgt.utils.website.request.GiftRecordRequest;

/**
 * Progress, dialog and title-bar helpers called in this class come from BaseActivity.
 */
public class GiftRecordActivity
        extends BaseActivity
{
    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_only_xlistview;
    }

    //Views
    private XListView listView;
    /**
     * Replaces the list when the first fetch returns nothing or when any append fetch fails.
     */
    private TextView noRecordView;

    //Adapter
    private GiftRecordAdapter adapter;

    //Others
    private List<GiftRecordList.GiftRecordItem> records = new ArrayList<>();
    /**
     * 1-based number of the page onLoadMore requests next; it is one past the last page held in
     * records.
     */
    private int nextPage = 1;
    /**
     * Count of leading pages dropped from records, and also the number of the page just before the
     * window, so records holds pages pageOffset+1 to nextPage-1.
     */
    private int pageOffset = 0;
    /**
     * Type of the dialog shown last; dialogListener checks it so that only a CHANGE_POINT confirm
     * sends an exchange.
     */
    private DialogType dialogType = DialogType.ALERT;
    /**
     * Adapter position of the row whose button was tapped, or -1 until a tap; reloadPendingPage
     * turns it into a page number.
     */
    private int pendingPosition = -1;

    /**
     * Gift id and amount taken at tap time, sent by the exchange request once the user confirms.
     */
    private long pendingId = 0;
    private int pendingValue = 0;

    /**
     * Back clicks go through topBarBackListener, and the title bar's next button stays hidden.
     */
    private void setupTitleBar()
    {
        setTitleResId(R.string.myFile_giftRecord);
        setBackClickListener(topBarBackListener);
        setNextVisible(false);
    }

    private void initViews()
    {
        listView = (XListView)findViewById(R.id.onlyXList_lv_myList);
        noRecordView = (TextView)findViewById(R.id.onlyXList_tv_noRecord);
        // Loading more starts on and refresh (earlier pages) starts off, because the window begins
        // at page 1; appendCallback turns refresh on once it drops a page.
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);
        listView.setDivider(null);
        LinearLayout linearLayout = new LinearLayout(this);
        AbsListView.LayoutParams ll = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(ll);
        TextView hinTextView = new TextView(this);
        hinTextView.setLayoutParams(ll);
        hinTextView.setText(getString(R.string.giftRecord_text_hin2));
        hinTextView.setTextColor(getResources().getColor(R.color.c19_blue_04));
        // The size is given in pixels: the small text dimension multiplied by the app's screen
        // scale.
        hinTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)((double)getResources().getDimension(R.dimen.text_size_small) * ScreenScale.getScale()));
        hinTextView.setGravity(Gravity.CENTER);
        hinTextView.setPadding(0, 30, 0, 15);
        linearLayout.addView(hinTextView);
        // This header row sits above the records; the positions getView receives are adapter
        // positions and do not count it.
        listView.addHeaderView(linearLayout);
        listView.setXListViewListener(listViewListener);
    }

    private void setupAdapter()
    {
        // The adapter gets the activity's records list itself, so later changes to that list show
        // after notifyDataSetChanged.
        adapter = new GiftRecordAdapter(this, records);
        listView.setAdapter(adapter);
    }

    private View.OnClickListener topBarBackListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(v.getId() == R.id.topbar_btn_back)
            {
                // When opened with isFromOpPage, this brings the main screen forward on its game
                // tab before closing; otherwise it only finishes.
                if(getIntent().getBooleanExtra("isFromOpPage", false))
                {
                    Intent intent = new Intent(GiftRecordActivity.this, NewMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("page_index", NewMainActivity.Tab.GAME.ordinal());
                    startActivity(intent);
                }
                finish();
            }
        }
    };

    private XListView.IXListViewListener listViewListener = new XListView.IXListViewListener()
    {
        //載入下一頁
        @Override
        public void onLoadMore()
        {
            GiftRecordRequest request = new GiftRecordRequest(appendCallback);
            // The page size is 30 everywhere; the paging math in the callbacks and in
            // reloadPendingPage depends on it.
            request.setParameter(nextPage, 30);
            request.send();
        }

        //載入前一頁
        @Override
        public void onRefresh()
        {
            GiftRecordRequest request = new GiftRecordRequest(prependCallback);
            // pageOffset is the page right before the first one held, which is the page to put in
            // front.
            request.setParameter(pageOffset, 30);
            request.send();
        }
    };

    private GiftRecordRequest.GiftRecordCallback appendCallback = new GiftRecordRequest.GiftRecordCallback()
    {
        @Override
        public void onSuccess(int responseCount, List<GiftRecordList.GiftRecordItem> records)
        {
            if(responseCount > 0)
            {
                nextPage++;
                GiftRecordActivity.this.records.addAll(records);
                for(GiftRecordList.GiftRecordItem record : records)
                {
                    Logger.debug("GiftCenterRecord", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) +
                            " GiftName: " + record.giftName + " ImageUrl: " + record.imagePath);
                }
                // A short page means there are no more pages, so pulling to load is switched off.
                if(responseCount < 30)//如果較 30 筆還少就表示到底了
                {
                    listView.setPullLoadEnable(false);
                }
                // Example: once page 50 loads, nextPage is 51 and pageOffset is 0, a difference of
                // 51, so page 1's 30 rows go and pageOffset becomes 1, leaving pages 2 to 50. Each
                // later load keeps the window at 49 pages.
                if((nextPage - pageOffset) > 50)//保留頁數超過 50 時，捨棄最前面一頁
                {
                    pageOffset++;
                    // Removing exactly 30 rows works because a dropped front page is always a full
                    // page; only the last page can be short.
                    for(int i = 0; i < 30; i++)
                    {
                        GiftRecordActivity.this.records.remove(0);//移掉前 30 筆
                    }
                    listView.setPullRefreshEnable(true);//開啟下拉載入前一頁
                }
                // The adapter is created only on the first non-empty response. prependCallback and
                // refreshCallback can run only after rows are showing, so they use it without a
                // null check.
                if(adapter == null)
                {
                    pageOffset = 0;
                    setupAdapter();
                }
                else
                {
                    //adapter 已存在，刷新列表
                    adapter.notifyDataSetChanged();
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }
            }
            else
            {
                // An empty page ends loading. If nothing was ever loaded, the no-record text takes
                // the list's place.
                listView.setPullLoadEnable(false);
                if(GiftRecordActivity.this.records.size() == 0)
                {
                    listView.setVisibility(View.GONE);
                    noRecordView.setVisibility(View.VISIBLE);
                }
            }
            dismissProgress();
        }

        @Override
        public void onError(String message)
        {
            Logger.error("receive get gift record response Error:\n" + message);
            dismissProgress();
            // A failed append hides the whole list, including any pages already shown.
            listView.setVisibility(View.GONE);
            noRecordView.setVisibility(View.VISIBLE);
        }
    };

    private GiftRecordRequest.GiftRecordCallback prependCallback = new GiftRecordRequest.GiftRecordCallback()
    {
        @Override
        public void onSuccess(int responseCount, List<GiftRecordList.GiftRecordItem> records)
        {
            // This mirrors the trim in appendCallback. The fetched page goes in front and the
            // window's last page is dropped, so the window size stays the same and both counters
            // move back by one. All pages of the window but the last hold 30 records.
            int lastPageSize = GiftRecordActivity.this.records.size() - (nextPage - pageOffset - 2) * 30;
            // lastPageSize has to be computed before this decrement because it uses the old
            // pageOffset. Example: with pageOffset 2, nextPage 52 and 1452 rows, 1452 - 48*30 =
            // 12, the row count of page 51.
            pageOffset--;
            // The window is copied aside so the fetched page can go in front of it inside the same
            // list the adapter reads.
            List<GiftRecordList.GiftRecordItem> tmp = new ArrayList<>();
            tmp.addAll(GiftRecordActivity.this.records);
            GiftRecordActivity.this.records.clear();
            GiftRecordActivity.this.records.addAll(records);
            GiftRecordActivity.this.records.addAll(tmp);
            for(int i = 0; i < lastPageSize; i++)
            {
                GiftRecordActivity.this.records.remove(GiftRecordActivity.this.records.size() - 1);
            }
            nextPage--;
            // Dropping the last page means there is again a page to load after the window.
            listView.setPullLoadEnable(true);
            // At offset 0 the window starts at page 1, so there is nothing earlier to fetch.
            if(pageOffset == 0)
            {
                listView.setPullRefreshEnable(false);
            }
            adapter.notifyDataSetChanged();
            listView.stopRefresh();
            listView.stopLoadMore();
            // Jumps to list position 31, past the 30 rows just inserted in front, so the view does
            // not stay at the new top.
            listView.setSelection(31);
            dismissProgress();
        }

        @Override
        public void onError(String message)
        {
            Logger.error("receive get gift record response Error:\n" + message);
            dismissProgress();
            // On failure only the refresh indicator stops; the window and both counters stay as
            // they were.
            listView.stopRefresh();
        }
    };

    private GiftRecordRequest.GiftRecordCallback refreshCallback = new GiftRecordRequest.GiftRecordCallback()
    {
        @Override
        public void onSuccess(int responseCount, List<GiftRecordList.GiftRecordItem> records)
        {
            // Rows are matched by giftId, and only status and statusText are copied, so other
            // fields and the row order stay the same. Returned records with no match are ignored.
            for(GiftRecordList.GiftRecordItem newRecord : records)
            {
                for(GiftRecordList.GiftRecordItem originRecord : GiftRecordActivity.this.records)
                {
                    if(newRecord.giftId == originRecord.giftId)
                    {
                        originRecord.status = newRecord.status;
                        originRecord.statusText = newRecord.statusText;
                        break;
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String message)
        {
            Logger.error("receive get gift record response Error:\n" + message);
            dismissProgress();
        }
    };

    /**
     * Binds each record to a recycled row view, reading the same list the activity changes.
     */
    private class GiftRecordAdapter
            extends BaseAdapter
    {
        private LayoutInflater inflater;
        private List<GiftRecordList.GiftRecordItem> records;

        public GiftRecordAdapter(Context context, List<GiftRecordList.GiftRecordItem> records)
        {
            inflater = LayoutInflater.from(context);
            this.records = records;
        }

        @Override
        public int getCount()
        {
            return records.size();
        }

        @Override
        public Object getItem(int position)
        {
            return records.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, so ids shift whenever pages are added in front or
            // dropped.
            return position;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // All rows are disabled, so tapping a row does nothing; only the button inside it
            // reacts.
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final GiftRecordList.GiftRecordItem item = this.records.get(position);
            ViewHolder viewHolder;
            // A new row is inflated, given a ViewHolder as its tag and scaled once. A recycled row
            // reuses its holder and keeps the scaling it already had.
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.gift_record_list_item, parent, false);
                viewHolder = new ViewHolder(
                        (TextView)convertView.findViewById(R.id.giftRecordItem_tv_date),
                        (TextView)convertView.findViewById(R.id.giftRecordItem_tv_activityName),
                        (TextView)convertView.findViewById(R.id.giftRecordItem_tv_giftName),
                        (LinearLayout)convertView.findViewById(R.id.giftRecordItem_ll_btnGroup),
                        (Button)convertView.findViewById(R.id.giftRecordItem_btn_changePoint),
                        (CustomButton)convertView.findViewById(R.id.giftRecordItem_btn_exchange),
                        (ImageView)convertView.findViewById(R.id.giftRecordItem_iv_image),
                        (TextView)convertView.findViewById(R.id.giftRecordItem_tv_deadline));
                convertView.setTag(viewHolder);
                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            viewHolder.changePointButton.setText(item.statusText);

            viewHolder.dateView.setText(item.date);
            viewHolder.activityNameView.setText(item.activityName);
            viewHolder.giftNameView.setText(item.giftName);
            viewHolder.deadlineView.setText(item.deadline);
            // The image URL is the URL WebsiteFacade returns for 2 plus the record's path. The
            // same string is set as the image view's tag and passed to the loader.
            String sUrl = WebsiteFacade.getInstance().getUrl(2) + item.imagePath;
            viewHolder.imageView.setTag(sUrl);
            ImageLoader.loadImage(WebsiteFacade.getInstance().getUrl(2) + item.imagePath, viewHolder.imageView, (int) getResources().getDimension(R.dimen.gift_image_layout_height), (int)getResources().getDimension(R.dimen.gift_image_layout_height),
                    0, 0, sUrl);
            // Only rows whose statusText equals this literal get an enabled green button; every
            // other status gets a disabled gray one.
            if(item.statusText.equals("兌換成老幣"))
            {
                viewHolder.changePointButton.setEnabled(true);
                viewHolder.changePointButton.setBackground(getResources().getDrawable(R.drawable.common_selector_btn_green));
                viewHolder.changePointButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Stores the row position and the exchange values for the dialog and for
                        // the reload that follow.
                        pendingPosition = position;
                        pendingId = item.giftId;
                        pendingValue = item.changePointAmount;
                        // A positive pointValue asks for confirmation, showing the value as a
                        // whole number. Otherwise a single-button alert appears, and an exchange
                        // cannot follow from it.
                        if(item.pointValue > 0)
                        {
                            showDialog(getString(R.string.giftRecord_changePointHint, (int)item.pointValue), null, DialogType.CHANGE_POINT);
                        }
                        else
                        {
                            showDialog(getString(R.string.giftRecord_text_hin3), null, DialogType.ALERT);
                        }
                    }
                });
            }
            else
            {
                // A recycled row can still carry a click listener from an earlier binding;
                // disabling the button stops it from firing.
                viewHolder.changePointButton.setEnabled(false);
                viewHolder.changePointButton.setBackground(getResources().getDrawable(R.drawable.system_btn_gray_0001));
            }
            return convertView;
        }

        /**
         * Holds a row's child views, found once when the row is inflated.
         */
        private class ViewHolder
        {
            private TextView dateView;
            private TextView activityNameView;
            private TextView giftNameView;
            private LinearLayout buttonGroup;
            private Button changePointButton;
            private CustomButton exchangeButton;
            private ImageView imageView;
            private TextView deadlineView;

            public ViewHolder(TextView dateView, TextView activityNameView, TextView giftNameView, LinearLayout buttonGroup, Button changePointButton, CustomButton exchangeButton, ImageView imageView, TextView deadlineView)
            {
                this.dateView = dateView;
                this.activityNameView = activityNameView;
                this.giftNameView = giftNameView;
                this.buttonGroup = buttonGroup;
                this.changePointButton = changePointButton;
                this.exchangeButton = exchangeButton;
                this.imageView = imageView;
                this.deadlineView = deadlineView;
            }
        }
    }

    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener()
    {
        @Override
        public void onRightClick()
        {
            dismissDialog();
            // The right button sends the exchange only while the open dialog is CHANGE_POINT,
            // using the values captured when its row was tapped.
            if(dialogType == DialogType.CHANGE_POINT)
            {
                //啟動兌換
                GiftExchangeRequest request = new GiftExchangeRequest(exchangeCallback);
                request.setParameter(pendingId, pendingValue);
                request.send();
            }
        }

        @Override
        public void onLeftClick()
        {
            // Cancel and single-button clicks only close the dialog.
            dismissDialog();
        }

        @Override
        public void onSingleClick()
        {
            dismissDialog();
        }
    };

    private void reloadPendingPage()
    {
        if(pendingPosition >= 0)
        {
            // Example: position 45 with pageOffset 2 gives 45/30 + 2 + 1 = 4. The window starts at
            // page 3, so rows 30 to 59 belong to page 4.
            int pendingPage = (pendingPosition / 30) + pageOffset + 1;
            // Setting it to 0 rather than -1 keeps the guard true, so each later call, such as
            // every onResumed, requests the window's first page.
            pendingPosition = 0;
            // The reply only updates statuses in place through refreshCallback and does not change
            // the window.
            GiftRecordRequest request = new GiftRecordRequest(refreshCallback);
            request.setParameter(pendingPage, 30);
            request.send();
        }
    }

    GiftExchangeRequest.GiftExchangeCallback exchangeCallback = new GiftExchangeRequest.GiftExchangeCallback()
    {
        @Override
        public void onSuccess(ExchangeResult.ExchangeResultItem item)
        {
            // The server's message is shown whatever the result code is.
            showDialog(item.message, null, DialogType.ALERT);
            if(item.resultCode == 1)//1表示兌換成功，就刷新列表
            {
                reloadPendingPage();
            }
        }

        @Override
        public void onError(String message)
        {
            Logger.warn("gift exchange fail: " + message);
            showDialog(getString(R.string.giftRecord_exchange_fail), null, DialogType.ALERT);
        }
    };

    private void showDialog(final String message, final String point, final DialogType type)
    {
        // Returns early once the activity is finishing, because callbacks can still arrive after
        // it closes.
        if(isFinishing())
        {
            Logger.warn("wanna show dialog when GiftRecordActivity has been finished.");
            return;
        }
        // Building the dialog inside runOnUiThread lets callers on any thread use this method.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Closes any open dialog first, then records the type so dialogListener knows what
                // the right button means.
                dismissDialog();
                dialogType = type;
                switch(type)
                {
                    case ALERT:
                    {
                        CommonDialog dialog = showCommonDialog(GiftRecordActivity.this, CommonDialog.Style.SINGLE);
                        dialog.setTitleHtml(message);
                        dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                        dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                        dialog.setListener(dialogListener);
                        dialog.show();
                        break;
                    }
                    // Same as ALERT except that the title is aligned to the start.
                    case HINT:
                    {
                        CommonDialog dialog = showCommonDialog(GiftRecordActivity.this, CommonDialog.Style.SINGLE);
                        dialog.setTitleHtml(message);
                        dialog.setTitleGravity(Gravity.START);
                        dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                        dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                        dialog.setListener(dialogListener);
                        dialog.show();
                        break;
                    }
                    // Two buttons: cancel on the left, and confirm on the right, which leads to
                    // the exchange.
                    case CHANGE_POINT:
                    {
                        CommonDialog dialog = showCommonDialog(GiftRecordActivity.this, CommonDialog.Style.SINGLE);
                        dialog.setTitleHtml(message);
                        dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                        dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                        dialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                        dialog.setListener(dialogListener);
                        dialog.show();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Chooses the dialog layout in showDialog and, through dialogType, what the confirm button
     * does.
     */
    private enum DialogType
    {
        HINT,
        ALERT,
        CHANGE_POINT,
    }

    @Override
    protected void onAfterCreate()
    {
        // The views must exist before the first request, because the adapter is set up only when
        // page 1 arrives in appendCallback.
        setupTitleBar();
        initViews();
        showProgress(getString(R.string.progress_message_loading));
        GiftRecordRequest request = new GiftRecordRequest(appendCallback);
        request.setParameter(nextPage, 30);
        request.send();
    }

    @Override
    protected void onResumed()
    {
        // Re-fetches the tapped row's page each time the screen returns; it does nothing until a
        // row's button has been tapped.
        reloadPendingPage();
    }

    @Override
    protected String getPageTag()
    {
        // The tag is the class's fully qualified name.
        return this.getClass().getName();
    }
}
