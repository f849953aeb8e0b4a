/*
 * Shows the payment methods for serial-number purchases, starting from the list cached in
 * PaymentListManager and refreshing it from the server each time the fragment resumes.
 * onCreateView builds the view once and keeps it across view recreations. initViews wires the
 * ListView, a non-selectable footer note and the adapter, which holds the payments list by
 * reference, so in-place updates appear after notifyDataSetChanged. onResumed sends a
 * PaymentEnableRequest whose listener replaces the list on code 1 or shows a failure dialog, and
 * onPaused ends any request still pending. Tapping an enabled row opens a web page for items with
 * a URL, or the purchase screen for type 26.
 */
package app.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.BaseFragment;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import websitedata.PaymentEnableData.PaymentItem;
import websitedata.PaymentEnableData.Result;

import java.util.List;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.bank.PurchaseSerialActivity;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.o8app.ui.common.ViewScaler;
import sgt.o8app.ui.op.OpSerialNumberAd;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.request.PaymentEnableRequest;

/**
 * 檔名:SerialNumberFragment.java<br>
 * 描述:序號首頁<br>
 */
public class SerialNumberFragment extends BaseFragment {
	
    /**
     * Built once in onCreateView and reused whenever the fragment's view is recreated.
     */
    private View rootView = null;
    private ListView listView = null;
    /**
     * Same list object the adapter holds, so it has to be changed in place rather than reassigned
     * for the rows to update.
     */
    private List<PaymentItem> payments = null;
    private PaymentAdapter adapter = null;
    /**
     * Pending server request; set in onResumed and cleared by either callback or by onPaused.
     */
    private PaymentEnableRequest request = null;
    private OpSerialNumberAd serialAd = null;
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Drops taps that follow a previous one too quickly, so a double tap doesn't start two
			// activities.
			if (ClickGuard.isFastClick()) {
	            return;
	        }
			
