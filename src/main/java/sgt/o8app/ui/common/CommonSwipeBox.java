/*
 * Shows a message with up to two labeled buttons and a cancel button, as an activity started for a
 * result and configured only by intent extras. bindViews reads the "text", "first_btn" and
 * "second_btn" strings plus optional background and text-color resource ids, and hides the message
 * or any button whose string is missing or empty. A tap returns RESULT_OK with "onButtonClick" set
 * to 1 or 2, or RESULT_CANCELED for the cancel button or the background. Each result carries a
 * copy of the launching extras, and then the activity finishes. The layout is scaled by
 * ScreenScale.getScale() when it is set.
 */
package sgt.o8app.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.ActivityUtil;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

/**
 * 可自定義訊息文字與兩個按鈕的選單
 */
public class CommonSwipeBox extends Activity {
    private RelativeLayout rootLayout;
    private CustomButton cancelButton;
    private CustomButton firstButton;
    private CustomButton secondButton;
    private TextView messageView;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rapid repeat taps return here, so no second result is set and finish is not called
            // again.
            if (ClickGuard.isFastClick()) {
                return;
            }
            Intent intent = new Intent();
            // The caller gets its own launch extras back alongside the choice.
            intent.putExtras(getIntent().getExtras());
            int id = v.getId();
            if (id == R.id.swipeBox_btn_01) {
                intent.putExtra("onButtonClick", 1);
                setResult(RESULT_OK, intent);
            } else if (id == R.id.swipeBox_btn_02) {
                intent.putExtra("onButtonClick", 2);
                setResult(RESULT_OK, intent);
            } else if (id == R.id.swipeBox_btn_cancel) {
                setResult(RESULT_CANCELED, intent);
            } else if (id == R.id.swipeBox_rl_layout) {
                setResult(RESULT_CANCELED, intent);
            }
            // Every tap on a view with this listener ends the activity after its result is set.
            finish();
        }
    };

    private void bindViews() {
        rootLayout = findViewById(R.id.swipeBox_rl_layout);
        cancelButton = findViewById(R.id.swipeBox_btn_cancel);
        firstButton = findViewById(R.id.swipeBox_btn_01);
        secondButton = findViewById(R.id.swipeBox_btn_02);
        messageView = findViewById(R.id.swipeBox_tv_01);
        rootLayout.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        firstButton.setOnClickListener(clickListener);
        secondButton.setOnClickListener(clickListener);


        cancelButton.setText(R.string.swipeBox_btn_cancel);
        String text = getIntent().getStringExtra("text");
        if (text != null && text.length() > 0) {
            messageView.setText(text);
        } else {
            messageView.setVisibility(View.GONE);
        }
        String firstBtn = getIntent().getStringExtra("first_btn");
        if (firstBtn != null && firstBtn.length() > 0) {
            firstButton.setText(firstBtn);
        } else {
            firstButton.setVisibility(View.GONE);
        }
        // -1 means the extra is absent, so the layout's own background stays.
        int firstBtnBg = getIntent().getIntExtra("first_btn_bg", -1);
        if (firstBtnBg != -1) {
            firstButton.setBackgroundResource(firstBtnBg);
        }
        // The extra is a color resource id, resolved through getColor, not a color value. If it is
        // missing, c1_white_01 is used.
        firstButton.setTextColor(getResources().getColor(getIntent().getIntExtra("first_btn_color", R.color.c1_white_01)));

        String secondBtn = getIntent().getStringExtra("second_btn");
        if (secondBtn != null && secondBtn.length() > 0) {
            secondButton.setText(secondBtn);
        } else {
            secondButton.setVisibility(View.GONE);
        }
        int secondBtnBg = getIntent().getIntExtra("second_btn_bg", -1);
        if (secondBtnBg != -1) {
            secondButton.setBackgroundResource(secondBtnBg);
        }
        secondButton.setTextColor(getResources().getColor(getIntent().getIntExtra("second_btn_color", R.color.c1_white_01)));

        int cancelBtnBg = getIntent().getIntExtra("cancel_btn_bg", -1);
        if (cancelBtnBg != -1) {
            cancelButton.setBackgroundResource(cancelBtnBg);
        }
        cancelButton.setTextColor(getResources().getColor(getIntent().getIntExtra("cancel_btn_color", R.color.c1_white_01)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs ahead of super.onCreate, and only on API 26 for a translucent or floating activity.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && ActivityUtil.isTranslucentOrFloating(this)) {
            // API 26 全屏橫豎切換 crash 的處理
            ActivityUtil.fixOrientation(this);
            Logger.debug("api 26 全屏橫豎切換 crash");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_swipe_box);
        // While this screen is shown, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        bindViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        // After scaling, this calls the single-argument setContentView, which this class does not
        // override, so the hierarchy is scaled once on this path.
        View contentView = View.inflate(this, layoutResID, null);
        ViewScaler.scaleViewHierarchy(contentView, ScreenScale.getScale());
        setContentView(contentView);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
        // This overload scales the supplied layout params as well as the view.
        ViewScaler.scaleLayoutParams(params, ScreenScale.getScale());
        super.setContentView(view, params);
    }
}
