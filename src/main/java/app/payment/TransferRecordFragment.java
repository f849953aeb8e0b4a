/*
 * Shows the user's transfer records in a paged XListView, 30 per request, keeping a sliding window
 * of pages. Pulling up calls onLoadMore, which fetches page "page" through newestListener and
 * appends it; when 50 pages are held, the first 30 records are dropped and offset counts dropped
 * pages, so pulling down fetches page "offset" back through oldestListener and trims the tail.
 * records is shared with RecordAdapter, whose row 0 is a title row. onResumed resets paging and
 * requests page 1; the first reply builds the adapter and scrolls to the intent's serial, which
 * onPaused clears.
 */
package app.payment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseFragment;
import app.util.Logger;
import app.util.ClickGuard;
import app.util.ScreenScale;

import com.sgt.apk.R;

import websitedata.TransferMasterData;
import websitedata.TransferMasterData.TransferRecord;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bank.TransferDetailActivity;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.request.TransferMasterRequest;

public class TransferRecordFragment extends BaseFragment {
    private View rootView = null;
    /**
     * Pull-to-refresh list; its own header views are counted with getHeaderViewsCount when mapping
     * positions to records.
     */
    private XListView listView = null;
    private TextView emptyView = null;
    /**
     * Loaded window of records, shared by reference with RecordAdapter and only ever changed in
     * place.
     */
    private List<TransferMasterData.TransferRecord> records = new ArrayList<TransferMasterData.TransferRecord>();
    /** 下次加載要使用的頁數, 每次加載完page加1 */
    private int page = 1;
    /** 已從列表前端移除的頁數 */
    private int offset = 0;
    /**
     * Null from onResumed until the first successful page arrives; newestListener uses that to
     * decide whether to build the adapter.
     */
    private RecordAdapter adapter = null;
	/** 要捲動到的交易編號, 由intent的"serial"帶入 */
	private int serialNumber = 0;
    

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	if (ClickGuard.isFastClick()) {
    			return;
    		}

