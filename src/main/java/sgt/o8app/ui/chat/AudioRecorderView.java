/*
 * Draws the floating voice-recording panel over a chat or battle screen as one inflated view whose
 * loading, recording and hint sections refreshStyle toggles by the current Style. The constructor
 * picks chat or battle resources from viewType, inflates the view hidden and binds it; show
 * attaches it to parentLayout, and reset hides and detaches it again. Volume level and countdown
 * are kept in fields and redrawn right away only while the style is RECORDING. Once ERR_TIMESHORT
 * is set, only reset leaves it.
 */
package sgt.o8app.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sgt.apk.R;

import sgt.o8app.ui.common.LabelAtlasText;
import sgt.o8app.ui.common.ViewScaler;

/**
 * 錄音UI
 */
public class AudioRecorderView {
    /**
     * Indexed directly by volumeLevel, which setVolumeLevel keeps in 0..9 to match the ten
     * entries. Entry 0 is 0, meaning no image, so level 0 hides the volume icon.
     */
    private static final int[] chatVolumeIcons = {
            0, R.drawable.chat_float_rollover_volume_0001,
            R.drawable.chat_float_rollover_volume_0002,
            R.drawable.chat_float_rollover_volume_0003,
            R.drawable.chat_float_rollover_volume_0004,
            R.drawable.chat_float_rollover_volume_0005,
            R.drawable.chat_float_rollover_volume_0006,
            R.drawable.chat_float_rollover_volume_0007,
            R.drawable.chat_float_rollover_volume_0008,
            R.drawable.chat_float_rollover_volume
    };

    /**
     * Same layout as chatVolumeIcons, used when viewType is 2 or 3.
     */
    private static final int[] battleVolumeIcons = {
            0, R.drawable.battle_chat_float_rollover_volume_0001,
            R.drawable.battle_chat_float_rollover_volume_0002,
            R.drawable.battle_chat_float_rollover_volume_0003,
            R.drawable.battle_chat_float_rollover_volume_0004,
            R.drawable.battle_chat_float_rollover_volume_0005,
            R.drawable.battle_chat_float_rollover_volume_0006,
            R.drawable.battle_chat_float_rollover_volume_0007,
            R.drawable.battle_chat_float_rollover_volume_0008,
            R.drawable.battle_chat_float_rollover_volume
    };

    public enum Style {
        LOADING, RECORDING, CANCEL, ERR_TIMESHORT
    }

    private final Context context;

    private Style style;

    private final double scale;
    private final RelativeLayout parentLayout;

    private ProgressBar loadingBar = null;
    private RelativeLayout recordingLayout = null;
    private LinearLayout voiceAnimLayout = null;
    private ImageView volumeImage = null;
    private LabelAtlasText countdownLabel = null;
    private TextView timerText = null;
    private LinearLayout hintLayout = null;
    private ImageView hintImage = null;
    private TextView hintText = null;

    //錄音UI屬性設定
    private int volumeLevel = 0;    //現在錄音時的音量 level (0-9)
    /**
     * Zero means no countdown; any positive value takes the countdown branch of refreshStyle
     * instead of the plain volume animation.
     */
    private int countdownSeconds = 0;
    private View rootView = null;
    private int viewType; //2、3 使用 R.layout.chat_voice_record_with_battle，其餘使用 R.layout.chat_voice_recorder
    /**
     * Last value passed to setTimerSeconds, written back into timerText on reset.
     */
    private int timerSeconds = 0;
    private int errorIconRes; // 聊天失敗圖 或 battle失敗圖
    private int[] volumeIcons;

