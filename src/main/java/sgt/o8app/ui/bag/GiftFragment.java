/*
 * Shows the member's gift records as a paged list and lets them trade an eligible gift for points.
 * Pages of 30 rows are fetched with GiftRecordRequest and kept in the shared records list, which
 * the adapter reads directly. nextPage and pageOffset mark which server pages that list currently
 * holds. Pulling down prepends an earlier page, pulling up appends the next one, and the window is
 * trimmed so it holds no more than 50 pages. A trade runs in this order: row button, confirm
 * dialog, GiftExchangeRequest, result dialog, then a re-fetch of the clicked row's page to refresh
 * statuses.
 */
package sgt.o8app.ui.bag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import app.base.BaseFragment;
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
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.settings.GiftRecordExchangeActivity;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.GiftExchangeRequest;
import sgt.utils.website.request.GiftRecordRequest;

public class GiftFragment extends BaseFragment {
    /**
     * Built once and reused across view re-creation, so the list and its header are set up only
     * the first time.
     */
    private View rootView = null;
    private XListView listView;
    private TextView noRecordView;
    private GiftAdapter adapter;
    private CommonDialog dialog = null;
    /**
     * Shared with the adapter: the adapter keeps this same list object, so the callbacks change it
     * in place and then call notifyDataSetChanged instead of swapping lists.
     */
    private List<GiftRecordList.GiftRecordItem> records = new ArrayList<>();
    /**
     * Server page number (1-based) that the next pull-up request asks for; one past the last page
     * held.
     */
    private int nextPage = 1;
    /**
     * Count of server pages dropped from the front of records; 0 means the first held row is page
     * 1's first row.
     */
    private int pageOffset = 0;
    private DialogType dialogType = DialogType.ALERT;
    /**
     * Index into records of the row whose point button was last tapped; -1 until a tap, used to
     * work out which page to re-fetch after a trade.
     */
    private int clickedPosition = -1;
    private long giftId = 0;
    private int changePointAmount = 0;
    /**
     * Every button closes the current dialog; only the right (confirm) button of a CHANGE_POINT
     * dialog goes on to send the exchange, using the giftId and changePointAmount stored by the
     * row click.
     */
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onSingleClick() {
            dismissDialog();
        }

        @Override
        public void onLeftClick() {
            dismissDialog();
        }

