/*
 * Builds a general dialog whose layout is picked by Style in the constructor and scaled by
 * widthRatio through the overridden setContentView. bindViews always looks up the title and the
 * left, right and single buttons. It looks up the message, hint header, phone input or check box
 * only for the styles that have them, so the style-specific setters work only with the matching
 * style. Button clicks go to a ButtonListener when one is set; otherwise they just dismiss the
 * dialog. setButtonMode picks which of the three buttons are shown, and the back key does not
 * close the dialog.
 */
package sgt.o8app.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sgt.apk.R;

/**
 * 可自定義 icon 按鈕、title 文字、message 文字
 */
public class CommonDialog extends Dialog {

    public enum Style {
        NORMAL,     // 正常模式
        SINGLE,
        RADIO,
        CHECKBOX,
        VERSION_UPDATE, // 版本更新使用
        SEND_SMS,    // SMS
    }

    public enum ButtonMode {
        NONE,       // 沒有按鈕
        SINGLE,     // 只有確定
        OK_AND_CANCEL,   // 確定、取消
    }

    // Dialog 按鈕監聽器
    public interface ButtonListener {
        void onSingleClick();

        void onLeftClick();

        void onRightClick();
    }

    // CheckBox 觸發
    public interface CheckedListener {
        void onChecked();

        void onUnchecked();
    }

    private final Context context;
    private final View decorView;
    private final Style style;
    /**
     * Scale factor read by setContentView. It is assigned before the constructor inflates a
     * layout.
     */
    private double widthRatio;

    private TextView titleView = null;
    private TextView messageView = null;
    private TextView hintHeadView = null;
    private ImageButton leftButton = null;
    private ImageButton rightButton = null;
    private ImageButton singleButton = null;
    private EditText phoneNumberInput = null;
    private CheckBox checkBox = null;

    private ButtonListener listener = null;

    private CheckedListener checkListener = null;

    public CommonDialog(Context context, Style style, double widthRatio) {
        super(context);
        this.context = context;
        this.style = style;
        this.widthRatio = widthRatio;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        // RADIO selects no layout here.
        switch (style) {
            case NORMAL:
                setContentView(R.layout.common_dialog_normal);
                break;
            case SINGLE:
                setContentView(R.layout.common_dialog_single);
                break;
            case RADIO:
                break;
            case CHECKBOX:
                setContentView(R.layout.common_dialog_check_box);
                break;
            case VERSION_UPDATE:
                setContentView(R.layout.common_dialog_version_update);
                break;
            case SEND_SMS:
                setContentView(R.layout.common_dialog_send_sms);
                break;
            default:
                break;
        }
        // The decor background is made transparent so only the layout's own background shows.
        decorView = getWindow().getDecorView();
        decorView.setBackgroundResource(android.R.color.transparent);
        bindViews();
    }