    //建構子
    AudioRecorderView(Context context, RelativeLayout parentLayout, Style style, double scale, int viewType) {
        this.context = context;
        this.style = style;
        this.scale = scale;
        this.parentLayout = parentLayout;
        this.viewType = viewType;

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every viewType other than 2 or 3 takes the chat layout, the chat error icon and the chat
        // volume frames.
        if(viewType != 2 && viewType != 3) {
            errorIconRes = R.drawable.chat_float_icon_error;
            volumeIcons = chatVolumeIcons;
            rootView = inflater.inflate(R.layout.chat_voice_recorder, null);
        }else {
            errorIconRes = R.drawable.battle_chat_float_icon_error;
            volumeIcons = battleVolumeIcons;
            rootView = inflater.inflate(R.layout.chat_voice_record_with_battle, null);
        }

        // Kept GONE so isShowing reports false until show adds it to parentLayout. The hierarchy
        // is scaled once here, before bindViews looks up its children.
        rootView.setVisibility(View.GONE);
        ViewScaler.scaleViewHierarchy(rootView, scale);
        bindViews();
    }

    /**
     * Writes result into timerText followed by a double quote, so 5 gives 5", then shows the
     * volume animation with the frame for the current volumeLevel. refreshStyle calls it only for
     * viewType 2 or 3.
     */
    private void showCountdown(int result) {
        voiceAnimLayout.setVisibility(View.GONE);
        countdownLabel.setVisibility(View.VISIBLE);
        timerText.setText(result + "\"");

        voiceAnimLayout.setVisibility(View.VISIBLE);
        countdownLabel.setVisibility(View.GONE);
        int iconRes = volumeIcons[volumeLevel];
        if (iconRes > 0) {
            volumeImage.setImageResource(iconRes);
            volumeImage.setVisibility(View.VISIBLE);
        } else
            volumeImage.setVisibility(View.INVISIBLE);
    }


    private void bindViews() {
        loadingBar = rootView.findViewById(R.id.chatRecorder_pb_loading);
        recordingLayout = rootView.findViewById(R.id.chatRecorder_rl_recording);
        voiceAnimLayout = rootView.findViewById(R.id.chatRecorder_rl_voice_anim);
        volumeImage = rootView.findViewById(R.id.chatRecorder_iv_vol);
        // Starts the volume image on frame 1; the refreshStyle call at the end of this method then
        // shows the sections for the style given to the constructor.
        volumeImage.setImageResource(volumeIcons[1]);
        countdownLabel = rootView.findViewById(R.id.chatRecorder_tv_countdown);

        countdownLabel.setAtlas("9", R.drawable.chat_float_coundown_number,
                (int) context.getResources().getDimension(R.dimen.chat_voice_countdown_number_width),
                (int) context.getResources().getDimension(R.dimen.chat_voice_countdown_number_height), '0');
        timerText = rootView.findViewById(R.id.chatRecorder_tv_voice_timmer);
        hintLayout = rootView.findViewById(R.id.chatRecorder_ll_hint);
        hintText = rootView.findViewById(R.id.chatRecorder_tv_hintText);
        hintImage = rootView.findViewById(R.id.chatRecorder_iv_hintImage);

        refreshStyle();
    }

    /**
     * 刷新錄音UI樣式
     */
    private void refreshStyle() {
        // All three sections are hidden first, and each style case turns exactly one of them back
        // on.
        loadingBar.setVisibility(View.GONE);
        recordingLayout.setVisibility(View.GONE);
        hintLayout.setVisibility(View.GONE);

        switch (style) {
            case LOADING:
                loadingBar.setVisibility(View.VISIBLE);
                break;
            case RECORDING:
                recordingLayout.setVisibility(View.VISIBLE);
                // While a countdown is set, the label always gets the number as text; for viewType
                // 2 or 3, showCountdown also writes it into timerText and redraws the volume
                // frame.
                if (countdownSeconds > 0) {
                    // battle 倒數
                    if (viewType == 2
                            || viewType == 3)
                        showCountdown(countdownSeconds);
                    countdownLabel.setText(Integer.toString(countdownSeconds));

                } else {
                    voiceAnimLayout.setVisibility(View.VISIBLE);
                    countdownLabel.setVisibility(View.GONE);

                    // Example: volumeLevel 0 reads entry 0, so the image becomes INVISIBLE and
                    // keeps its space, while level 9 shows the last frame.
                    int iconRes = volumeIcons[volumeLevel];
                    if (iconRes > 0) {
                        volumeImage.setImageResource(iconRes);
                        volumeImage.setVisibility(View.VISIBLE);
                    } else
                        volumeImage.setVisibility(View.INVISIBLE);
                }
                break;
            case CANCEL: {
                hintLayout.setVisibility(View.VISIBLE);
                hintText.setText(R.string.chatRoom_voice_record_cancel);
                hintText.setTextColor(context.getResources().getColor(R.color.c1_white_01));
                hintText.setBackgroundResource(R.drawable.system_float_btn_red);
                hintImage.setImageResource(R.drawable.chat_float_release);
                ViewScaler.scaleViewHierarchy(hintImage, scale);
                ViewScaler.scaleLayoutParams(hintImage.getLayoutParams(), 1.0 / scale);
            }
            break;
            case ERR_TIMESHORT: {
                hintLayout.setVisibility(View.VISIBLE);
                hintText.setText(R.string.chatRoom_voice_record_err_timeshort);
                hintText.setTextColor(context.getResources().getColor(R.color.c1_white_01));
                // Unlike CANCEL, no red background is set, and the icon is the chat or battle
                // error image chosen in the constructor.
                hintImage.setImageResource(errorIconRes);
                ViewScaler.scaleViewHierarchy(hintImage, scale);
                ViewScaler.scaleLayoutParams(hintImage.getLayoutParams(), 1.0 / scale);
            }
            break;
        }

    }

