/*
 * Builds a confirmation dialog for using an item card, showing a title, a message split over two
 * lines, a remote icon and two image buttons. The constructor stores the texts and the right
 * button image, then initViews finds the views, fills them and starts the icon download. A tap on
 * either button is reported to the listener given through setListener, and then the dialog is
 * closed. NoOpListener is an empty implementation for callers that only need the dialog to close.
 */
package sgt.o8app.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sgt.apk.R;

import sgt.o8app.main.AppConstants;
import sgt.o8app.main.ImageLoader;
import app.util.ScreenScale;

public class CommonUseVtCardDialog extends Dialog {
	/*********
	 * 上層activity's context
	 *********/
	private final Context context;
	/** dialog本身layout **/
	private final View decorView;

	/********** 第一個訊息 **********/
	private String message = "";
	/********** 抬頭 **********/
	private String title = "";
	/********* 右按鈕圖 **********/
	private int rightButtonIcon = 0;
	/** 圖示網址 **/
	private String iconUrl = "";

	/** 訊息TextView **/
	private TextView messageText = null;

	/** 訊息2TextView **/
	private TextView message02Text = null;

	/** 抬頭標題 **/
	private TextView titleText = null;

	/** 右按鈕 **/
	private ImageButton rightButton = null;

	/** 左按鈕 **/
	private ImageButton leftButton = null;

	private ImageView iconView = null;

	/** Dialog監聽器 **/
	private CommonUseVtCardListener listener = null;

	/*************************************************************************************
	 * Dialog監聽器 <br>
	 **************************************************************************************/
	public interface CommonUseVtCardListener {
		public void onLeftClick();
		public void onRightClick();
	}
	public static class NoOpListener implements CommonUseVtCardListener {
		@Override
		public void onLeftClick() { }
		@Override
		public void onRightClick() { }
	}


	/*************************************************************************************
	 * 建構子 <br>
	 *
	 * @param context
	 *            呼叫者的context
	 **************************************************************************************/
	public CommonUseVtCardDialog(Context context, String title, String message, int rightButtonIcon, String iconUrl) {
		super(context);

		// Assigned before setContentView because the overridden setContentView inflates the layout
		// with this context.
		this.context = context;

		// Android requires window features to be requested before content is set, so this call
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_dialog_use_vt_card);

		decorView = getWindow().getDecorView();
		// A transparent decor background removes the window's default background behind the
		// layout.
		decorView.setBackgroundResource(android.R.color.transparent);

		this.title = title;
		this.message = message;
		this.rightButtonIcon = rightButtonIcon;
		this.iconUrl=iconUrl;

		initViews();
	}

	private void initViews() {
		titleText = (TextView) this.findViewById(R.id.common_dialog_use_vt_card_tv_title);
		messageText = (TextView) this.findViewById(R.id.common_dialog_use_vt_card_tv_message);
		message02Text = (TextView) this.findViewById(R.id.common_dialog_use_vt_card_tv_message_02);
		leftButton = (ImageButton) this.findViewById(R.id.common_dialog_use_vt_card_btn_left);
		rightButton = (ImageButton) this.findViewById(R.id.common_dialog_use_vt_card_btn_right);
		iconView = (ImageView)this.findViewById(R.id.common_dialog_use_vt_card_iv_icon);

		// 以"("符號分隔訊息，"("之後的部分顯示在第二行
		String s[] = message.split("\\(", 2);
		String part02 = "";

		if (s.length > 1) {
			// split drops the separator, so it is put back at the start of the second line.
			part02 = "(";
			part02 += s[1];

		}

		titleText.setText(title);
		messageText.setText(s[0]);
		message02Text.setText(part02);
		rightButton.setImageResource(rightButtonIcon);
		// The left button always shows the cancel image; only the right button's image comes from
		// the caller.
		leftButton.setImageResource(R.drawable.common_dialog_text_cancel);

		// 圖像
		ImageLoader.loadImage(iconUrl,
				iconView,
				(int) context.getResources().getDimension(R.dimen.use_vt_card_dialog_h),
				(int) context.getResources().getDimension(R.dimen.use_vt_card_dialog_w),
				AppConstants.TreasureDimens.treasureIconRadius,
				0);

		rightButton.setOnClickListener(clickListener);
		leftButton.setOnClickListener(clickListener);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Uses the stored context, then scales the whole inflated hierarchy by ScreenScale before
		// handing it to Dialog.
		View view = View.inflate(context, layoutResID, null);
		ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
		super.setContentView(view);
	}

	/*************************************************************************************
	 * 設定監聽器
	 *
	 * @param listener
	 *            監聽器
	 **************************************************************************************/
	public void setListener(final CommonUseVtCardListener listener) {
		this.listener = listener;
	}

	/*************************************************************************************
	 * 監聽器
	 **************************************************************************************/
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.common_dialog_use_vt_card_btn_left:
					// The listener is called without a null check, so setListener must be called
					// before either button can be tapped; the callback runs before the dialog is
					// dismissed.
					listener.onLeftClick();
					dismiss();
					break;
				case R.id.common_dialog_use_vt_card_btn_right:
					listener.onRightClick();
					dismiss();
					break;
			}

		}
	};
}