        @Override
        public void onRightClick() {
            dismissDialog();
            if (dialogType == DialogType.CHANGE_POINT) {
                GiftExchangeRequest request = new GiftExchangeRequest(exchangeCallback);
                request.setParameter(giftId, changePointAmount);
                request.send();
            }
        }
    };
    /**
     * Pull-up asks for page nextPage and hands the result to recordsRefreshCallback, which
     * appends. Pull-down asks for page pageOffset, the last dropped page, and hands it to
     * recordsLoadMoreCallback, which prepends.
     */
    private XListView.IXListViewListener listViewListener = new XListView.IXListViewListener() {
        @Override
        public void onLoadMore() {
            GiftRecordRequest request = new GiftRecordRequest(recordsRefreshCallback);
            request.setParameter(nextPage, 30);
            request.send();
        }

        @Override
        public void onRefresh() {
            GiftRecordRequest request = new GiftRecordRequest(recordsLoadMoreCallback);
            request.setParameter(pageOffset, 30);
            request.send();
        }
    };
    /**
     * Appends one page to the end of records, advances nextPage and, once more than 50 pages span
     * the window, drops the oldest page. It is also the callback for the first load in onResumed.
     */
    private GiftRecordRequest.GiftRecordCallback recordsRefreshCallback = new GiftRecordRequest.GiftRecordCallback() {
        @Override
        public void onSuccess(int total, List<GiftRecordList.GiftRecordItem> records) {
            if (total > 0) {
                nextPage++;
                GiftFragment.this.records.addAll(records);

                for (GiftRecordList.GiftRecordItem record : records) {
                    Logger.info("GiftCenterRecord", "MemberID: " + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " GiftName: " + record.giftName + " ImageUrl: " + record.imagePath);
                }

                // A response with fewer than 30 rows is taken as the last page, so pull-up is
                // switched off.
                if (total < 30) {
                    listView.setPullLoadEnable(false);
                }

                // Too many pages held: drop the oldest page
                if (nextPage - pageOffset > 50) {
                    // Example: after 50 appends from a fresh start, nextPage is 51, so 51 - 0 >
                    // 50. pageOffset becomes 1, the first 30 rows (page 1) are removed, and pages
                    // 2 to 50 remain. Pull-down is then enabled to get page 1 back.
                    pageOffset++;
                    for (int i = 0; i < 30; i++) {
                        GiftFragment.this.records.remove(0);
                    }
                    listView.setPullRefreshEnable(true);
                }

                // The first successful load creates the adapter and attaches it to the list; later
                // loads only refresh it and end the list's loading indicators.
                if (adapter == null) {
                    pageOffset = 0;
                    createAdapter();
                } else {
                    adapter.notifyDataSetChanged();
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }
                listView.setVisibility(View.VISIBLE);
                noRecordView.setVisibility(View.GONE);
            } else {
                // An empty page stops pull-up. The empty-state text replaces the list only when
                // nothing at all is held, so an empty later page leaves the shown rows alone.
                listView.setPullLoadEnable(false);
                if (GiftFragment.this.records.size() == 0) {
                    listView.setVisibility(View.GONE);
                    noRecordView.setVisibility(View.VISIBLE);
                }
            }
            ((NewMainActivity) requireActivity()).dismissProgress();
        }

        @Override
        public void onError(String message) {
            Logger.error("receive get gift record response Error:\n" + message);
            ((NewMainActivity) requireActivity()).dismissProgress();
            listView.setVisibility(View.GONE);
            noRecordView.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Puts the requested earlier page in front of records and trims the back so the window size
     * stays the same.
     */
    private GiftRecordRequest.GiftRecordCallback recordsLoadMoreCallback = new GiftRecordRequest.GiftRecordCallback() {
        @Override
        public void onSuccess(int total, List<GiftRecordList.GiftRecordItem> records) {
            pageOffset--;
            // Put the earlier page in front and drop the last page
            List<GiftRecordList.GiftRecordItem> tempList = new ArrayList<>();
            tempList.addAll(GiftFragment.this.records);
            GiftFragment.this.records.clear();
            GiftFragment.this.records.addAll(records);
            GiftFragment.this.records.addAll(tempList);
            // Example: nextPage 51 and pageOffset 1 before the call. pageOffset drops to 0, so
            // keptRows = (51 - 2 - 0) * 30 = 1470. The list grows to 1500 rows with the prepended
            // page and is cut back to 1470, removing page 50; nextPage then becomes 50.
            int keptRows = (nextPage - 2 - pageOffset) * 30;
            while (GiftFragment.this.records.size() > keptRows) {
                GiftFragment.this.records.remove(GiftFragment.this.records.size() - 1);
            }
            nextPage--;
            listView.setPullLoadEnable(true);
            // Back at page 1 there is nothing earlier to fetch, so pull-down is turned off.
            if (pageOffset == 0) {
                listView.setPullRefreshEnable(false);
            }
            adapter.notifyDataSetChanged();
            listView.stopRefresh();
            listView.stopLoadMore();
            // Position 0 is the hint header and 1 to 30 are the prepended rows, so 31 keeps the
            // row that was on top before the refresh in view.
            listView.setSelection(31);
            ((NewMainActivity) requireActivity()).dismissProgress();
        }

        @Override
        public void onError(String message) {
            Logger.error("receive get gift record response Error:\n" + message);
            ((NewMainActivity) requireActivity()).dismissProgress();
            listView.setVisibility(View.GONE);
            noRecordView.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Copies status and statusText from the re-fetched page onto held rows with the same giftId.
     * Rows with no match are left as they are, and only the first held row with that giftId is
     * updated.
     */
    private GiftRecordRequest.GiftRecordCallback exchangeRecordCallback = new GiftRecordRequest.GiftRecordCallback() {
        @Override
        public void onSuccess(int total, List<GiftRecordList.GiftRecordItem> records) {
            for (GiftRecordList.GiftRecordItem recordItem : records) {
                for (GiftRecordList.GiftRecordItem tempItem : GiftFragment.this.records) {
                    if (recordItem.giftId == tempItem.giftId) {
                        tempItem.status = recordItem.status;
                        tempItem.statusText = recordItem.statusText;
                        break;
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String message) {
            Logger.error("receive get gift record response Error:\n" + message);
            ((NewMainActivity) requireActivity()).dismissProgress();
        }
    };
    /**
     * Any server reply is shown to the user. Only resultCode 1 re-fetches the clicked row's page
     * so its button state reflects the trade.
     */
    GiftExchangeRequest.GiftExchangeCallback exchangeCallback = new GiftExchangeRequest.GiftExchangeCallback() {
        @Override
        public void onSuccess(ExchangeResult.ExchangeResultItem resultItem) {
            showDialog(resultItem.message, null, DialogType.ALERT);
            if (resultItem.resultCode == 1) {
                reloadCurrentPage();
            }
        }

        @Override
        public void onError(String message) {
            Logger.warn("gift exchange fail: " + message);
            showDialog(getString(R.string.giftRecord_exchange_fail), null, DialogType.ALERT);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gift;
    }

    @Override
    protected void onSetup() {
    }

    /**
     * Each time the fragment resumes, held data is thrown away and paging starts over from page 1
     * with a progress message. This relies on listView having been set up by initListView.
     */
    @Override
    protected void onResumed() {
        ((NewMainActivity) requireActivity()).showProgress(getString(R.string.progress_message_loading));
        records.clear();
        nextPage = 1;
        pageOffset = 0;
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);
        // Refreshing straight after clear means an existing adapter shows no stale rows while page
        // 1 is loading.
        if (adapter != null) adapter.notifyDataSetChanged();
        GiftRecordRequest request = new GiftRecordRequest(recordsRefreshCallback);
        request.setParameter(1, 30);
        request.send();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // The base class inflates the layout. The list is wired only when the service is
            // reported available; otherwise listView and noRecordView stay null.
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            if (isServiceUnavailable() == false) {
                initListView();
            }
        }

        // A cached view can still be attached to its previous parent, and Android refuses to add a
        // view that has a parent, so it is detached before being returned.
        ViewGroup currentParent = (ViewGroup) rootView.getParent();
        if (currentParent != null) currentParent.removeView(rootView);

        return rootView;
    }

    /**
     * Pull-up starts enabled and pull-down disabled, matching a window that begins at page 1. A
     * centered hint line is added as a header row, which shifts list positions one above adapter
     * positions.
     */
    private void initListView() {
        listView = (XListView) rootView.findViewById(R.id.gift_lv_myList);
        noRecordView = (TextView) rootView.findViewById(R.id.gift_tv_noRecord);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);
        listView.setDivider(null);

        LinearLayout layout = new LinearLayout(getContext());
        AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(param);
        TextView tempView = new TextView(getContext());
        tempView.setLayoutParams(param);
        tempView.setText(getString(R.string.giftRecord_text_hin2));
        tempView.setTextColor(getResources().getColor(R.color.c19_blue_04));
        // The dimension value is multiplied by the app-wide screen scale and applied in raw pixels
        // so the header scales with the rest of the layout.
        tempView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((double) getResources().getDimension(R.dimen.text_size_small) * ScreenScale.getScale()));
        tempView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tempView.setPadding(0, 30, 0, 15);
        layout.addView(tempView);
        listView.addHeaderView(layout);
        listView.setXListViewListener(listViewListener);
    }

    private void createAdapter() {
        adapter = new GiftAdapter(getContext(), records);
        listView.setAdapter(adapter);
    }

    /**
     * The finishing check stops a late request callback from opening a dialog on a closing
     * activity. The build is posted to the UI thread. dialogType is saved first so dialogListener
     * knows which kind of dialog its buttons belong to.
     */
    private void showDialog(String title, String image, final DialogType type) {
        if (getActivity().isFinishing()) {
            Logger.warn("wanna show dialog when GiftFragment has been finished.");
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialog();

                dialogType = type;
                switch (type) {
                    case ALERT:
                        CommonDialog alertDialog = createDialog(getContext(), CommonDialog.Style.SINGLE);
                        alertDialog.setTitleHtml(title);
                        alertDialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                        alertDialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                        alertDialog.setListener(dialogListener);
                        alertDialog.show();
                        break;
                    case CHANGE_POINT:
                        CommonDialog changePointDialog = createDialog(getContext(), CommonDialog.Style.SINGLE);
                        changePointDialog.setTitleHtml(title);
                        changePointDialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
                        changePointDialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
                        changePointDialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                        changePointDialog.setListener(dialogListener);
                        changePointDialog.show();
                        break;
                    case HINT:
                        CommonDialog hintDialog = createDialog(getContext(), CommonDialog.Style.SINGLE);
                        hintDialog.setTitleHtml(title);
                        hintDialog.setTitleGravity(Gravity.START);
                        hintDialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                        hintDialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                        hintDialog.setListener(dialogListener);
                        hintDialog.show();
                        break;
                }
            }
        });
    }

    /**
     * Re-fetches only the page that holds the clicked row. Example: clickedPosition 65 with
     * pageOffset 2 gives 65 / 30 + 2 + 1 = 5, and rows 60 to 89 of the window are server page 5.
     */
    private void reloadCurrentPage() {
        if (clickedPosition >= 0) {
            int currentPage = (clickedPosition / 30) + pageOffset + 1;
            clickedPosition = 0;
            GiftRecordRequest request = new GiftRecordRequest(exchangeRecordCallback);
            request.setParameter(currentPage, 30);
            request.send();
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Keeps the new dialog in the dialog field, closing any earlier one, so at most one dialog is
     * tracked and dismissDialog can close it.
     */
    protected CommonDialog createDialog(Context context, CommonDialog.Style style) {
        dismissDialog();

        dialog = new CommonDialog(context, style, ScreenScale.getScale());
        return dialog;
    }

    private enum DialogType {
        HINT,
        ALERT,
        CHANGE_POINT;
    }

    /**
     * Binds gift records to row views. Rows themselves are not clickable; all interaction goes
     * through the buttons in each row.
     */
    private class GiftAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<GiftRecordList.GiftRecordItem> records;

        public GiftAdapter(Context context, List<GiftRecordList.GiftRecordItem> records) {
            this.inflater = LayoutInflater.from(context);
            this.records = records;
        }

        /**
         * Returning false for every position disables row selection, so taps reach only the
         * buttons inside the row.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the view holder pattern: the holder is stored in the view's tag. Scaling runs only
         * when a row is first inflated, so a recycled row is never scaled twice.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final GiftRecordList.GiftRecordItem item = records.get(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gift_record_list_item, parent, false);
                holder = new ViewHolder(
                        (TextView) convertView.findViewById(R.id.giftRecordItem_tv_date),
                        (TextView) convertView.findViewById(R.id.giftRecordItem_tv_activityName),
                        (TextView) convertView.findViewById(R.id.giftRecordItem_tv_giftName),
                        (LinearLayout) convertView.findViewById(R.id.giftRecordItem_ll_btnGroup),
                        (Button) convertView.findViewById(R.id.giftRecordItem_btn_changePoint),
                        (CustomButton) convertView.findViewById(R.id.giftRecordItem_btn_exchange),
                        (ImageView) convertView.findViewById(R.id.giftRecordItem_iv_image),
                        (TextView) convertView.findViewById(R.id.giftRecordItem_tv_deadline)
                );
                convertView.setTag(holder);
                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.dateView.setText(item.date);
            holder.activityNameView.setText(item.activityName);
            holder.giftNameView.setText(item.giftName);
            holder.deadlineView.setText(item.deadline);
            holder.changePointButton.setText(item.statusText);
            // the gift is shipped to an address from its exchange page
            holder.exchangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), GiftRecordExchangeActivity.class);
                    intent.putExtra("act_id", item.actId);
                    intent.putExtra("type", item.type);
                    startActivity(intent);
                }
            });

            // The image URL is the base URL from WebsiteFacade slot 2 plus the item's path. It is
            // also set as the view's tag and passed to the loader along with it.
            final String imageUrl = WebsiteFacade.getInstance().getUrl(2) + item.imagePath;
            holder.imageView.setTag(imageUrl);
            ImageLoader.loadImage(WebsiteFacade.getInstance().getUrl(2) + item.imagePath, holder.imageView,
                    (int) getResources().getDimension(R.dimen.gift_image_layout_height),
                    (int) getResources().getDimension(R.dimen.gift_image_layout_height), 0, 0, imageUrl);

            // Only rows whose statusText equals this exact string get an enabled green point
            // button; every other status gets a disabled grey one.
            if (item.statusText.equals("兌換成老幣")) {
                holder.changePointButton.setEnabled(true);
                holder.changePointButton.setBackground(getResources().getDrawable(R.drawable.common_selector_btn_green));

                holder.changePointButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's data is stored in fields before any dialog is shown, because
                        // the confirm button and reloadCurrentPage read these fields later rather
                        // than the item.
                        clickedPosition = position;
                        giftId = item.giftId;
                        changePointAmount = item.changePointAmount;

                        // The trade is offered only when no GameActivity is open and
                        // GameWebViewActivity is either absent or reports close id 1295. Otherwise
                        // a hint dialog is shown instead.
                        if ((GameWebViewActivity.getInstance() == null || GameWebViewActivity.getInstance().getGameIdForClose() == 1295) && GameActivity.getGameActivity() == null) {
                            if (item.pointValue > 0) {
                                // A positive pointValue is shown as an int in a confirm dialog;
                                // zero or less gives a plain alert with no trade.
                                showDialog(getString(R.string.giftRecord_changePointHint, (int) item.pointValue), null, DialogType.CHANGE_POINT);
                            } else {
                                showDialog(getString(R.string.giftRecord_text_hin3), null, DialogType.ALERT);
                            }
                        } else {
                            showDialog(getString(R.string.giftRecord_text_hin6), null, DialogType.ALERT);
                        }
                    }
                });
            } else {
                holder.changePointButton.setEnabled(false);
                holder.changePointButton.setBackground(getResources().getDrawable(R.drawable.system_btn_gray_0001));
            }

            return convertView;
        }

        /**
         * Holds the row's child views, looked up once at inflation. buttonGroup is stored but not
         * read in getView.
         */
        private class ViewHolder {
            private TextView dateView;
            private TextView activityNameView;
            private TextView giftNameView;
            private LinearLayout buttonGroup;
            private Button changePointButton;
            private CustomButton exchangeButton;
            private ImageView imageView;
            private TextView deadlineView;

            public ViewHolder(TextView dateView, TextView activityNameView, TextView giftNameView, LinearLayout buttonGroup, Button changePointButton, CustomButton exchangeButton, ImageView imageView, TextView deadlineView) {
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
}
