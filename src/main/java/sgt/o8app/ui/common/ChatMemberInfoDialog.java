/*
 * Shows a member's profile card in a full-screen, transparent dialog: nickname, "LV." level, VIP
 * tier text and icon, avatar, left, right and optional center action buttons, and close and report
 * controls. The constructor inflates the layout through the overridden setContentView, which
 * scales the whole view hierarchy by widthRatio, and then binds the views once. After that the
 * setters only fill those bound views. Each click on a bound control goes through one listener to
 * the matching MemberInfoCallback method, so setCallback must be called before the dialog can be
 * tapped. Touching outside closes the dialog directly, without any callback.
 */
package sgt.o8app.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.sgt.apk.R;

import sgt.o8app.main.AppConstants;
import sgt.o8app.main.ImageLoader;

/**
 * 會員個人資訊 Dialog（五個按鈕）
 */
public class ChatMemberInfoDialog extends Dialog {

    /**
     * NORMAL is the only value. It selects the chat_member_info_dialog layout in the constructor.
     */
    public enum Style {
        NORMAL,
    }

    public enum ButtonMode {
        SIMPLE,     // 不顯示中央按鈕
        NORMAL,     // 顯示中央按鈕
    }

    // 會員資訊 Dialog 被按下的按鈕
    public interface MemberInfoCallback {
        void onCloseClick();
        void onLeftClick();
        void onRightClick();
        void onCenterClick();
        void onReportClick();
    }

    private final Context context;
    private final View decorView;
    private final Style style;

    /**
     * Scale factor that setContentView applies to every view. It is assigned before the
     * constructor inflates the layout, because scaling reads it.
     */
    private double widthRatio;

    private TextView nicknameView = null;
    private TextView levelView = null;
    private TextView vipLevelView = null;
    private ImageView avatarView = null;

    private ImageView vipIconView = null;

    private ImageView leftImage = null;
    private TextView leftText = null;

    private ImageView rightImage = null;
    private TextView rightText = null;

    /**
     * A Group, so its visibility applies to all the views it references, the center icon and its
     * label together.
     */
    private Group centerLayout = null;

    private ImageView centerImage = null;
    private TextView centerText = null;

    private ImageView closeButton = null;

    // 檢舉文字鈕
    private TextView reportText = null;

    private MemberInfoCallback callback = null;