            FirebaseAnalyticsHelper.logEventSimple(TransferRecordFragment.this.getClass().getName(), "event_label_transfer_record_detail");
            Intent intent = new Intent(getActivity(), TransferDetailActivity.class);
            // The tapped position counts XListView's header views plus the adapter's title row, so
            // both are subtracted; e.g. with one header, tapping position 2 opens records.get(0).
            intent.putExtra("transfer_no", records.get(position - listView.getHeaderViewsCount() - 1).serial);
            startActivity(intent);
        }
        
    };
    
    private XListView.IXListViewListener loadMoreListener = new XListView.IXListViewListener() {

        @Override
        public void onLoadMore() {
            // Load more appends the page after the current window, 30 records per request.
            TransferMasterRequest request = new TransferMasterRequest(newestListener);
            request.setParameter(true, 0, page, 30);
            request.send();
        }

        @Override
        public void onRefresh() {
            // Pages 1 to offset have been dropped from the front, so page offset is the one just
            // before the first held record.
            TransferMasterRequest request = new TransferMasterRequest(oldestListener);
            request.setParameter(true, 0, offset, 30);
            request.send();
        }
    };
 
    private TransferMasterRequest.TransferMasterListener newestListener = new TransferMasterRequest.TransferMasterListener() {

        @Override
        public void onTransferMasterError(String value) {
            Logger.error("receive get transfer record response Error:\n"
                    + value);
            ((NewMainActivity)getActivity()).dismissProgress();
            // The empty view replaces the list only if nothing has been loaded; records already
            // shown stay.
            if (records.size() == 0) {
                showEmpty();
            }
            listView.stopLoadMore();
        }

        @Override
        public void onTransferMasterSuccess(int cnt, List<TransferRecord> recordList) {
            if (cnt > 0) {
                // page now names the next page to request.
                page++;
                records.addAll(recordList);
                // A short page means there are no more records, so pulling up is turned off.
                if (cnt < 30) {
                    listView.setPullLoadEnable(false);
                }
                
                //超過50頁就移除前面30筆記錄
                if (page - offset > 50) {
                    // The window holds pages offset+1 to page-1; e.g. after page 50 arrives with
                    // offset 0, page is 51 and 51 - 0 > 50, so offset becomes 1, page 1's records
                    // are removed, pages 2 to 50 (49 pages) remain, and pull-down is enabled to
                    // bring page 1 back.
                    offset++;
                    for (int i = 0; i < 30; i++) {
                        records.remove(0);
                    }
                    listView.setPullRefreshEnable(true);
                }

                // Runs on the first success after each resume; setupAdapter also
                // scrolls to the requested serial.
                if (adapter == null) {
                    offset = 0;
                    setupAdapter();
                } else {
                    // Later pages only need a redraw, since the adapter reads the same records
                    // list.
                    adapter.notifyDataSetChanged();
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }
            } else {
                // An empty reply shows the empty view if nothing is loaded yet, and stops offering
                // more pages.
                if (records.size() == 0) {
                    showEmpty();
                }
                listView.setPullLoadEnable(false);
            }
            ((NewMainActivity)getActivity()).dismissProgress();
        }
    };
    
    private TransferMasterRequest.TransferMasterListener oldestListener = new TransferMasterRequest.TransferMasterListener() {

        @Override
        public void onTransferMasterError(String value) {
            Logger.error("receive get transfer record response Error:\n"
                    + value);
            ((NewMainActivity)getActivity()).dismissProgress();
            // Only the pull-down indicator is stopped; records and offset stay as they were.
            listView.stopRefresh();
        }

        @Override
        public void onTransferMasterSuccess(int cnt, List<TransferRecord> recordList) {
            // The fetched page rejoins the window, so one fewer page counts as trimmed.
            offset--;
            // Prepends the fetched page by refilling records in place (new page first, then the
            // old contents), keeping the adapter's reference valid.
            List<TransferMasterData.TransferRecord> temp = new ArrayList<TransferMasterData.TransferRecord>();
            temp.addAll(records);
            records.clear();
            records.addAll(recordList);
            records.addAll(temp);
            
            //頂部載入刷新多一頁數據，直接刪除
            int tail = records.size() - (page - offset - 2) * 30;
            // tail is whatever exceeds page - offset - 2 full pages: e.g. offset 1, page 51 and
            // 1470 records held; after the fetch offset is 0 and records holds 1500, tail = 1500 -
            // 49 * 30 = 30, so the last page goes and pages 1 to 49 remain.
            for(int i = 0; i < tail; i++){
                records.remove(records.size()-1);
            }
            // The removed tail page becomes the next one load-more requests, e.g. 51 becomes 50.
            page -= 1;
            // A page was removed from the bottom, so load-more is offered again even if a short
            // page had turned it off.
            listView.setPullLoadEnable(true);
            // At offset 0 no earlier pages exist, so pull-down is turned off.
            if(offset == 0){
                listView.setPullRefreshEnable(false);
            }
            
            adapter.notifyDataSetChanged();
            listView.stopRefresh();
            listView.stopLoadMore();
            ((NewMainActivity)getActivity()).dismissProgress();
        }
    };
    
    private void initViews() {
    	emptyView = rootView.findViewById(R.id.transferRecord_tv_noRecord);
        listView = rootView.findViewById(R.id.transferRecord_lv_list);
        // Starts with only load-more active; pull-down is enabled once pages are trimmed from the
        // front.
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(loadMoreListener);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Shows a title row at position 0 and one row per record after it, which is why getCount adds
     * one.
     */
    private class RecordAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<TransferRecord> records;
        
        public RecordAdapter(Context context, List<TransferRecord> list) {
            inflater = LayoutInflater.from(context);
            records = list;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecordViewHolder holder = null;
            // Inflation and scaling happen only for new views; recycled views reuse the holder
            // kept in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.transfer_record_list_item, parent, false);
                
                TextView numberView = convertView.findViewById(R.id.transferRecordItem_tv_number);
                TextView timeView = convertView.findViewById(R.id.transferRecordItem_tv_time);
                TextView nicknameView = convertView.findViewById(R.id.transferRecordItem_tv_nickname);
                TextView pointView = convertView.findViewById(R.id.transferRecordItem_tv_point);
                TextView statusView = convertView.findViewById(R.id.transferRecordItem_tv_status);
                ImageView arrowView = convertView.findViewById(R.id.transferRecordItem_iv_arrow);
                TextView dividerView = convertView.findViewById(R.id.transferRecordItem_tv_divider);
                holder = new RecordViewHolder(numberView, timeView, nicknameView, pointView, statusView, arrowView, dividerView);
                convertView.setTag(holder);
                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            } else {
                holder = (RecordViewHolder) convertView.getTag();
            }

            // Row 0 shows column titles instead of a record.
            if (position == 0) {
                holder.numberView.setText(R.string.transferRecord_numberTitle);
                holder.timeView.setText(R.string.transferRecord_timeTitle);
                holder.nicknameView.setText(R.string.transferRecord_nicknameTitle);
                // Colors characters 0-2, 2-5 and 5-7 of the title string blue, black and red, the
                // same colors used for amounts below; the string needs at least 7 characters.
                SpannableString inOut = new SpannableString(getString(R.string.laugbe_inAndOut));
                inOut.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c17_blue_02)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                inOut.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c2_black_01)), 2, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                inOut.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c8_red_01)), 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.pointView.setText(inOut);
                // Hidden on the title row and shown again for records, because rows are recycled
                // between the two.
                holder.statusView.setVisibility(View.GONE);
            } else {
                // Record rows are shifted by one for the title row.
                TransferRecord record = records.get(position - 1);
                holder.numberView.setText(String.valueOf(record.serial));
                holder.timeView.setText(record.time);                
                // Type 2 shows the receiver and a negated red amount; other types show the sender,
                // blue for type 1 and black otherwise.
                if (record.type == 2) {
                    holder.nicknameView.setText(record.receiverNickname);
                    // "%,.0f" groups thousands and drops decimals with half-up rounding, e.g.
                    // 12345.6 becomes "-12,346" in a locale that groups with commas.
                    holder.pointView.setText(String.format("-%,.0f", record.points));
                    holder.pointView.setTextColor(getResources().getColor(R.color.c8_red_01));
                } else {
                    holder.nicknameView.setText(record.senderNickname);
                    holder.pointView.setText(String.format("%,.0f", record.points));
                    if (record.type == 1) {
                        holder.pointView.setTextColor(getResources().getColor(R.color.c17_blue_02));
                    } else {
                        holder.pointView.setTextColor(getResources().getColor(R.color.c2_black_01));
                    }
                }
                holder.statusView.setText(record.memo);
                holder.statusView.setVisibility(View.VISIBLE);
            }
            
            if (position == 0) {
                // INVISIBLE rather than GONE keeps the arrow's space on the title row.
                holder.arrowView.setVisibility(View.INVISIBLE);
            } else {
                holder.arrowView.setVisibility(View.VISIBLE);
            }
            
            // Every row, recycled or new, gets a transparent background.
            convertView.setBackgroundColor(Color.TRANSPARENT);
            // position == records.size() is the last row because row 0 is the title; with no
            // records the title row is last and loses its divider.
            if (position == records.size()) {
                holder.dividerView.setVisibility(View.GONE);
            }
            else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return records.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns records.get(position) with no title-row shift; setupAdapter relies on this
            // to read record i directly.
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override 
        public boolean isEnabled(int position) {
            // The title row never accepts taps; other rows follow BaseAdapter's default.
            if (position == 0) {
                return false;
            }
            else {
                return super.isEnabled(position);
            }
        } 
        
        /**
         * Holds a row's views in its tag so getView skips findViewById on recycled rows.
         */
        private class RecordViewHolder {
            TextView numberView;
            TextView timeView;
            TextView nicknameView;
            TextView pointView;
            TextView statusView;
            ImageView arrowView;
            TextView dividerView;
            
            public RecordViewHolder(TextView numberView, TextView timeView,
                    TextView nicknameView, TextView pointView,
                    TextView statusView, ImageView arrowView, TextView dividerView) {
                this.numberView = numberView;
                this.timeView = timeView;
                this.nicknameView = nicknameView;
                this.pointView = pointView;
                this.statusView = statusView;
                this.arrowView = arrowView;
                this.dividerView = dividerView;
            }
        }
    }
    
    private void setupAdapter() {
        adapter = new RecordAdapter(getContext(), records);
        listView.setAdapter(adapter);
        //若有指定的交易編號, 找到對應的項目就移動過去
        if (serialNumber > 0) {
        	// getCount() 多算了標題列, 記錄只有 getCount() - 1 筆
        	int length = adapter.getCount() - 1;
        	// The list position adds XListView's headers and the title row, e.g. with one header
        	// record 3 is shown at position 5.
        	for(int i = 0; i < length ; i++){
        		if (((TransferRecord)adapter.getItem(i)).serial == serialNumber) {
        	    	//指定移動的編號有找到,就把編號設回0,下次進來就不會再作用了
        			serialNumber = 0;
        			listView.setSelection(i + listView.getHeaderViewsCount() + 1);
        			break;
        		}
        	}
       } 
    }
    
    private void showEmpty() {
        // Used when no record can be shown; onResumed makes the list visible again.
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

	@Override
	protected void onPaused() {
		//清除activity的intent資訊
		Intent intent = new Intent();
		// Swaps in an empty intent so the "serial" extra isn't applied again on the next resume.
		getActivity().setIntent(intent);
	}

	@Override
	protected void onResumed() {
    	((NewMainActivity)getActivity()).showProgress(getString(R.string.progress_message_loading));
        Intent intent = this.getActivity().getIntent();
        //取得要捲動到的交易編號
    	serialNumber = intent.getIntExtra("serial", 0);
        // Clearing records and notifying the old adapter before dropping it keeps stale rows from
        // being drawn while page 1 loads; the null adapter makes the first reply build a new one.
        records.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        adapter = null;
        // Paging restarts at page 1 with nothing trimmed; pull-down stays off until the window
        // slides.
        page = 1;
        offset = 0;
        listView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(false);
        
        // Either newestListener callback dismisses the progress shown above.
        TransferMasterRequest request = new TransferMasterRequest(newestListener);
        request.setParameter(true, 0, page, 30);
        request.send();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Views are built only on the first call; when the service is unavailable, initViews is
        // skipped.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (!isServiceUnavailable()) {
                initViews();
            }
        }
        
    	//重複使用rootView前, 先從原本的父容器移除
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent != null) {
        	parent.removeView(rootView);
        }
        return rootView;
    }
    
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_transfer_record;
	}
}
