/*
 * Shows a translucent choice box whose avatar, caption and up to two image buttons are all set
 * from Intent extras, then reports the user's choice back to the calling Activity. onCreate
 * inflates the layout through the overridden setContentView, which scales the whole view hierarchy
 * by the screen scale before attaching it. initViews then binds the views and hides any part whose
 * extra is missing. One click listener serves the background, the cancel button and both option
 * buttons: it copies the incoming extras into the result, adds which option was pressed and
 * finishes.
 */
package sgt.o8app.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.ActivityUtil;
import app.util.ClickGuard;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import sgt.o8app.main.AppConstants;
import sgt.o8app.main.ImageLoader;

public class CommonSwipeBox02 extends Activity {

    private RelativeLayout rootLayout;
    private ImageButton cancelButton;
    private ImageButton firstButton;
    private ImageButton secondButton;
    private TextView titleText;
    private ImageView memberIcon;




    /**
     * Shared by all four clickable views; taps that ClickGuard reports as too fast are ignored, so
     * each accepted tap sets one result and calls finish() once.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!ClickGuard.isFastClick()) {
                Intent resultIntent = new Intent();
                // Echoes back every extra the caller sent, including its own keys, so the caller
                // can match the result to its request.
                resultIntent.putExtras(getIntent().getExtras());
                int id = v.getId();
                if (id == R.id.swipeBox_btn_01) {
                    // "onButtonClick" is 1 for the first button and 2 for the second; cancel and
                    // background taps return RESULT_CANCELED without this key.
                    resultIntent.putExtra("onButtonClick", 1);
                    setResult(RESULT_OK, resultIntent);
                } else if (id == R.id.swipeBox_btn_02) {
                    resultIntent.putExtra("onButtonClick", 2);
                    setResult(RESULT_OK, resultIntent);
                } else if (id == R.id.swipeBox_btn_cancel) {
                    setResult(RESULT_CANCELED, resultIntent);
                } else if (id == R.id.swipeBox_rl_layout) {
                    setResult(RESULT_CANCELED, resultIntent);
                }
                finish();
            }
        }
    };

    /**
     * Must run after setContentView, since every view is looked up in the inflated layout.
     */
    private void initViews(){
        rootLayout = findViewById(R.id.swipeBox_rl_layout);
        cancelButton = findViewById(R.id.swipeBox_btn_cancel);
        firstButton = findViewById(R.id.swipeBox_btn_01);
        secondButton = findViewById(R.id.swipeBox_btn_02);
        titleText = findViewById(R.id.swipeBox_tv_01);
        memberIcon = findViewById(R.id.member_icon);


        rootLayout.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);
        firstButton.setOnClickListener(buttonClickListener);
        secondButton.setOnClickListener(buttonClickListener);

        String iconUrl = getIntent().getStringExtra("icon_url");
        // A null or empty URL hides the avatar; otherwise the URL is stored as the view's tag
        // before the load starts.
        if(iconUrl != null && iconUrl.length() > 0) {
            memberIcon.setTag(iconUrl);
            ImageLoader.loadImage(iconUrl, memberIcon,
                    AppConstants.HeadIconDimens.headIconWidth, AppConstants.HeadIconDimens.headIconHeight,
                    AppConstants.HeadIconDimens.radiusCommonIcon,
                    0, R.drawable.ic_default_avatar,
                    R.drawable.ic_default_avatar, iconUrl);
        }else{
            memberIcon.setVisibility(View.GONE);
        }

        String text = getIntent().getStringExtra("text");
        if(text != null && text.length()>0)
            titleText.setText(text);
        else
            titleText.setVisibility(View.GONE);

        // -1 means the extra was not supplied; a missing image resource hides that button, while a
        // missing background keeps the layout's own.
        int res1 = getIntent().getIntExtra("first_btn", -1);
        if(res1 != -1)
            firstButton.setImageResource(res1);
        else
            firstButton.setVisibility(View.GONE);

        int res1_bg = getIntent().getIntExtra("first_btn_bg", -1);
        if(res1_bg != -1)
            firstButton.setBackgroundResource(res1_bg);

        int res2 = getIntent().getIntExtra("second_btn", -1);
        if(res2 != -1)
            secondButton.setImageResource(res2);
        else
            secondButton.setVisibility(View.GONE);

        int res2_bg = getIntent().getIntExtra("second_btn_bg", -1);
        if(res2_bg != -1)
            secondButton.setBackgroundResource(res2_bg);


        int cancel_bg = getIntent().getIntExtra("cancel_btn_bg", -1);
        if(cancel_bg != -1)
            cancelButton.setBackgroundResource(cancel_bg);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation workaround applies only on API 26 and only to translucent or floating
        // themes, and it runs before super.onCreate.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if(ActivityUtil.isTranslucentOrFloating(this)) {
                ActivityUtil.fixOrientation(this);
                Logger.debug("api 26 全屏橫豎切換 crash");
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sec_common_swipe_box);
        // Volume keys adjust the music stream while this box is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        initViews();
    }

    @Override
    public void setContentView(int layoutResId) {
        // The inflated hierarchy is scaled by ScreenScale before it is attached, so sizes from the
        // layout grow or shrink with the screen.
        View mainView = View.inflate(this, layoutResId, null);
        ViewScaler.scaleViewHierarchy(mainView, ScreenScale.getScale() );



        setContentView(mainView);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {

        // This overload scales both the views and the supplied params, so callers using it get the
        // same scaling as the resource-id path.
        ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale() );


        ViewScaler.scaleLayoutParams(params, ScreenScale.getScale() );
        super.setContentView(view, params);
    }




}