    // 按鈕被按下
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The callback is read without a null check, so it must already be set. Only the three
            // images, the close button and the report text carry this listener, so taps on
            // leftText, rightText or centerText do nothing.
            int id = v.getId();
            if (id == R.id.memberInfoDialog_btn_close) {
                callback.onCloseClick();
            } else if (id == R.id.memberInfoDialog_iv_leftImage) {
                callback.onLeftClick();
            } else if (id == R.id.memberInfoDialog_iv_rightImage) {
                callback.onRightClick();
            } else if (id == R.id.memberInfoDialog_iv_centerImage) {
                callback.onCenterClick();
            } else if (id == R.id.memberInfoDialog_tv_reportText) {
                callback.onReportClick();
            }
        }
    };

    public ChatMemberInfoDialog(Context context, Style style, double widthRatio) {
        super(context);
        this.context = context;
        this.style = style;
        this.widthRatio = widthRatio;
        // Android requires window features to be requested before content is set, so this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);      // 把標題列拿掉
        setCancelable(true);
        setCanceledOnTouchOutside(true);                    // 其他地方點一下，關閉
        switch (style) {
            case NORMAL:
                setContentView(R.layout.chat_member_info_dialog);
                break;
            default:
                break;
        }
        // The decor view is fetched after the content is set, then made transparent so only the
        // layout's own background shows.
        decorView = getWindow().getDecorView();
        decorView.setBackgroundResource(android.R.color.transparent);   // 透明
        // Width and height are set to MATCH_PARENT so the transparent window spans the screen and
        // the layout positions the card inside it.
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;         // 整個螢幕
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Binding comes last because it looks up views in the layout that was just set.
        bindViews();
    }

    private void bindViews() {
        nicknameView = findViewById(R.id.memberInfoDialog_tv_nickname);
        levelView = findViewById(R.id.memberInfoDialog_tv_level);
        vipLevelView = findViewById(R.id.memberInfoDialog_tv_vipLevel);
        avatarView = findViewById(R.id.memberInfoDialog_iv_photo);
        vipIconView = findViewById(R.id.memberInfoDialog_iv_vip_icon);
        leftImage = findViewById(R.id.memberInfoDialog_iv_leftImage);
        leftText = findViewById(R.id.memberInfoDialog_tv_leftText);
        rightImage = findViewById(R.id.memberInfoDialog_iv_rightImage);
        rightText = findViewById(R.id.memberInfoDialog_tv_rightText);
        centerLayout = findViewById(R.id.memberInfoDialog_btn_centerLayout);
        centerImage = findViewById(R.id.memberInfoDialog_iv_centerImage);
        centerText = findViewById(R.id.memberInfoDialog_tv_centerText);
        closeButton = findViewById(R.id.memberInfoDialog_btn_close);
        reportText = findViewById(R.id.memberInfoDialog_tv_reportText);

        // 從這邊捕捉按鈕被按下去
        leftImage.setOnClickListener(clickListener);
        rightImage.setOnClickListener(clickListener);
        centerImage.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        reportText.setOnClickListener(clickListener);
    }

    public void loadAvatar(String avatar) {
        // A null avatar shows the default drawable directly. Any non-null value, even an empty
        // one, goes to ImageLoader with the avatar size, the icon radius constant, radius type 2
        // and the default avatar drawable.
        if (avatar != null) {
            final int radiusType = 2;
            ImageLoader.loadImage(avatar,
                    avatarView,
                    AppConstants.MemberInfoDimens.memberAvatarWidth,
                    AppConstants.MemberInfoDimens.memberAvatarHeight,
                    AppConstants.MemberInfoDimens.memberInfoIconRadius,
                    radiusType,
                    R.drawable.ic_default_avatar,
                    R.drawable.ic_default_avatar,
                    null);
        } else {
            avatarView.setImageResource(R.drawable.ic_default_avatar);
        }
    }

    /**
     * 按鈕展示模式
     */
    public void setButtonMode(ButtonMode mode) {
        // SIMPLE uses GONE, so the center button takes no space in the layout. NORMAL shows it.
        switch (mode) {
            case SIMPLE:
                centerLayout.setVisibility(View.GONE);
                break;
            case NORMAL:
                centerLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * 中央按鈕
     * @param textResId 對應資料 R.string
     * @param imageResId 對應圖 R.drawable
     */
    public void setCenterButton(int textResId, int imageResId) {
        centerText.setText(textResId);
        centerImage.setImageResource(imageResId);
    }

    /**
     * 左側按鈕
     * @param textResId 對應資料 R.string
     * @param imageResId 對應圖 R.drawable
     */
    public void setLeftButton(int textResId, int imageResId) {
        leftText.setText(textResId);
        leftImage.setImageResource(imageResId);
    }

    /**
     * 右側按鈕
     * @param textResId 對應資料 R.string
     * @param imageResId 對應圖 R.drawable
     */
    public void setRightButton(int textResId, int imageResId) {
        rightText.setText(textResId);
        rightImage.setImageResource(imageResId);
    }

    public void setVipLevel(int vipLevel) {
        // Levels 1 to 4 set the tier text and hide the icon. Levels 5 and 6 also show a large
        // icon. Any other value, such as 0 or 7, shows the general label with no icon. For
        // example, setVipLevel(6) gives the black tier text plus the black VIP icon.
        switch (vipLevel) {
            case 1:
                vipLevelView.setText(R.string.vipLevel_common);
                vipIconView.setVisibility(View.GONE);
                break;
            case 2:
                vipLevelView.setText(R.string.vipLevel_silver);
                vipIconView.setVisibility(View.GONE);
                break;
            case 3:
                vipLevelView.setText(R.string.vipLevel_gold);
                vipIconView.setVisibility(View.GONE);
                break;
            case 4:
                vipLevelView.setText(R.string.vipLevel_platinum);
                vipIconView.setVisibility(View.GONE);
                break;
            case 5:
                vipLevelView.setText(R.string.vipLevel_diamond);
                vipIconView.setVisibility(View.VISIBLE);
                vipIconView.setImageResource(R.drawable.member_icon_vip_dimond_big);
                break;
            case 6:
                vipLevelView.setText(R.string.vipLevel_black);
                vipIconView.setVisibility(View.VISIBLE);
                vipIconView.setImageResource(R.drawable.member_icon_vip_black_big);
                break;
            default:
                vipLevelView.setText(R.string.vipLevel_general);
                vipIconView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates with no parent and passes the result to the View overload, so a layout set by
        // id is scaled the same way.
        View contentView = View.inflate(context, layoutResID, null);
        setContentView(contentView);
    }

    @Override
    public void setContentView(View view) {
        // Scaling happens before the view is attached to the window.
        ViewScaler.scaleViewHierarchy(view, widthRatio);
        super.setContentView(view);
    }

    public void setLevel(int level) {
        // Plain concatenation, so level 12 shows "LV.12".
        levelView.setText("LV." + level);
    }

    public void setNickname(String nickname) {
        nicknameView.setText(nickname);
    }

    public void setCallback(MemberInfoCallback callback) {
        this.callback = callback;
    }

}
