/*
 * Shows another account's profile before a transfer is confirmed: avatar, nickname, appraisal,
 * level, VIP level, creation date and points, plus a reminder line. The constructor inflates and
 * scales the layout and wires both buttons. Callers then fill each field with the setters, in any
 * order once the dialog exists. setAppraisal decides whether the title and reminder or a coloured
 * warning banner are shown. Button taps go to the TransferConfirmListener when one is set and
 * otherwise only close the dialog.
 */
package sgt.o8app.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sgt.apk.R;

import sgt.o8app.main.AppConstants;
import sgt.o8app.main.AppraisalColorUtil;
import sgt.o8app.main.ImageLoader;

/***
 * 補單redeem牌桌外的轉帳通用介面
 * */
public class TransferConfirmDialog extends Dialog {
	private final Context context;// 呼叫者的context

	private final View decorView;// dialog本身layout

	// 照片
	private ImageView avatarView = null;
	// 暱稱
	private TextView nicknameText = null;
	// 鑑別度
	private TextView appraisalText = null;
	// 等級
	private TextView levelText = null;
	// 會員等級
	private TextView vipLevelText = null;
	// 開戶日期
	private TextView createDateText = null;
	// 老幣
	private TextView pointText = null;

	// 標題
	private TextView titleText = null;
	// 老帳號,警示字眼
	private TextView appraisalWarningText = null;
	// 餘額轉入的提示訊息字眼
	private TextView remindText = null;

	// 取消按鈕
	private ImageButton cancelButton = null;
	// 確定按鈕
	private ImageButton confirmButton = null;

	/**
	 * Layout scale factor; it must hold the caller's value before setContentView runs, because the
	 * View overload scales the inflated hierarchy by it.
	 */
	private double scale = 1.0;

	private TransferConfirmListener listener = null;

	public TransferConfirmDialog(Context context, double sc) {
		super(context);
		this.context = context;
		// Set before setContentView below, so the layout is scaled by the caller's factor and not
		// by the default 1.0.
		this.scale = sc;

		// Android requires window features to be requested before content is added, so this call
		// must stay above setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true); // true=可按手機Back按鈕關閉
		// Closing by Back or by an outside touch does not call the TransferConfirmListener, which
		// only the buttons reach.
		setCanceledOnTouchOutside(true); // true=點擊Dialog外部關閉

		this.setContentView(R.layout.transfer_confirm_dialog);
		decorView = getWindow().getDecorView();
		decorView.setBackgroundResource(android.R.color.transparent);
		// The attributes object is edited in place to span the full width and wrap the content's
		// height.
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;

		initViews();
	}

	private void initViews() {
		avatarView = (ImageView) this.findViewById(R.id.transferConfirmDialog_iv_photo);
		nicknameText = (TextView) this.findViewById(R.id.transferConfirmDialog_tv_nickname);
		appraisalText = (TextView) this.findViewById(R.id.transferConfirmDialog_tv_appraisal);
		levelText = (TextView) this.findViewById(R.id.transferConfirmDialog_tv_level);
		vipLevelText = (TextView) this.findViewById(R.id.transferConfirmDialog_tv_vipLevel);
		createDateText = (TextView) this.findViewById(R.id.transferConfirmDialog_tv_createDate);
		pointText = (TextView) this.findViewById(R.id.transferConfirmDialog_tv_point);

		titleText = (TextView) this.findViewById(R.id.transferConfirmDialog_tv_title);
		appraisalWarningText = (TextView) this.findViewById(R.id.transferConfirmDialog_tv_appraisalWarnningHint);
		remindText = (TextView) this.findViewById(R.id.transferConfirmDialog_tv_remind);

		cancelButton = (ImageButton) findViewById(R.id.transferConfirmDialog_btn_cancel);
		confirmButton = (ImageButton) findViewById(R.id.transferConfirmDialog_btn_confirm);

		cancelButton.setOnClickListener(this.clickListener);
		confirmButton.setOnClickListener(this.clickListener);
	}

	/*************************************************************************************
	 * 設定鑑別度 正常,紅色，藍色
	 * 
	 * @param appraisalSymbol
	 *            鑑別度數字
	 **************************************************************************************/
	public void setAppraisal(final int appraisalSymbol) {
		// The symbol sets both the label, through AppConstants.formatAppraisalSymbol, and its
		// colour, through AppraisalColorUtil.
		appraisalText.setText(AppConstants.formatAppraisalSymbol(context, appraisalSymbol, false));
		appraisalText.setTextColor(AppraisalColorUtil.getAppraisalColor(context, appraisalSymbol));

		// Each branch sets the visibility of the title, the warning banner and the reminder. A
		// later call with another symbol therefore fully overrides an earlier one. A result other
		// than 0 or 1 falls to the normal layout.
		int appraisalResult = AppraisalColorUtil.getAppraisalResult(appraisalSymbol);
		if (appraisalResult == 0) {// 藍色（老帳號）
			titleText.setVisibility(View.GONE);
			appraisalWarningText.setBackgroundResource(R.drawable.chat_check_box_blue);
			appraisalWarningText.setText(R.string.appraisal_unknown);
			appraisalWarningText.setVisibility(View.VISIBLE);

			// 隱藏remind
			remindText.setVisibility(View.GONE);
		} else if (appraisalResult == 1) {// 紅色（警示帳號）
			titleText.setVisibility(View.GONE);
			appraisalWarningText.setBackgroundResource(R.drawable.chat_check_box_red);
			appraisalWarningText.setText(R.string.appraisal_warnning);
			appraisalWarningText.setVisibility(View.VISIBLE);
			// 隱藏remind
			remindText.setVisibility(View.GONE);
		} else {// 正常用戶
			titleText.setVisibility(View.VISIBLE);
			appraisalWarningText.setVisibility(View.GONE);
			// 顯示remind
			remindText.setVisibility(View.VISIBLE);
		}
	}

