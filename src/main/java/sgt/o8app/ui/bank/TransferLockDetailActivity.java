/*
 * Shows a page of transfer point locks. The LockDate and LockPoint extras are formatted into a
 * header row that cannot be tapped, and the rows come from one
 * GetMemberTransferFreezePointsRequest sent during onAfterCreate. The response listener appends
 * the returned items to lockList, which the adapter reads by reference. So the adapter is created
 * on the first non-empty success and is only notified after that. An empty success or a transport
 * error hides the list and shows the no-record text. A result code other than 1 opens an error
 * dialog whose only button closes the page.
 */
package sgt.o8app.ui.bank;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.base.BaseActivity;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import websitedata.MemberTransferFreezePointsData;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.request.GetMemberTransferFreezePointsRequest;
import sgt.utils.website.request.GetMemberTransferFreezePointsRequest.GetMemberTransferFreezePointsListener;

import listener.ClickListenerAdapter;

public class TransferLockDetailActivity extends BaseActivity {
    private ListView lockListView;
    private TextView emptyView;
    private LockDetailAdapter adapter;
    /**
     * Filled only by the success callback and handed to LockDetailAdapter by reference, so adding
     * to it and then calling notifyDataSetChanged is how the rows change.
     */
    private List<MemberTransferFreezePointsData.LockItem> lockList = new ArrayList<MemberTransferFreezePointsData.LockItem>();   
    private String lockDate = null;
    private String lockPoint = null;

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_only_listview;
    }

    @Override
    protected void onAfterCreate() {
        // Stays null when the intent has no LockDate extra; it is passed into the header string as
        // it is.
        lockDate = getIntent().getStringExtra("LockDate");
        // Formats with grouping separators and no fraction digits, rounding half up. In an English
        // locale 1234567.5 becomes "1,234,568", and a missing extra gives "0".
        lockPoint = String.format("%,.0f", getIntent().getDoubleExtra("LockPoint", 0));
        initTitleBar();
        // Must run before the request is sent, because both response callbacks use the
        // lockListView and emptyView that initViews assigns.
        initViews();
        showProgress(getString(R.string.progress_message_loading));
        new GetMemberTransferFreezePointsRequest(responseListener).send();
    }
    
    private void initTitleBar() {
        setTitleResId(R.string.lockDetail_title);
        
        setBackClickListener(backClickListener);
        setNextVisible(false);
    }
    
    private void initViews() {
        emptyView = (TextView) super.findViewById(R.id.onlyList_tv_noRecord);

        TextView headerText = new TextView(this);
        headerText.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        headerText.setText(getString(R.string.lockDetail_lockDate, lockDate, lockPoint));
        headerText.setTextColor(getResources().getColor(R.color.c2_black_01));
        // The size is the small text dimension multiplied by the screen scale and set in raw
        // pixels; the padding on the next lines divides the margin dimension by the same scale.
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(getResources().getDimension(R.dimen.text_size_small) * ScreenScale.getScale()));
        headerText.setGravity(Gravity.START);
        int padding = (int)(getResources().getDimension(R.dimen.common_margin_normal) / ScreenScale.getScale());
        headerText.setPadding(0, padding, 0, padding);
        
        ViewScaler.scaleViewHierarchy(headerText, ScreenScale.getScale());
        
        lockListView = (ListView) super.findViewById(R.id.onlyList_lv_myList);
        // Added with no data object and isSelectable false, so the header scrolls with the rows
        // but cannot be tapped. It goes in before setAdapter, which only happens later in
        // initAdapter, as older platform versions require for header views.
        lockListView.addHeaderView(headerText, null, false);
    }
    
    /**
     * Runs only from the first successful response that leaves lockList non-empty; later successes
     * take the notifyDataSetChanged branch instead.
     */
    private void initAdapter() {
        adapter = new LockDetailAdapter(this, lockList);
        lockListView.setAdapter(adapter);
    }

    private View.OnClickListener backClickListener = new ClickListenerAdapter() {
        @Override
        public void onViewClick(View v) {
            // The title bar listener may be shared with other buttons, so only the back button's
            // id closes the page.
            if (v.getId() == R.id.topbar_btn_back) {
                finish();
            }
        }
    };
    
    private GetMemberTransferFreezePointsListener responseListener = new GetMemberTransferFreezePointsListener() {
        @Override
        public void onFreezePointsSuccess(MemberTransferFreezePointsData.Result response) {
            // Only code 1 counts as success. Any other code shows response.message as the dialog
            // title, and that dialog's button finishes the activity.
            if (response.code == 1) {
                lockList.addAll(response.items);
                // Checked after the append, so the count covers every item received so far. With
                // zero items the list is swapped for the no-record text and no adapter is ever
                // set.
                if (lockList.size() == 0) {
                    lockListView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                else {
                    if (adapter == null) {
                        initAdapter();
                    }
                    else {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else {
                showErrorDialog(response.message);
            }
            // Reached on both the success and the error-code branch, after any dialog has been
            // shown.
            dismissProgress();
        }

        @Override
        public void onFreezePointsError(String errorString) {
            Logger.error("receive member transfer freeze points response Error:\n" + errorString);
            // A transport error shows the generic network message and also swaps in the empty
            // view. Dismissing that dialog still finishes the page through dialogListener.
            showErrorDialog(getString(R.string.network_error_399_unknown_fail));
            dismissProgress();
            lockListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    };
    
    public void showErrorDialog (String errorMsg) {
        // A page that is already finishing shows no dialog, so a response that arrives after the
        // user has left only dismisses the progress.
        if (isFinishing()) {
            return;
        }
        CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
        dialog.setTitleHtml(errorMsg);
        dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
        dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
        dialog.setListener(dialogListener);
        dialog.show();
    }
    
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onSingleClick() {
            // Closes the dialog and then the activity, so every error dialog on this page ends the
            // lock detail screen.
            dismissDialog();
            finish();
        }
    };
    
    /**
     * Adapter over the shared lockList. isEnabled returns false for every row, so rows give no
     * click or selection feedback.
     */
    private class LockDetailAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<MemberTransferFreezePointsData.LockItem> items;
         
        public LockDetailAdapter(Context context, List<MemberTransferFreezePointsData.LockItem> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MemberTransferFreezePointsData.LockItem data = items.get(position);
            
            LockItemHolder holder;
            // Inflating, finding the five TextViews and scaling are done only for a new row view.
            // A recycled view gets its holder back from the tag, so scaling is never applied twice
            // to the same view.
            if (convertView == null) {
                 convertView = inflater.inflate(R.layout.transfer_lock_list_item, parent, false);
                 holder = new LockItemHolder((TextView) convertView.findViewById(R.id.lockDetailItem_tv_number),
                                            (TextView) convertView.findViewById(R.id.lockDetailItem_tv_reserveTime),
                                            (TextView) convertView.findViewById(R.id.lockDetailItem_tv_laugbe),
                                            (TextView) convertView.findViewById(R.id.lockDetailItem_tv_point),
                                            (TextView) convertView.findViewById(R.id.lockDetailItem_tv_removeTime));
                 convertView.setTag(holder);
                 ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            }
            else {
                 holder = (LockItemHolder) convertView.getTag();
            }

            holder.numberText.setText(Integer.toString(data.number));
            holder.reserveTimeText.setText(data.reserveTime);
            holder.laugbeText.setText(data.laugbe);
            // Formatted the same way as the header total; for example a point of 2500.0 shows as
            // "2,500".
            holder.pointText.setText(String.format("%,.0f", data.point));
            holder.removeTimeText.setText(data.removeTime);
            
            return convertView;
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
            // The position is used as the id, so ids are not stable; BaseAdapter reports
            // hasStableIds as false.
            return position;
        }
        
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Holder object for the views of one lock item row.
     */
    private class LockItemHolder {
         private TextView numberText;
         private TextView reserveTimeText;
         private TextView laugbeText;
         private TextView pointText;
         private TextView removeTimeText;
         
         public LockItemHolder(TextView numberText, TextView reserveTimeText, TextView laugbeText, TextView pointText, TextView removeTimeText) {
             this.numberText = numberText;
             this.reserveTimeText = reserveTimeText;
             this.laugbeText = laugbeText;
             this.pointText = pointText;
             this.removeTimeText = removeTimeText;
         }
    }
}