			//取得點擊位置的項目索引值後, 利用intent將相關參數帶到兌換頁面
			PaymentItem item = payments.get(position);
			String url = item.url;
			if (url != null && url.length() > 0) {
				// item.url is appended to the base address at index 0 of WebsiteFacade to form the
				// page the WebView loads.
				String baseUrl = WebsiteFacade.getInstance().getUrl(0);
				url = baseUrl + item.url;
		        Intent intent = new Intent(getActivity(), WebViewActivity.class);
		        intent.putExtra("title", item.title);
		        intent.putExtra("url", url);
		        startActivity(intent);
			}
			else {
				// Items without a URL open a screen only for type 26; isEnabled keeps every other
				// row of that kind from reacting to taps.
				if (item.type == 26) {
			        Intent intent = new Intent(getActivity(), PurchaseSerialActivity.class);
			        startActivity(intent);
				}
			}
		}
    	
    };
    
    /** 付款方式需要多存一個相關用來設定layout, 但不需要經由server來設定的資料 */
    private class ViewHolder {
    	private ImageView icon;		//付款方式的圖示
    	private TextView title;		//付款方式的提示敘述
    	/**
    	 * Shown together with grayBackground only while the item's maintenance value is 2.
    	 */
    	private TextView maintainText;
    	private RelativeLayout grayBackground;
    	
    	public ViewHolder(ImageView icon, TextView title, TextView maintainText, RelativeLayout grayBackground) {
    		this.icon = icon;
    		this.title = title;
    		this.maintainText = maintainText;
    		this.grayBackground = grayBackground;
    	}
    }
    
    /**
     * Turns the shared payments list into rows; isEnabled decides which rows accept taps.
     */
    private class PaymentAdapter extends BaseAdapter {

    	private LayoutInflater inflater;
    	private List<PaymentItem> items;
    	
    	public PaymentAdapter(Context context, List<PaymentItem> payments) {
    		inflater = LayoutInflater.from(context);
    		items = payments;
    	}
    	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are inflated and scaled only when no recycled view is passed in, so scaling is
			// never applied twice to the same view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.serial_number_list_item, parent, false);
				
				// 取得此列中各個元件
				ImageView icon = convertView.findViewById(R.id.payment_item_image);
				TextView title = convertView.findViewById(R.id.payment_item_text);
				TextView maintainText = convertView.findViewById(R.id.payment_item_maintain_text);
				RelativeLayout grayBackground = convertView.findViewById(R.id.payment_item_gray_background);
				
				holder = new ViewHolder(icon, title, maintainText, grayBackground);
				//將holder存起來，方便自動Reuse機制運作
				convertView.setTag(holder);
				ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			PaymentItem item = items.get(position);
        	
			// 輸入名稱
        	holder.title.setText(item.title);
			// 括號內的文字縮小
        	if (item.type == 27 || item.type == 28) {
        		// The part from "(" through ")" is shrunk; the end gets +1 because span ends are
        		// exclusive, e.g. "Name(info)" gives 4 and 9, a span from 4 to 10. The title is
        		// relied on to hold "(" before ")".
        		SpannableStringBuilder ssb = new SpannableStringBuilder(item.title);
        		int arrowStart = item.title.indexOf("(");
        		int arrowEnd = item.title.indexOf(")");
        		int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_small);
        		ssb.setSpan(new AbsoluteSizeSpan(textSize), arrowStart, arrowEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        		holder.title.setText(ssb);
        	}
            
            // 設定icon
        	holder.icon.setImageDrawable(getResources().getDrawable(getBankIcon(item.type)));
        	
        	// 系統維護中的狀態處理
        	if (item.maintenance == 2) {
        		// Both views are set in each branch because a recycled row may still carry the
        		// previous item's maintenance state.
        		holder.maintainText.setVisibility(View.VISIBLE);
        		holder.grayBackground.setVisibility(View.VISIBLE);
        	} else {
        		holder.maintainText.setVisibility(View.GONE);
        		holder.grayBackground.setVisibility(View.GONE);
        	}
        	
			return convertView;
		}
		
        /* (non-Javadoc)
         * @see android.widget.BaseAdapter#isEnabled(int)
         * 判斷ListView是否可以按
         */
        @Override 
        public boolean isEnabled(int position) {
        	// Positions at or past the list size, such as the footer note, are never enabled.
        	if (items.size() <= position) {
        		return false;
        	}
        	else {
                PaymentItem item = items.get(position);
                
                boolean result = false;
                // A row is enabled only when its maintenance value isn't 2 and it either has a URL
                // or is type 26, the same two cases itemClickListener handles.
                if (item.maintenance != 2
                && (item.url != null && item.url.length() != 0 || item.type == 26)) {
                	result = true;
                }
                return result;
        	}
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
			return position;
		}
		
    }

	/**
	 * 設定Listview
	 */
	private void setupAdapter() {
		// Passes the payments list itself, so the later clear and addAll in the request listener
		// reach the adapter.
		adapter = new PaymentAdapter(getContext(), payments);
		listView.setAdapter(adapter);
    }

	/**
	 * 設定Layout相關
	 */
	private void initViews() {
		listView = rootView.findViewById(R.id.bank_list_payment);
		listView.setOnItemClickListener(itemClickListener);
		
		//撰寫腳註內容
		String footNoteString = this.getResources().getString(R.string.minor_warning_bank_text);
		TextView footNote = new TextView(getContext());
		footNote.setText(footNoteString);
		footNote.setTextColor(getResources().getColor(R.color.c1_white_01));
		int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_small);
		footNote.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// isSelectable false keeps the footer note from being tapped.
		listView.addFooterView(footNote, null, false);
		setupAdapter();
		
		serialAd = rootView.findViewById(R.id.serial_ad);
	}
	
	@Override
	protected void onPaused() {
		//中止進行中的請求
		if (request != null) {
			// Ends the in-flight request and drops the reference, so the next onResumed starts a
			// fresh one.
			request.terminate();
			request = null;
		}
	}

	@Override
	protected void onResumed() {
		((NewMainActivity)getActivity()).showProgress(getString(R.string.progress_message_loading));    	
		// A new request goes out on every resume; either listener callback dismisses the progress
		// shown above.
		request = new PaymentEnableRequest(requestListener);
		request.setParameter(2);
		request.send();
		
		serialAd.loadEventData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree and list are built only on the first call; later calls return the same
		// rootView.
		if (rootView == null) {
			rootView = super.onCreateView(inflater, container, savedInstanceState);
			// When the service is unavailable, neither the list nor the adapter is set up.
			if (!isServiceUnavailable()) {
				payments = PaymentListManager.getPaymentList();
				initViews();
			}
		}

		//重複使用rootView前, 先從原本的父容器移除
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}
	
	/**
	 * 依現在點選的payment.type來決定顯示的icon圖
	 * @param index payment的類型值
	 * @return 圖示的drawable ID
	 */
	private int getBankIcon(int index)
	{
		// Types not listed, including 26, fall back to the same icon as type 10.
		int ics;
		switch (index)
		{
			case 10:
			    ics = R.drawable.bank_icon_08online;
				break;
			case 11:
				ics = R.drawable.bank_icon_my_card;
				break;
			case 27:
				ics = R.drawable.bank_icon_gash;
				break;
			case 28:
				ics = R.drawable.bank_icon_funpay;
				break;
			case 32:
				ics = R.drawable.bank_icon_iwin;
				break;				
			default: 
			    ics = R.drawable.bank_icon_08online;
		}
		return ics;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_serial_number;
	}
	
    private PaymentEnableRequest.PaymentEnableListener requestListener = new PaymentEnableRequest.PaymentEnableListener() {

		@Override
		public void onPaymentEnableError(String response) {
			// Cleared first so onPaused has nothing to terminate once the request has answered.
			request = null;
			((NewMainActivity)getActivity()).dismissProgress();
			((NewMainActivity)getActivity()).showDialog(getString(R.string.bank_top_up_get_data_fail), null, NewMainActivity.DialogType.MESSAGE);
			Logger.error("PaymentEnableRequest response Error:\n"
					+ response);
		}

		@Override
		public void onPaymentEnableSuccess(Result paymentData) {
			request = null;
			((NewMainActivity)getActivity()).dismissProgress();
			// Only code 1 updates the list; any other code shows the same failure dialog as
			// onPaymentEnableError.
			if (paymentData.code == 1)
			{
				//更新圖示
				PaymentListManager.setPaymentList(paymentData.paymentList);
				payments.clear();
				payments.addAll(PaymentListManager.getPaymentList());
				adapter.notifyDataSetChanged();
			}
			else {
				((NewMainActivity)getActivity()).showDialog(getString(R.string.bank_top_up_get_data_fail), null, NewMainActivity.DialogType.MESSAGE);
			}
		}
    	
    };
	
}