	/**************************************************************************
	 * 設定user圖像
	 * 
	 * @param imageUrl
	 *            圖像網址
	 *****************************************************************************/
	public void setAvatar(final String imageUrl) {
		// A null URL skips loading and shows the default avatar at once; otherwise the loader gets
		// the head-icon size and radius.
		if (imageUrl != null) {
			ImageLoader.loadImage(imageUrl, avatarView,
					AppConstants.HeadIconDimens.headIconWidth, AppConstants.HeadIconDimens.headIconHeight,
					AppConstants.HeadIconDimens.radiusCommonIcon, 2,
					R.drawable.ic_default_avatar, R.drawable.ic_default_avatar, null);
		} else {
			avatarView.setImageResource(R.drawable.ic_default_avatar);
		}
	}

	/**************************************************************************
	 * VIP等級
	 * 
	 * @param vipLevel
	 *            VIP等級
	 *****************************************************************************/
	public void setVipLevel(final int vipLevel) {
		// Starts from the general label, so any level outside 1 to 6, such as 0 or 7, shows as
		// general.
		String level = context.getString(R.string.vipLevel_general);

		switch (vipLevel) {
			case 1:
				level = context.getString(R.string.vipLevel_common);
				break;
			case 2:
				level = context.getString(R.string.vipLevel_silver);
				break;
			case 3:
				level = context.getString(R.string.vipLevel_gold);
				break;
			case 4:
				level = context.getString(R.string.vipLevel_platinum);
				break;
			case 5:
				level = context.getString(R.string.vipLevel_diamond);
				break;
			case 6:
				level = context.getString(R.string.vipLevel_black);
				break;
		}

		// The chosen label is inserted into the transferConfirm_vip_level format string.
		vipLevelText.setText(context.getString(R.string.transferConfirm_vip_level, level));
	}

	@Override
	public void setContentView(int layoutResID) {
		// Routing through the View overload means content set by resource id is scaled as well.
		setContentView(View.inflate(context, layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		// 依比例縮放版面
		ViewScaler.scaleViewHierarchy(view, scale);
		super.setContentView(view);
	}

	/*************************************************************************************
	 * 設定取消按鈕icon
	 * 
	 * @param iconResId
	 *            資源檔
	 **************************************************************************************/
	public void setCancelIcon(final int iconResId) {
		// The buttons exist once the constructor's initViews has run, so the icon setters may be
		// called any time after construction.
		cancelButton.setImageResource(iconResId);
	}

	/*************************************************************************************
	 * 設定確認按鈕icon
	 * 
	 * @param iconResId
	 *            資源檔
	 **************************************************************************************/
	public void setConfirmIcon(final int iconResId) {
		confirmButton.setImageResource(iconResId);
	}

	/*************************************************************************************
	 * 設定開戶日期
	 * 
	 * @param date
	 **************************************************************************************/
	public void setCreateDate(String date) {
		// The date string is inserted unchanged; no parsing or reformatting happens here.
		createDateText.setText(context.getString(R.string.transferConfirm_ctrate_date, date));
	}

	/*************************************************************************************
	 * 設定等級
	 * 
	 * @param level
	 **************************************************************************************/
	public void setLevel(int level) {
		levelText.setText(context.getString(R.string.transferConfirm_level, level));
	}

	/**************************************************************************
	 * 設定user暱稱
	 * 
	 * @param name
	 *            昵稱
	 *****************************************************************************/
	public void setNickname(final String name) {
		nicknameText.setText(name);
	}

	/*************************************************************************************
	 * 設定callback
	 * 
	 * @param listener
	 **************************************************************************************/
	public void setConfirmListener(TransferConfirmListener listener) {
		// With a listener set, the buttons no longer close the dialog themselves, so the listener
		// must dismiss it when needed.
		this.listener = listener;
	}

	/*************************************************************************************
	 * 設定老幣
	 * 
	 * @param point
	 **************************************************************************************/
	public void setPoint(double point) {
		// %.0f rounds away the fraction and adds no grouping, so 1234.6 becomes 1235.
		pointText.setText(context.getString(R.string.transferConfirm_point, String.format("%.0f", point)));
	}

	/*************************************************************************************
	 * 設定符合資格提示
	 * 
	 * @param symbol
	 **************************************************************************************/
	public void setRemind(String symbol) {
		// Replaces only the reminder text; whether it is visible is decided by setAppraisal.
		remindText.setText(symbol);
	}

	/**************************************************************************
	 * 監聽器
	 ***************************************************************************/
	public interface TransferConfirmListener {
		public void onConfirm();

		public void onCancel();
	}

	/**************************************************************************
	 * 監聽器
	 ***************************************************************************/
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// 取消按鈕
				case R.id.transferConfirmDialog_btn_cancel:
					// When a listener is set it takes over closing; only without one does the tap
					// dismiss the dialog directly.
					if (listener != null) {
						listener.onCancel();
					} else {
						dismiss();
					}
					break;
				// 確認按鈕
				case R.id.transferConfirmDialog_btn_confirm:
					if (listener != null) {
						listener.onConfirm();
					} else {
						dismiss();
					}
					break;
			}
		}
	};
}
