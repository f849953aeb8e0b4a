/*
 * Shows a VIP upgrade card built from a background, a title image and a content image chosen by
 * level, with a close button. The constructor scales and sets the layout, finds the views and logs
 * a vip_notice_page screen view through FirebaseAnalyticsHelper for every dialog created. Callers
 * pick the images with setLevelImages and register an UpgradeCardListener. The close button and
 * Back report to that listener's onClose, and onCancel forwards to the same callback.
 */
package sgt.o8app.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sgt.apk.R;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import app.util.ClickGuard;
import app.util.ScreenScale;

/*************************************************************************************
 * 通用的升級卡對話框<br>
 **************************************************************************************/
public class UpgradeCardDialog extends Dialog implements DialogInterface.OnCancelListener {
	private final Context context;

	private final View decorView;

	/** 背景圖 **/
	private ImageView backgroundImage = null;
	/** 標題圖 **/
	private ImageView titleImage = null;
	/** 內容圖 **/
	private ImageView contentImage = null;
	/** 關閉按鈕 **/
	private CustomButton closeButton = null;

	private UpgradeCardListener listener = null;

	public UpgradeCardDialog(Context context) {
		super(context);
		this.context = context;

		// Window features must be requested before content is set, so this call precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.activity_dialog_upgrade_card);
		decorView = getWindow().getDecorView();
		decorView.setBackgroundResource(android.R.color.transparent);

		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.height = WindowManager.LayoutParams.MATCH_PARENT;

		initViews();

		FirebaseAnalyticsHelper.logScreenView("vip_notice_page");
	}

	private void initViews() {
		backgroundImage = (ImageView) this.findViewById(R.id.upgrade_card_iv_bg);
		titleImage = (ImageView) this.findViewById(R.id.upgrade_card_iv_title);
		contentImage = (ImageView) this.findViewById(R.id.upgrade_card_iv_content);

		closeButton = (CustomButton) this.findViewById(R.id.upgrade_card_btn_close);

		closeButton.setOnClickListener(clickListener);
	}

	/*************************************************************************************
	 * 設定各等級的圖
	 *
	 * @param levelNo
	 *            VIP等級
	 **************************************************************************************/
	public void setLevelImages(final int levelNo) {
		try {
			// Both arrays are indexed by level: 2 silver, 3 gold, 4 platinum, 5 diamond and 6
			// black; levels 0 and 1 pass resource 0, which clears the background.
			int UpgradeTitleImageRes[] = { 0, 0, R.drawable.upgrade_title_silver, R.drawable.upgrade_title_golden,
					R.drawable.upgrade_title_platinum, R.drawable.upgrade_title_diamond,
					R.drawable.upgrade_title_black, };

			int upgradeContentImageRes[] = { 0, 0, R.drawable.upgrade_content_silver,
					R.drawable.upgrade_content_golden, R.drawable.upgrade_content_platinum,
					R.drawable.upgrade_content_diamond, R.drawable.upgrade_content_black, };

			// A level outside 0 to 6 throws ArrayIndexOutOfBoundsException on this first lookup,
			// and the exception is swallowed below, leaving both images as they were.
			titleImage.setBackgroundResource(UpgradeTitleImageRes[levelNo]);
			contentImage.setBackgroundResource(upgradeContentImageRes[levelNo]);
		} catch (Exception e) {

		}

	}

	@Override
	public void onBackPressed() {
		// Back closes the card only when a listener is set, by replaying a close tap; without one,
		// super is not called and the dialog stays open.
		if (listener != null) {
			closeButton.performClick();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only reports the close; a cancel already closes the dialog, so nothing is dismissed
		// here.
		if (listener != null) {
			listener.onClose();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Reads the context field, so the constructor assigns it before setContentView; the scaled
		// view then goes to the inherited View overload.
		View view = View.inflate(context, layoutResID, null);
		ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
		setContentView(view);
	}

	/*************************************************************************************
	 * 設定升級卡對話框
	 * 
	 * @param listener
	 *            按下button的callback　interface
	 **************************************************************************************/
	public void setListener(UpgradeCardDialog.UpgradeCardListener listener) {
		this.listener = listener;
	}

	/*************************************************************************************
	 * 對話框監聽器 <br>
	 **************************************************************************************/
	public interface UpgradeCardListener {
		public void onClose();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps that ClickGuard.isFastClick flags are ignored. The listener is dereferenced
			// without a check, so it must be set before the button is tapped. onClose runs before
			// dismiss.
			if (!ClickGuard.isFastClick()) {
				listener.onClose();
				dismiss();
			}
		}
	};
}