    private void bindViews() {
        // The title and the three buttons are looked up for every style, so each style's layout
        // must define those ids.
        titleView = findViewById(R.id.dialog_tv_title);
        leftButton = findViewById(R.id.dialog_btn_left);
        rightButton = findViewById(R.id.dialog_btn_right);
        singleButton = findViewById(R.id.dialog_btn_single);
        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);
        singleButton.setOnClickListener(clickListener);
        // SEND_SMS binds the phone field, NORMAL the message, CHECKBOX the check box, and
        // VERSION_UPDATE the hint header and message. SINGLE and RADIO bind none of these views.
        switch (style) {
            case SEND_SMS:
                phoneNumberInput = findViewById(R.id.dialog_ed_phone_number);
                break;
            case NORMAL:
                messageView = findViewById(R.id.dialog_tv_message);
                break;
            case CHECKBOX:
                checkBox = findViewById(R.id.checkBox);
                checkBox.setOnCheckedChangeListener(this::onCheckedChanged);
                break;
            case VERSION_UPDATE:
                hintHeadView = findViewById(R.id.dialog_tv_hint_head);
                messageView = findViewById(R.id.dialog_tv_message);

                break;
        }
    }

    private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Check changes are ignored while no CheckedListener is set.
        if (checkListener == null) {
            return;
        }
        if (isChecked) {
            checkListener.onChecked();
        } else {
            checkListener.onUnchecked();
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // With a listener set, the click goes to it and the dialog stays open unless the
            // listener dismisses it. With no listener, the click only dismisses.
            if (id == R.id.dialog_btn_left) {
                // 如果有指定按鈕監聽器 (dialog.setListener())
                if (listener != null) {
                    listener.onLeftClick();
                } else { // 否則直接執行關閉 dialog
                    dismiss();
                }
            } else if (id == R.id.dialog_btn_right) {
                // 如果有指定按鈕監聽器 (dialog.setListener())
                if (listener != null) {
                    listener.onRightClick();
                } else { // 否則直接執行關閉 dialog
                    dismiss();
                }
            } else if (id == R.id.dialog_btn_single) {
                // 如果有指定按鈕監聽器 (dialog.setListener())
                if (listener != null) {
                    listener.onSingleClick();
                } else { // 否則直接執行關閉 dialog
                    dismiss();
                }
            }
        }
    };

    public void setButtonMode(ButtonMode mode) {
        // Hidden buttons use GONE, so they take no space. NONE hides all three, SINGLE shows only
        // the single button, and OK_AND_CANCEL shows left and right.
        switch (mode) {
            case NONE:
                leftButton.setVisibility(View.GONE);
                rightButton.setVisibility(View.GONE);
                singleButton.setVisibility(View.GONE);
                break;
            case SINGLE:
                leftButton.setVisibility(View.GONE);
                rightButton.setVisibility(View.GONE);
                singleButton.setVisibility(View.VISIBLE);
                break;
            case OK_AND_CANCEL:
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                singleButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * 把左側按鈕圖示換掉
     *
     * @param leftID  左側按鈕圖示 Drawable ID
     * @param likeBgId 按鈕背景;Drawable ID
     */
    public void setLeftButtonIcon(int leftID, int likeBgId) {
        leftButton.setImageResource(leftID);
        leftButton.setBackgroundResource(likeBgId);
    }

    /**
     * 把左側按鈕圖示換掉，並設定透明度
     *
     * @param leftID   左側按鈕圖示 Drawable ID
     * @param likeBgId 按鈕背景;Drawable ID
     * @param alpha    透明度
     */
    public void setLeftButtonIconWithAlpha(int leftID, int likeBgId, float alpha) {
        leftButton.setImageResource(leftID);
        leftButton.setBackgroundResource(likeBgId);
        // View alpha applies to the whole button, background included, where 0f is invisible and
        // 1f is opaque. For example, 0.5f draws it half transparent.
        leftButton.setAlpha(alpha);
    }

    /**
     * * 把內容文字換掉
     *
     * @param writing SpannableString
     */
    public void setMessageSpanned(SpannableString writing) {
        // messageView exists only for NORMAL and VERSION_UPDATE. For other styles this setter and
        // setMessage do nothing.
        if (messageView != null) {
            messageView.setText(writing);
        }
    }

    public void setMessage(String input) {
        if (messageView != null) messageView.setText(input);
    }

    /**
     * 把右側按鈕圖示換掉
     *
     * @param rightID  右側按鈕圖示 Drawable ID
     * @param likeBgId 按鈕背景;Drawable ID
     */
    public void setRightButtonIcon(int rightID, int likeBgId) {
        rightButton.setImageResource(rightID);
        rightButton.setBackgroundResource(likeBgId);
    }

    /**
     * 把單一按鈕圖示換掉
     * @param singleID 按鈕圖示 Drawable ID
     * @param likeBgId 按鈕背景;Drawable ID
     */
    public void setSingleButtonIcon(int singleID, int likeBgId)
    {
        singleButton.setImageResource(singleID);
        singleButton.setBackgroundResource(likeBgId);
    }

    /**
     * 從資源 ID 轉換成 View 後設定，自動進行縮放
     */
    @Override
    public void setContentView(int layoutResID) {
        View contentView = View.inflate(context, layoutResID, null);
        setContentView(contentView);
    }

    /**
     * 將 View 縮放
     */
    @Override
    public void setContentView(View view) {
        ViewScaler.scaleViewHierarchy(view, widthRatio);
        super.setContentView(view);
    }

    /**
     * 取得傳送簡訊號碼
     * @return String
     */
    public String getPhoneNumber() {
        // Requires the SEND_SMS style, the only one that binds phoneNumberInput. Returns the
        // current text, which may be empty.
        return phoneNumberInput.getText().toString();
    }

    // 設定 Dialog 主標題
    @Override
    public void setTitle(int stringID) {
        // Overrides Dialog.setTitle(int) to write into the layout's title view, since the window
        // title bar is removed.
        titleView.setText(stringID);
    }

    // 設定 Dialog 主標題
    public void setTitleText(String content) {
        titleView.setText(content);
    }

    // 設定 Dialog 主要文字的 Gravity
    public void setMessageGravity(int gravity) {
        // Unlike setMessage, this has no null check, so it needs a NORMAL or VERSION_UPDATE
        // dialog. The same applies to setMessageTextSize.
        messageView.setGravity(gravity);
    }

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    // 設定 Dialog 主體文字的大小（sp）
    public void setMessageTextSize(int textSize) {
        // Units are scaled pixels, so a value of 16 follows the user's font-size setting.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    // 設定 Dialog 主要標題文字
    public void setTitleSpanned(SpannableString writing) {
        titleView.setText(writing);
    }

    public void setTitleHtml(String content) {
        // Parses the string as HTML. For example, "<b>New</b> version" shows "New" in bold.
        titleView.setText(Html.fromHtml(content));
    }

    public void setTitleGravity(int gravity) {
        titleView.setGravity(gravity);
    }

    /**
     * Passing this to setListener stops all three buttons from dismissing, because any non-null
     * listener replaces the default dismiss.
     */
    public static class NoOpButtonListener implements ButtonListener {

        @Override
        public void onSingleClick() {

        }

        @Override
        public void onLeftClick() {

        }

        @Override
        public void onRightClick() {

        }
    }
}
