/*
 * Shows a treasure's picture loaded from a URL, a description and a close button, with an optional
 * link row beneath. All content goes to the constructor and is stored before the layout is built,
 * because initViews reads imageUrl, info and showLink while filling the views. Taps on the close
 * button or the link row are forwarded to the TreasureInfoListener. Neither tap closes the dialog,
 * so the listener decides when to dismiss.
 */
package sgt.o8app.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sgt.apk.R;

import sgt.o8app.main.ImageLoader;

/*************************************************************************************
 * 寶藏圖說明對話框
 **************************************************************************************/
public class TreasureInfoDialog extends Dialog {
	/** 呼叫者的context **/
	private final Context context;
	/** dialog本身layout **/
	private final View decorView;
	
	/** 圖像view **/
	private ImageView imageView = null;
	/** 效益Text **/
	private TextView infoText = null;
	/** 關閉按鈕 **/
	private CustomButton closeButton = null;
	/** 點擊跳轉按鈕 **/
	private RelativeLayout linkLayout = null;
	/** 跳轉分隔線 **/
	private TextView lineView = null; 
	
	/**
	 * Layout scale factor, assigned before setContentView because the View overload scales the
	 * inflated layout by it.
	 */
	private final double scale;
	
	/** 圖像url **/
	private String imageUrl = null;
	/** 效益資訊 **/
	private String info = null;
	/** 否顯示跳轉按鈕 **/
	private boolean showLink = false;
	
	/** Dialog監聽器 **/
	private TreasureInfoListener listener = null; 
	
	public TreasureInfoDialog(Context context,
							  double scale,
							  String imageUrl,
							  String info,
							  boolean showLink) {
		super(context);
		
		this.context = context;
		this.scale = scale;

		// These must be set before initViews runs at the end of the constructor, which reads all
		// three.
		this.imageUrl = imageUrl;
		this.info = info;
		this.showLink = showLink;
		
		// Window features must be requested before content is set, so this stays above
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.treasure_info_dialog);
		decorView = getWindow().getDecorView();
		decorView.setBackgroundResource(android.R.color.transparent);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.height = WindowManager.LayoutParams.MATCH_PARENT;
		
		initViews();
	}

/*************************************************************************************
* 初始化相關Views
**************************************************************************************/
	private void initViews() {
		imageView = (ImageView) this.findViewById(R.id.treasureInfo_iv_imageUrl);
		infoText = (TextView) this.findViewById(R.id.treasureInfo_tv_info);
		closeButton = (CustomButton) this.findViewById(R.id.treasureInfo_btn_close);
		linkLayout = (RelativeLayout) this.findViewById(R.id.treasureInfo_rl_linkBtn);
		lineView = (TextView) this.findViewById(R.id.treasureInfo_tv_line);

		closeButton.setOnClickListener(clickListener);
		linkLayout.setOnClickListener(clickListener);
		
		// 圖像
		ImageLoader.loadImage(imageUrl,
				imageView, 
				(int) context.getResources().getDimension(R.dimen.treasureInfo_image_width),
				(int) context.getResources().getDimension(R.dimen.treasureInfo_image_height), 
			0, 
		2);
		// 說明
		infoText.setText(info);
		
		// Without a link, the row and its divider are both hidden so no lone separator remains;
		// otherwise both keep the layout's own visibility.
		if(showLink == false)
		{
			linkLayout.setVisibility(View.GONE);
			lineView.setVisibility(View.GONE);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Delegating to the View overload means layouts set by resource id are scaled too.
		setContentView(View.inflate(context, layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		// 依比例縮放版面
		ViewScaler.scaleViewHierarchy(view, scale);
		super.setContentView(view);
	}

/*************************************************************************************
 * 設定監聽器
 * @param listener 監聽器
 **************************************************************************************/
	public void setListener(final TreasureInfoListener listener) {
		this.listener = listener;
	}

/*************************************************************************************
 * 監聽器 
 **************************************************************************************/
	public interface TreasureInfoListener {
		public void onClose();
		public void onLinkClick();
	}

/*************************************************************************************
 * 監聽器
 **************************************************************************************/
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();

			if (id == R.id.treasureInfo_btn_close) {
				// The listener is called without a null check, so setListener must come before the
				// dialog can be tapped.
				listener.onClose();
			}
			else if (id == R.id.treasureInfo_rl_linkBtn) {
				listener.onLinkClick();
			}				
		}
	};
}
