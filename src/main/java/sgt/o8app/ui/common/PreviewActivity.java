/*
 * Shows one image, downloaded from the "picture_url" intent extra, in a zoomable view and lets the
 * user save it as a JPEG in the public DCIM Camera folder. The download listener hides the loading
 * progress, shows the bitmap and keeps an ARGB_8888 copy in previewBitmap. Both the save task and
 * onCleanup use that copy. The top bar's next button opens CommonSwipeBox for a result. When it
 * returns OK with its button flag set to 1, a SaveImageTask runs. It starts directly on some API
 * levels and after a runtime storage-permission request on the others. The rationale and
 * always-denied dialogs for that request share one listener, which branches on dialogType.
 */
package sgt.o8app.ui.common;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import app.base.BaseActivity;
import app.util.ClickGuard;
import app.util.Logger;
import com.android.volley.VolleyError;
import com.polites.android.GestureImageView;
import com.sgt.apk.R;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import sgt.o8app.main.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PreviewActivity extends BaseActivity {
    //預覽圖片控制項
    private GestureImageView previewImage = null;
    //圖片資訊
    private Bitmap previewBitmap = null;
    //圖片路徑
    private static final String CAMERA_DIR_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera/";
    //傳送參數
    private String pictureUrl = null;
    //權限request
    private RequestExecutor permissionRequest = null;

    @Override
    protected String getPageTag() {return this.getClass().getName();}

    @Override
    protected int getLayoutId() {return R.layout.activity_preview;}

    //初始化內容
    @Override
    protected void onAfterCreate() {
        // Null when the extra is absent; initTopBar then skips the download and sets an empty
        // title.
        pictureUrl = getIntent().getStringExtra("picture_url");
        // This progress is dismissed by downloadListener once the image arrives or the download
        // fails.
        showProgress(getString(R.string.progress_message_loading));

        initTopBar();
    }

    //釋放資源
    @Override
    protected void onCleanup() {
        // Frees the copy's pixel memory; setting the field to null makes saveImageToGallery take
        // its no-image path and return false.
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
    }

    //載入內容
    private void initTopBar(){
        previewImage = (GestureImageView) findViewById(R.id.preview_iv_photo);
        // Pinch zoom is bounded to between 0.9x and 2x of the fitted size.
        previewImage.setMaxScale(2.0f);
        previewImage.setMinScale(0.9f);

        //下載圖片
        String pictureName = null;
        if (pictureUrl != null && pictureUrl.length() > 0) {
            // The download is asynchronous; the result comes back through downloadListener, not as
            // a return value.
            ImageLoader.loadImage(pictureUrl, downloadListener);
            // The title is the last path segment: "a/b/photo.jpg" gives "photo.jpg", and because
            // split drops trailing empty strings, "a/b/" gives "b".
            String[] s = pictureUrl.split("/");
            pictureName = s[s.length - 1];
        }
        if (pictureName == null) {
            setTitleText("");
        }
        else {
            setTitleText(pictureName);
        }

        // Both buttons share one listener, which tells them apart by view id.
        setBackClickListener(topBarClickListener);
        setNextClickListener(topBarClickListener);
        setNextBackground(R.drawable.system_top_bar_bg);
        setNextText(getString(R.string.topbar_btn_more));
    }

    /**
     * Records which permission dialog is showing, so dialogListener knows whether its buttons
     * resume or cancel the pending request or open the app's settings.
     */
    public enum DialogType {
        SHOW_RATIONALE,
        ALWAYS_DENIED
    }

    /**
     * Overwritten by showPermissionDialog before each dialog is shown.
     */
    private DialogType dialogType = DialogType.SHOW_RATIONALE;
    // -----------------------------------------------------------------------------------------
    // [Events] Page
    // -----------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the base class reports the service unavailable, the result is ignored and nothing
        // is saved.
        if (isServiceUnavailable()) {
            return;
        }

        // Only an OK result whose "onButtonClick" extra is 1 starts a save; a missing extra reads
        // as the default 0 and is ignored.
        if (resultCode == RESULT_OK && data.getIntExtra("onButtonClick", 0) == 1) {
            int androidVersion = Build.VERSION.SDK_INT;
            // Below API 23 and from API 33 on, the save starts without a runtime request; API
            // levels 23 to 32 request read and write storage permissions first.
            if (androidVersion < Build.VERSION_CODES.M || androidVersion >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // Posting to the main looper runs execute after this callback returns, still on
                // the main thread that AsyncTask requires for execute.
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new SaveImageTask().execute();
                    }
                });
            } else {
                // If the system wants a rationale, the callback below holds the request until the
                // user answers the dialog; a grant or denial then reaches the matching listener.
                AndPermission.with(PreviewActivity.this)
                        .runtime()
                        .permission(
                                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
                        )
                        .rationale(new Rationale<List<String>>() {
                            @Override
                            public void showRationale(Context context, List<String> permissions, final RequestExecutor request) {
                                // Kept so dialogListener can later call execute or cancel on this
                                // same request.
                                permissionRequest = request;
                                showPermissionDialog(getString(R.string.permission_dialog_not_work), DialogType.SHOW_RATIONALE);
                            }
                        })
                        .onGranted(permissionGrantedListener)
                        .onDenied(permissionDeniedListener)
                        .start();
            }
        }
    }

    /**
     * Writes the file off the main thread; onPreExecute and onPostExecute run on the main thread,
     * so they can show progress and toasts.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.progress_message_processing));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returns false when storage isn't mounted, no bitmap was downloaded, or writing
            // throws.
            return saveImageToGallery();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                Toast.makeText(PreviewActivity.this, getString(R.string.capture_download_success), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(PreviewActivity.this, getString(R.string.capture_download_fail), Toast.LENGTH_SHORT).show();
            }
            dismissProgress();
        }
    }

    /**
     * Broadcasts a media-scan request for the new file, so gallery apps can list it.
     */
    private void scanMediaFile(String pathName) {
        Uri uri = Uri.parse("file:///" + pathName);
        Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(scannerIntent);
    }

    /**
     * Compresses previewBitmap into a new timestamped JPEG and returns true only after the file is
     * written, closed and submitted for scanning.
     */
    private boolean saveImageToGallery() {
        //檢查是否有SDcard空間可用
        String status = Environment.getExternalStorageState();
        if(!status.equals(Environment.MEDIA_MOUNTED)){
            return false;
        }
        //檔案路徑
        String filePath = CAMERA_DIR_PATH;
        File cameraFile = new File(filePath);
        // mkdir creates only the last folder and its result is unchecked; if the folder still
        // doesn't exist, FileOutputStream throws and the method returns false.
        if(!cameraFile.exists()) {
            cameraFile.mkdir();
        }
        //取得現在時間
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        //轉圖片輸出到SDcard
        FileOutputStream outputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            if(previewBitmap != null) {
                // Names follow pic_ plus yyyyMMdd_HHmmss plus .jpg. Two saves within the same
                // second use the same name, and FileOutputStream overwrites the earlier file.
                final File photoFile = new File( filePath + "pic_" + timeStamp + ".jpg");
                Logger.debug("save photo: " + photoFile.getPath());
                outputStream = new FileOutputStream(photoFile);
                bufferedOutputStream = new BufferedOutputStream(outputStream);
                // Quality 95 on the 0 to 100 JPEG scale.
                previewBitmap.compress(Bitmap.CompressFormat.JPEG, 95, bufferedOutputStream);

                // Flushing and closing before the scan request makes sure the file is complete on
                // disk when it is scanned.
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                scanMediaFile(photoFile.getPath());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the buffered wrapper also closes the stream it wraps, so the raw stream
                // is closed directly only when the wrapper was never created.
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                } else if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached when there is no bitmap or an exception was caught.
        return false;
    }

    //下載完成監聽
    private ImageListener downloadListener = new ImageListener() {
        @Override
        public void onResponse(ImageContainer response, boolean isImmediate) {
            // load cached item immediately won't cause the progress unable to dismiss
            if (previewImage != null) {
                // A null bitmap with isImmediate true is the loader's first synchronous answer
                // before the network result. It is ignored, so the progress stays up. A null
                // bitmap in a later, non-immediate call counts as a failure.
                if (response.getBitmap() != null) {
                    dismissProgress();
                    previewImage.setImageBitmap(response.getBitmap());
                    // The copy, not the bitmap on screen, is what saving reads and onCleanup
                    // recycles, so recycling never touches the bitmap the view is drawing.
                    previewBitmap = response.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
                } else {
                    if (!isImmediate) {
                        dismissProgress();
                        Toast.makeText(PreviewActivity.this, getString(R.string.capture_download_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Any loader error ends the progress and reports the same failure toast as a null
            // result.
            dismissProgress();
            Toast.makeText(PreviewActivity.this, getString(R.string.capture_download_fail), Toast.LENGTH_SHORT).show();
        }
    };


    // -----------------------------------------------------------------------------------------
    // [Functions] Controls
    // -----------------------------------------------------------------------------------------
    //上方監聽
    private View.OnClickListener topBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.topbar_btn_back) {
                finish();
            } else if (id == R.id.topbar_btn_next) {
                // ClickGuard drops rapid repeat taps, so one tap burst opens only one
                // CommonSwipeBox.
                if (!ClickGuard.isFastClick()) {
                    // The extras style the box's first button as the save action. Request code 0
                    // is never checked in onActivityResult; only the result code and flag matter.
                    Intent intent = new Intent(PreviewActivity.this, CommonSwipeBox.class);
                    intent.putExtra("first_btn", getString(R.string.capture_save));
                    intent.putExtra("first_btn_bg", R.drawable.common_selector_window_btn_white);
                    intent.putExtra("first_btn_color", R.color.c2_black_01);
                    intent.putExtra("cancel_btn_bg", R.drawable.common_selector_window_btn_black);
                    startActivityForResult(intent, 0);
                }
            }
        }
    };


    // -----------------------------------------------------------------------------------------
    // [Functions] Permission
    // -----------------------------------------------------------------------------------------
    private Action<List<String>> permissionGrantedListener = new Action<List<String>>() {
        @Override
        public void onAction(List<String> data) {
            // Runs the save the same way as the no-request branch in onActivityResult.
            Handler handler = new Handler(getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new SaveImageTask().execute();
                }
            });
        }
    };

    private Action<List<String>> permissionDeniedListener = new Action<List<String>>() {
        @Override
        public void onAction(List<String> data) {
            // A plain denial shows nothing. Only permissions the system marks as always denied
            // bring up the dialog that leads to settings.
            if (AndPermission.hasAlwaysDeniedPermission(PreviewActivity.this, data)) {
                showPermissionDialog(getString(R.string.permission_dialog_download), DialogType.ALWAYS_DENIED);
            }
        }
    };

    private CommonDialog.ButtonListener dialogListener = new CommonDialog.ButtonListener() {
        @Override
        public void onSingleClick() {
            dismissDialog();
        }

        @Override
        public void onLeftClick() {
            dismissDialog();
            if(dialogType == DialogType.SHOW_RATIONALE) {
                // In rationale mode, Cancel also cancels the pending request; in always-denied
                // mode it only closes the dialog.
                permissionRequest.cancel();
            }
        }

        @Override
        public void onRightClick() {
            dismissDialog();
            if (dialogType == DialogType.SHOW_RATIONALE) {
                // Resumes the held request, which brings up the system permission prompt.
                permissionRequest.execute();
            } else if(dialogType == DialogType.ALWAYS_DENIED){
                // Opens this app's permission settings screen, with request code 1.
                AndPermission.with(PreviewActivity.this).runtime().setting().start(1);
            }
        }
    };

    private void showPermissionDialog(String message, DialogType type) {
        // Set before the dialog is shown, so dialogListener reads the type that belongs to this
        // dialog.
        dialogType = type;

        CommonDialog dialog = showCommonDialog(PreviewActivity.this, CommonDialog.Style.SINGLE);
        dialog.setTitleHtml(message);
        dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
        dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
        dialog.setRightButtonIcon(R.drawable.common_dialog_text_authorized, R.drawable.common_btn_yell);
        dialog.setListener(dialogListener );
        dialog.show();
    }

}
