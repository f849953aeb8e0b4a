/*
 * Dialog-style screen for choosing the chat background. The default option clears the stored
 * background path, while the album and camera options start CaptureActivity and store the file
 * path it returns. Each change also sets chatBackgroundChanged in the global model. onAfterCreate
 * builds the per-user file name before any capture can start, and views and listeners are bound
 * again after configuration changes.
 */
package sgt.o8app.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.util.ClickGuard;
import app.util.Logger;

import app.base.BaseDialogActivity;

import com.sgt.apk.R;

import sgt.o8app.ui.common.CaptureActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class ChatBackgroundActivity extends BaseDialogActivity {

    private RelativeLayout defaultButton;
    private RelativeLayout albumButton;
    private RelativeLayout cameraButton;

    /**
     * Prefix that onAfterCreate completes with the user id and ".jpg". For example, user id 42
     * gives "ChatBg_42.jpg".
     */
    private String photoFileName = "ChatBg_";


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ClickGuard drops rapid repeat taps, so a double tap does not start CaptureActivity
            // twice.
            if (ClickGuard.isFastClick()) {
                return;
            }

            int id = v.getId();
            if(id == R.id.common_dialog_fragment_topbar_btn_back){

                ChatBackgroundActivity.this.finish();
                // Zero animation ids remove the exit transition.
                ChatBackgroundActivity.this.overridePendingTransition(0, 0);

            } else if(id == R.id.chatBg_btn_default){

                Context context = ChatBackgroundActivity.this;
                Toast.makeText(context,
                        context.getString(R.string.settings_hint_updata), Toast.LENGTH_SHORT).show();
                // An empty path with the changed flag set marks a return to the default
                // background. The toast is shown before the screen closes.
                ModelHelper.setString(GlobalModel.GameFields.chatBackgroundPath, "");
                ModelHelper.setBoolean(GlobalModel.GameFields.chatBackgroundChanged, true);
                ChatBackgroundActivity.this.finish();
                ChatBackgroundActivity.this.overridePendingTransition(0, 0);

            } else if(id == R.id.chatBg_btn_album){

                // 2: pick from album
                openCapture(2);

            } else if(id == R.id.chatBg_btn_camera){

                // 1: take a photo
                openCapture(1);

            }
        }
    };

    private void initViews() {
        defaultButton = (RelativeLayout) findViewById(R.id.chatBg_btn_default);
        albumButton = (RelativeLayout) findViewById(R.id.chatBg_btn_album);
        cameraButton = (RelativeLayout) findViewById(R.id.chatBg_btn_camera);

        defaultButton.setOnClickListener(clickListener);
        albumButton.setOnClickListener(clickListener);
        cameraButton.setOnClickListener(clickListener);
    }

    private void setupTopBar(){
        setTitleResId(R.string.option_chatBg);
        setBackClickListener(clickListener);
    }

    private void openCapture(int type){
        Intent intent = new Intent(ChatBackgroundActivity.this, CaptureActivity.class);
        // Passes the capture mode, a pixel size taken from dimension resources, and the file name.
        // Request code 0 is the one onActivityResult matches.
        intent.putExtra("type", type);

        intent.putExtra("width",
                (int)ChatBackgroundActivity.this.getResources().getDimension(R.dimen.video_view_height));
        intent.putExtra("height",
                (int)ChatBackgroundActivity.this.getResources().getDimension(R.dimen.video_view_width));
        intent.putExtra("fileName", photoFileName);
        ChatBackgroundActivity.this.startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Returns early when isServiceUnavailable() reports true, so the stored path is left
        // unchanged.
        if(isServiceUnavailable()){
            return;
        }

        if (requestCode == 0 && resultCode == RESULT_OK) {
            String filePath = data.getStringExtra("file_path");
            // Only a non-empty path updates the model, but the toast appears for every OK result,
            // even one without a path.
            if (filePath != null && filePath.length() > 0) {
                Logger.debug("filepath", filePath);
                ModelHelper.setString(GlobalModel.GameFields.chatBackgroundPath, filePath);
                ModelHelper.setBoolean(GlobalModel.GameFields.chatBackgroundChanged, true);
            }
            Toast.makeText(ChatBackgroundActivity.this,
                    getString(R.string.settings_hint_updata), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs the same setup as onAfterCreate so the top bar and button listeners are bound
        // again.
        setupTopBar();
        initViews();
    }

    @Override
    protected void onAfterCreate(){
        // Must run before openCapture, which sends photoFileName as the capture file name.
        photoFileName += ModelHelper.getInt(GlobalModel.MemberFields.USER_ID) + ".jpg";
        setupTopBar();
        initViews();

    }
    @Override
    protected void onResumed(){
        showMessage("main_im_setting_background_page");
    }

    @Override
    protected String getPageTag(){
        return getClass().getName();
    }

    @Override
    protected int getLayoutId(){
        return R.layout.activity_chat_background;
    }
}