    /**
     * Does nothing unless the panel is visible. It assigns RECORDING directly instead of going
     * through setStyle, which is the only way out of ERR_TIMESHORT, and restores the timer text
     * from timerSeconds before hiding the view and removing it from parentLayout.
     */
    public void reset() {
        if (!isShowing()) {
            return;
        }
        volumeLevel = 0;
        countdownSeconds = 0;
        style = Style.RECORDING;
        refreshStyle();
        timerText.setText(timerSeconds + "\"");

        rootView.setVisibility(View.GONE);
        parentLayout.removeView(rootView);
    }

    /**
     * The value is always stored but redrawn only while RECORDING is shown; otherwise it appears
     * on the next refresh in that style.
     */
    void setCountdown(int seconds) {
        countdownSeconds = seconds;
        if (style == Style.RECORDING) {
            refreshStyle();
        }
    }

    public void setTimerSeconds(int seconds){
        timerSeconds = seconds;
        timerText.setText(timerSeconds + "\"");
    }

    public void setStyle(Style style) {
        // 顯示錄音時間過短錯誤時不再切換樣式
        if (this.style == Style.ERR_TIMESHORT)
            return;

        this.style = style;
        refreshStyle();
    }

    /**
     * Clamps to 0..9 so the value always indexes volumeIcons: -3 becomes 0 and 12 becomes 9.
     */
    void setVolumeLevel(int level) {
        if (level < 0)
            volumeLevel = 0;
        else if (level > 9)
            volumeLevel = 9;
        else
            volumeLevel = level;

        if (style == Style.RECORDING) {
            refreshStyle();
        }
    }

    public void show() {
        if (isShowing()) {
            return;
        }

        RelativeLayout.LayoutParams params;
        // Battle types get fixed-size params centered horizontally below a top margin; other types
        // get dialog-sized params centered in the parent. Both are scaled by scale before the view
        // is added.
        if (viewType == 2 || viewType == 3){
            params = new RelativeLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.battle_record_view_margin_width),
                    (int) context.getResources().getDimension(R.dimen.battle_record_view_margin_height));
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.topMargin = (int) context.getResources().getDimension(R.dimen.battle_record_view_margin_top);
        } else {
            params  = new RelativeLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.transferCenter_dialog_width),
                    (int) context.getResources().getDimension(R.dimen.transferCenter_dialog_height));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }

        ViewScaler.scaleLayoutParams(params, scale);

        // If addView throws, the exception is printed and the view stays GONE, so isShowing still
        // reports false.
        try {
            parentLayout.addView(rootView, params);
            rootView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        refreshStyle();
    }

    /**
     * Visibility is the only showing state: show sets VISIBLE after attaching, and reset sets GONE
     * before detaching.
     */
    boolean isShowing() {
        return rootView.getVisibility() == View.VISIBLE;
    }

}
