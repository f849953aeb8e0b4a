/*
 * Runs one image-capture session: it takes a photo with the camera or picks one or several images
 * from the gallery, and can pass the photo through a fixed-ratio crop. The intent extras set the
 * mode, the crop size and whether cropping and a size check apply. onAfterCreate works out a set
 * of file paths under the app's external "camera" folder and asks for the needed permission. The
 * permission callbacks and dialogs then start the camera or picker, and onActivityResult routes
 * each returned request code to the next step. Single images are rotated upright, saved as a full
 * JPEG and a small JPEG, and previewed. The finish button returns the paths to the caller, and the
 * log buffer is reported before the activity closes.
 */
package sgt.o8app.ui.common;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import app.base.BaseActivity;
import app.util.Logger;
import app.util.UriPathHelper;

import com.polites.android.GestureImageView;
import com.sgt.apk.R;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.AppConstants;
import sgt.o8app.main.BitmapUtils;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class CaptureActivity extends BaseActivity {

    /**
     * Decides what the permission dialog's buttons do: SHOW_RATIONALE resumes or cancels the
     * pending request, and ALWAYS_DENIED opens the app settings page or closes the activity.
     */
    public enum DialogType {
        SHOW_RATIONALE,
        ALWAYS_DENIED
    }

    private GestureImageView previewImage = null;
    private RelativeLayout finishLayout = null;
    private CustomButton finishButton = null;

    /**
     * The four values that the "type" intent extra can hold; any other value makes onAfterCreate
     * finish at once.
     */
    private final int typeNone = 0;
    private final int typeCamera = 1;//相機
    private final int typePickImages = 2;//選擇照片
    private final int typeMultiPick = 3; // 多選照片

    private int cropWidth = 720;
    private int cropHeight = 1080;
    private int outSize = 0;

    private String filePath = null;
    private Uri sourceUri = null;
    private Uri smallFileUri = null;
    private Uri cropFileUri = null;
    private Uri cameraOutputUri = null;
    private Uri cropOutputUri = null;

    private Bitmap bitmap = null;
    private int captureType = typeNone;
    private boolean isCrop = false;
    private boolean isUpload = false;

    /**
     * The executor AndPermission gives to a rationale callback; it is stored so that the dialog
     * buttons can later execute or cancel the same request.
     */
    private RequestExecutor permissionRequest = null;
    private DialogType dialogType = DialogType.SHOW_RATIONALE;

    private String logMessage = "";

    /**
     * Serves both the back button and the finish button. Both branches end by flushing the log and
     * finishing, so every exit from the preview screen closes the activity.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.topbar_btn_back) {

                // In camera mode the crop_ file holds the raw camera shot when cropping is on, so
                // it is removed together with the working and small files.
                if (captureType == typeCamera) {
                    removeFile(cropFileUri.getPath());
                }
                removeFile(filePath);
                removeFile(smallFileUri.getPath());
                setResult(RESULT_CANCELED);
                appendLog("按返回鍵");
            } else if(id == R.id.capture_btn_finish){
                Intent data =new Intent();
                data.putExtra("file_path",filePath);
                data.putExtra("small_file_path",smallFileUri.getPath());

                // In upload mode the photo's size on disk is checked before the result is built.
                if(isUpload){
                    File file = new File(filePath); // 获取文件对象
                    // The limit is 2 × 1024 × 1024 = 2,097,152 bytes; a larger file is deleted
                    // here.
                    if(file.length() > 2 * 1024 * 1024){
                        setResult(-999,data);
                        removeFile(filePath);
                        appendLog("超過2MB限制");
                        Logger.report("CaptureLog", logMessage);
                        clearLog();
                        finish();
                    }else{
                        // Replaces the String extra with a one-item list under the same
                        // "file_path" key, the shape the multi-pick path also returns.
                        ArrayList<String> dataString = new ArrayList<>();
                        dataString.add(filePath);
                        data.putExtra("file_path",dataString);
                    }
                }
                appendLog("按傳送鍵");
                setResult(RESULT_OK, data);
            }
            // Clearing filePath stops onCleanup from deleting the file whose path was just
            // returned to the caller.
            filePath = null;
            Logger.report("CaptureLog", logMessage);
            clearLog();
            finish();
        }
    };
    /**
     * Handles the buttons of the dialog that showPermissionDialog opens; dialogType, set just
     * before the dialog is shown, decides which branch runs.
     */
    private CommonDialog.ButtonListener dialogCallback = new CommonDialog.ButtonListener() {
        @Override
        public void onLeftClick() {
            dismissDialog();
            if (dialogType == DialogType.SHOW_RATIONALE) {
                // cancel() ends the pending permission request, while execute() in onRightClick
                // resumes it; both rely on permissionRequest set by a rationale callback.
                permissionRequest.cancel();
            }else if(dialogType == DialogType.ALWAYS_DENIED){
                appendLog("ALWAYS_DENIED");
                Logger.report("CaptureLog", logMessage);
                clearLog();
                finish();
            }
        }

        @Override
        public void onRightClick() {
            dismissDialog();
            if (dialogType == DialogType.SHOW_RATIONALE) {
                // Resumes the request that the rationale paused, which goes on to grantedCallback
                // or deniedCallback.
                permissionRequest.execute();
            }
            else if (dialogType == DialogType.ALWAYS_DENIED){
                // Opens the system settings page with request code 4; onActivityResult checks the
                // camera permission again on return.
                AndPermission.with(CaptureActivity.this).runtime().setting().start(4);
            }
        }

        @Override
        public void onSingleClick() {
            dismissDialog();
        }
    };
    /**
     * Runs once the runtime permissions are granted; the gallery modes open the picker, and every
     * other mode opens the camera.
     */
    private Action<List<String>> grantedCallback = new Action<List<String>>() {
        @Override
        public void onAction(List<String> permissions) {
            if (captureType == typePickImages || captureType == typeMultiPick) {
                FirebaseAnalyticsHelper.logEventWithValue(getPageTag(), "loading_authorization_photo", "yes");
                openAlbum();
            } else {
                openCamera();
            }

        }
    };
    /**
     * A permanent denial shows a dialog that can lead to the settings page, and the activity stays
     * open. An ordinary denial reports the log and closes at once.
     */
    private Action<List<String>> deniedCallback = new Action<List<String>>() {
        @Override
        public void onAction(List<String> permissions) {

            // Reports whether any of the denied permissions was refused with "don't ask again", so
            // the system will no longer prompt for it.
            if (AndPermission.hasAlwaysDeniedPermission(CaptureActivity.this, permissions)) {
                if (captureType == typeMultiPick || captureType == typePickImages) {
                    try {
                        FirebaseAnalyticsHelper.logEventWithValue(getPageTag(), "loading_authorization_photo", "no");
                        appendLog("相簿或多開相簿");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The same camera message is shown for both camera and gallery denials.
                showPermissionDialog(getString(R.string.permission_dialog_camera), DialogType.ALWAYS_DENIED);
                appendLog("要求權限失敗");
                Logger.report("CaptureLog", logMessage);
                clearLog();
            } else {
                appendLog("要求權限拒絕");
                Logger.report("CaptureLog", logMessage);
                clearLog();
                finish();
            }
        }
    };


    /**
     * Reads the session settings from the intent, then derives three files from one name in the
     * camera folder: small_<name> (smallFileUri), crop_<name> (cropFileUri and cropOutputUri) and
     * <name> (sourceUri and cameraOutputUri). For a name of "a.jpg" these are small_a.jpg,
     * crop_a.jpg and a.jpg.
     */
    @Override
    protected void onAfterCreate() {

        captureType = getIntent().getIntExtra("type", 0);
        cropHeight = getIntent().getIntExtra("height", (int) getResources().getDimension(R.dimen.video_view_height));
        cropWidth = getIntent().getIntExtra("width", (int) getResources().getDimension(R.dimen.video_view_width));
        outSize = getIntent().getIntExtra("out_size", 0);

        isCrop = getIntent().getBooleanExtra("isCrop", false);
        isUpload = getIntent().getBooleanExtra("isUpload", false);
        appendLog("MemberId :" + ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID) + " type:" + captureType + " mOutSize:" + outSize + " mIsCrop:" + isCrop);

        //影像路徑與名稱使用當前時間
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss", Locale.TAIWAN);
        String timeStamp = sdf.format(new Date(System.currentTimeMillis()));
        String fileName = getIntent().getStringExtra("fileName");
        // Without a "fileName" extra, the name becomes "temp" plus the 14-digit time stamp plus
        // ".jpg", so each session writes new files.
        if(fileName == null){
            fileName = "temp" + timeStamp + ".jpg";
            appendLog(" fileName:" + fileName);
        }
        // filePath is reused as a scratch string for each derived path; only its last value, the
        // plain <name> path, stays after this method.
        filePath = "file://" + getExternalFilesDir(null).getAbsolutePath() + "/camera/small_" + fileName;
        smallFileUri = Uri.parse(filePath);

        filePath = "file://" + getExternalFilesDir(null).getAbsolutePath() + "/camera/crop_" + fileName;
        cropFileUri = Uri.parse(filePath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File mCurrentPhotoFile = new File(getExternalFilesDir(null).getAbsolutePath() + "/camera/crop_" + fileName);
            cropOutputUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", mCurrentPhotoFile);
            appendLog(" android系統 >= 7 ");
        } else {
            cropOutputUri = Uri.parse(filePath);
            appendLog(" android系統 < 7 ");
        }

        // sourceUri is the working image: the camera writes here when not cropping, crops are
        // written here, and saveBitmap always overwrites it.
        filePath = "file://" + getExternalFilesDir(null).getAbsolutePath() + "/camera/" + fileName;
        sourceUri = Uri.parse(filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File mCurrentPhotoFile = new File(getExternalFilesDir(null).getAbsolutePath() + "/camera/" + fileName);
            cameraOutputUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", mCurrentPhotoFile);
        } else {
            cameraOutputUri = Uri.parse(filePath);
        }

        // The camera folder must exist before the camera, the cropper or saveBitmap write into it;
        // mkdir creates only this last folder level.
        File new_file = new File(getExternalFilesDir(null).getAbsolutePath() + "/camera/");

        if (!new_file.exists()) {
            new_file.mkdir();
        }

        // The preview views and the finish button must be bound before any permission callback or
        // result can use them.
        initTopBar();

        // Each mode starts its own permission flow. typeNone and unknown values close the activity
        // without setting a result.
        switch (captureType) {
            case typeCamera:
                requestCameraPermission();
                break;
            case typePickImages:
            case typeMultiPick:
                requestAlbumPermission();
                break;
            case typeNone:
            default:
                finish();
        }
    }

    @Override
    protected void onCleanup() {
        // Deletes the file that filePath still points to, which is why paths returned to the
        // caller are cleared first.
        if (filePath != null) {
            removeFile(filePath);
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }


    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_capture;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the base class reports the service unavailable, the returned data is ignored and
        // only the log is flushed.
        if (isServiceUnavailable()) {
            appendLog("被回收");
            Logger.report("CaptureLog", logMessage);
            clearLog();
            return;
        }
        // Any non-OK result, except the return from the settings page, cancels the whole capture
        // and closes the activity.
        if (resultCode != Activity.RESULT_OK && requestCode != 4) {
            setResult(Activity.RESULT_CANCELED);
            appendLog("取消拍照");
            Logger.report("CaptureLog", logMessage);
            clearLog();
            finish();
            return;
        }

        // Request codes: 0 is the camera, 1 is a single gallery pick, 3 is a multi-pick, 2 is a
        // finished crop, and 4 is a return from the settings page.
        switch (requestCode) {
            case 0://相機
                filePath = sourceUri.getPath();
                // With cropping on, the camera wrote to the crop_ file, which is cropped into
                // sourceUri. Without it, the shot is already in sourceUri and is rotated and
                // re-saved in place.
                if (isCrop) {
                    startCrop(cropOutputUri, 2);
                    appendLog("裁切照片,");
                } else {
                    finishLayout.setVisibility(View.VISIBLE);
                    saveImageFromPath(filePath);
                    showPreview(sourceUri, filePath);
                    appendLog("秀出照片,");
                }

                break;
            case 1://相簿
                // getData holds the single picked image; a null here shows a toast and closes the
                // activity.
                Uri albumSourceUri = data.getData();
                if (albumSourceUri != null) {

                    // Uses the MediaStore DATA column when the query returns it; otherwise the
                    // URI's string form is passed on.
                    String albumFilePath = getPathFromUri(albumSourceUri);

                    if (isCrop) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            File mCurrentPhotoFile = new File(UriPathHelper.getPath(this, albumSourceUri));
                            cropOutputUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", mCurrentPhotoFile);
                            appendLog(" android系統 >= 7 ");
                        }else{
                            cropOutputUri = albumSourceUri;
                            appendLog(" android系統 < 7 ");
                        }

                        startCrop(data.getData(), 2);
                        appendLog("裁切照片,");
                    } else {
                        finishLayout.setVisibility(View.VISIBLE);
                        // On Android 10 (API 29) the image is decoded from the content stream; on
                        // other versions it is decoded from its file path. Either way the result
                        // is written to sourceUri and smallFileUri.
                        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
                            saveImageFromUri(albumFilePath, albumSourceUri);
                            appendLog("版本Q儲存進sd卡,");
                        }else{
                            saveImageFromPath(albumFilePath);
                            appendLog("儲存進sd卡,");
                        }

                        // The preview shows the rotated copy in sourceUri, not the picked
                        // original.
                        filePath = sourceUri.getPath();
                        showPreview(sourceUri, filePath);
                        appendLog("秀出照片,");
                    }
                }else{
                    Toast.makeText(CaptureActivity.this, getString(R.string.capture_load_picture_fail), Toast.LENGTH_SHORT).show();
                    appendLog("圖片讀取失敗");
                    Logger.report("CaptureLog", logMessage);
                    clearLog();
                    finish();
                }
                break;
            case 3:
                // Builds the list returned under "file_path". If there is neither ClipData nor
                // single data, an empty list is returned with RESULT_OK.
                ArrayList<String> albumFilePaths = new ArrayList<>();
                ClipData mClipData = data.getClipData();
                if (mClipData != null) {
                    for (int i = 0, iCount = mClipData.getItemCount(); i < iCount; i++) {
                        // Each picked URI becomes a local file path; the current time plus the
                        // item index is passed as the third argument so each item gets its own
                        // value.
                        String albumFilePathOld = UriPathHelper.getFilePath(this, mClipData.getItemAt(i).getUri(), String.valueOf(System.currentTimeMillis()) + i);
                        File file = new File(albumFilePathOld == null ? "" : albumFilePathOld);
                        // The first file over 2,097,152 bytes is deleted and ends the whole pick
                        // with result code -999; files already added to the list stay in it.
                        if(file.length() > 2 * 1024 * 1024){
                            setResult(-999, new Intent());
                            removeFile(albumFilePathOld);
                            appendLog("超過2MB限制");
                            Logger.report("CaptureLog", logMessage);
                            clearLog();
                            finish();
                            return;
                        }
                        albumFilePaths.add(albumFilePathOld);
                    }
                }else{
                    // Some pickers return one image through getData instead of ClipData. A missing
                    // path becomes "", which fails the exists() check below and takes the -999
                    // route.
                    if(data.getData() != null){
                        String albumData = UriPathHelper.getFilePath(this, data.getData(), String.valueOf(System.currentTimeMillis()));
                        if(albumData == null){
                            albumData = "";
                        }
                        File file = new File(albumData);
                        if(!file.exists() || file.length() > 2 * 1024 * 1024){

                            //上傳的圖片過大則不加入陣列並刪除
                            if(file.exists()){
                                removeFile(file.getAbsolutePath());
                            }

                            setResult(-999, new Intent());
                            appendLog("超過2MB限制");
                            Logger.report("CaptureLog", logMessage);
                            clearLog();
                            finish();
                            return;
                        }
                        albumFilePaths.add(file.getAbsolutePath());
                    }
                }

                // On success the list of paths goes back under "file_path" and the activity closes
                // without a preview step.
                Intent intent = new Intent();
                intent.putStringArrayListExtra("file_path", albumFilePaths);
                setResult(Activity.RESULT_OK, intent);
                appendLog("RESULT_OK");
                Logger.report("CaptureLog", logMessage);
                clearLog();
                finish();
                break;
            case 2: //裁切完成
                // After a camera crop, the raw shot in the crop_ file is no longer needed; the
                // cropped image is now in sourceUri.
                if (captureType == typeCamera) {
                    removeFile(cropFileUri.getPath());
                    appendLog("裁剪完照片,");
                }
                finishLayout.setVisibility(View.VISIBLE);
                // The cropped file is rotated per its EXIF data, re-saved with its small copy, and
                // shown like an uncropped photo.
                filePath = sourceUri.getPath();

                saveImageFromPath(filePath);
                showPreview(sourceUri, filePath);

                appendLog("秀出圖片");
                break;
            case 4: //從權限設定頁返回
                // Only the camera permission is checked here, whatever the capture mode; while it
                // is still missing, the ALWAYS_DENIED dialog is shown again.
                if (AndPermission.hasPermissions(this, Manifest.permission.CAMERA)) {
                    openCamera();
                } else {
                    showPermissionDialog(getString(R.string.permission_dialog_camera), DialogType.ALWAYS_DENIED);
                    appendLog(" 取得照相授權彈窗,");
                }
                break;
        }
    }

    /**
     * Returns the file path from the MediaStore DATA column, or the URI's string when the query
     * gives no cursor or no rows. The cursor is closed in both cases.
     */
    private String getPathFromUri(Uri albumSourceUri) {
        String result = albumSourceUri.toString();
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(albumSourceUri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                result = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return result;
    }

    private void clearLog() {
        logMessage = "";
    }

    /**
     * Below Android 6 (API 23) permissions are granted at install time, so the camera opens at
     * once.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AndPermission.with(this).runtime()
                    .permission(Manifest.permission.CAMERA)
                    .rationale(new Rationale<List<String>>() {
                        @Override
                        public void showRationale(Context context, List<String> permissions, RequestExecutor request) {
                            permissionRequest = request;
                            showPermissionDialog(getString(R.string.permission_dialog_camera), DialogType.SHOW_RATIONALE);

                            appendLog(" 取得照相授權彈窗,");
                        }
                    })
                    .onGranted(grantedCallback)
                    .onDenied(deniedCallback)
                    .start();
        } else {
            // 6.0以前當作已允許，顯示相機選單畫面
            openCamera();
        }
    }

    private void requestAlbumPermission() {
        // From Android 13 (API 33) the system photo picker is used with no runtime permission
        // request, so neither permission callback runs on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (captureType == typePickImages){
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                intent.setType("image/*");
                startActivityForResult(intent, 1);
            }else if (captureType == typeMultiPick){
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                intent.setType("image/*");
                // The multi-pick mode allows at most 5 images in the system picker.
                intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 5);
                startActivityForResult(intent, 3);
            }
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6 to 12 request both storage permissions; the rationale dialog uses the
            // general "not work" message.
            AndPermission.with(this).runtime()
                    .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .rationale(new Rationale<List<String>>() {
                        @Override
                        public void showRationale(Context context, List<String> permissions, RequestExecutor request) {
                            permissionRequest = request;
                            showPermissionDialog(getString(R.string.permission_dialog_not_work), DialogType.SHOW_RATIONALE);
                            appendLog(" 取得讀寫授權彈窗,");
                        }
                    })
                    .onGranted(grantedCallback)
                    .onDenied(deniedCallback)
                    .start();
        } else {
            // 6.0以前當作已允許，開啟相簿
            openAlbum();
        }
    }

    /**
     * Records the dialog type before showing it, since dialogCallback reads dialogType to decide
     * what each button does.
     */
    private void showPermissionDialog(String permissionTip, DialogType type) {
        dialogType = type;

        CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
        dialog.setTitleHtml(permissionTip);
        dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
        dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
        dialog.setRightButtonIcon(R.drawable.common_dialog_text_authorized, R.drawable.common_btn_yell);
        dialog.setListener(dialogCallback);
        dialog.show();
    }

    /**
     * Starts the camera with request code 0 and sets the output file where the photo is written.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With cropping on, the shot goes to the crop_ file so that the crop can write its result
        // into sourceUri; otherwise it goes straight to sourceUri's file.
        if (isCrop) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
            appendLog(" 打開相機(裁切),");
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
            appendLog(" 打開相機,");
        }
        startActivityForResult(intent, 0);

    }

    private void openAlbum(){
        try{

            // ACTION_PICK over the external images collection is the picker for versions below
            // Android 13.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

            if (captureType == typeMultiPick){
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, 3);
                appendLog(" 打開相簿(多選),");
            } else {
                startActivityForResult(intent, 1);
                appendLog(" 打開相簿,");
            }

        }catch (Exception e){
            // If no activity can handle the pick intent, the toast is shown and the log flushed,
            // but the activity stays open.
            Toast.makeText(this, R.string.capture_load_phone_fail,Toast.LENGTH_LONG).show();
            appendLog("相簿讀取失敗");
            Logger.report("CaptureLog", logMessage);
            clearLog();
        }
    }

    /**
     * Sets up uCrop with one fixed aspect ratio of width to height, bottom controls hidden,
     * free-style cropping off and JPEG output.
     */
    private UCrop.Options buildCropOptions() {
        // Reads the size extras again with the same dimension defaults as onAfterCreate; these
        // locals hide the fields of the same names.
        int cropHeight = getIntent().getIntExtra("height", (int) getResources().getDimension(R.dimen.video_view_height));
        int cropWidth = getIntent().getIntExtra("width", (int) getResources().getDimension(R.dimen.video_view_width));

        UCrop.Options options = new UCrop.Options();
        options.setToolbarTitle("");
        options.setToolbarColor(ContextCompat.getColor(this, R.color.c2_black_01));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.c2_black_01));
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(false);
        options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.c1_white_01));

        // The three values map to the scale, rotate and all tabs; only scaling is allowed in every
        // tab.
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.NONE, UCropActivity.NONE);

        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        // The ratio is built from the raw width and height; for 720 by 1080 this is a 2:3 frame.
        options.setAspectRatioOptions(0,
                new AspectRatio("", cropWidth, cropHeight));

        return options;
    }

    /**
     * Starts cropping the given image; the result is written to sourceUri.
     *
     * @param sendImageUri the image to crop
     * @param requestCode  the request code for onActivityResult
     */
    private void startCrop(Uri sendImageUri, int requestCode) {
        UCrop.of(sendImageUri, sourceUri)
                .withOptions(buildCropOptions())
                .start(this, requestCode);
    }

    /**
     * Used on Android 10. Opens the content stream three times, for EXIF, bounds and pixels,
     * because each read consumes its stream. The file_path argument is only logged; saveBitmap
     * always writes to sourceUri's and smallFileUri's paths.
     */
    private void saveImageFromUri(String file_path, Uri uri) {
        try {
            Logger.debug("CaptureActivity", "saveInSDCard file_path:" + file_path);

            // 照片資訊
            final InputStream exifStream = getContentResolver().openInputStream(uri);
            ExifInterface exifInterface = new ExifInterface(exifStream);
            exifStream.close();
            Matrix matrix = new Matrix();
            // 旋轉角度
            matrix.postRotate(getRotationAngle(exifInterface));
            // 圖片資訊
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, and
            // createBitmap below uses these sizes.
            options.inJustDecodeBounds = true;
            final InputStream boundsStream = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
            // Turning bounds-only off lets the same options decode the real pixels at full size,
            // since no sample size is set.
            options.inJustDecodeBounds = false;

            final InputStream decodeStream = getContentResolver().openInputStream(uri);
            android.graphics.Bitmap rawBitmap = BitmapFactory.decodeStream(decodeStream, null, options);
            decodeStream.close();
            // Applies the EXIF rotation; for a 90° photo of 4000 by 3000 the result is 3000 by
            // 4000.
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(rawBitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);

            saveBitmap(bitmap, file_path);


        } catch (Exception e) {
            e.printStackTrace();
            finishButton.setEnabled(false);
            Toast.makeText(this, getString( R.string.capture_create_temp_file_fail), Toast.LENGTH_SHORT).show();
            appendLog("圖片處理發生錯誤2");
            Logger.report("CaptureLog", logMessage);
            clearLog();
        }
    }

    /**
     * Decodes the image at file_path, rotates it upright according to its EXIF orientation, and
     * passes it to saveBitmap. An undecodable file returns null from decodeFile, createBitmap then
     * throws, and the catch disables the finish button.
     */
    private void saveImageFromPath(String file_path) {
        try {
            Logger.debug("CaptureActivity", "saveInSDCard file_path:" + file_path);
            //避免裝置資料存在多角度的問題
            Matrix matrix = new Matrix();
            // 旋轉角度
            matrix.postRotate(getRotationAngle(new ExifInterface(file_path)));
            android.graphics.Bitmap rawBitmap = BitmapFactory.decodeFile(file_path);
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight(), matrix, true);
            saveBitmap(bitmap, file_path);

        } catch (Exception e) {
            e.printStackTrace();
            finishButton.setEnabled(false);
            Toast.makeText(this, getString( R.string.capture_create_temp_file_fail), Toast.LENGTH_SHORT).show();
            appendLog("圖片處理發生錯誤 : " + e);
            Logger.report("CaptureLog", logMessage);
            clearLog();
        }
    }

    /**
     * Writes two JPEGs at quality 70: the full image over sourceUri's path and a reduced copy at
     * smallFileUri's path. The file_path argument is only logged.
     */
    private void saveBitmap(android.graphics.Bitmap bitmap, String file_path) {
        try {
            Logger.debug("CaptureActivity", "saveBitmapToPath file_path:" + file_path);
            File fullFile = new File(sourceUri.getPath());
            FileOutputStream fullFileOutStream = new FileOutputStream(fullFile);
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, fullFileOutStream);
            fullFileOutStream.flush();
            fullFileOutStream.close();

            File smallFile = new File(smallFileUri.getPath());
            double scale_w1 = 1, scale_h1 = 1, scale = 1;
            FileOutputStream smallFileOutStream = new FileOutputStream(smallFile);
            // The small copy is reduced only when either side exceeds the upload dimensions;
            // otherwise the scale stays 1 and it keeps the full size.
            if (bitmap.getWidth() > AppConstants.UploadPictureDimens.uploadPictureWidth || bitmap.getHeight() > AppConstants.UploadPictureDimens.uploadPictureHeight) {

                if (isCrop) {
                    // When cropping, the copy is fitted into a 192 by 192 box. For 1080 by 1920
                    // the ratios are 0.178 and 0.1, and the smaller one gives 108 by 192.
                    scale_w1 = (double) 192 / (double) bitmap.getWidth();
                    scale_h1 = (double) 192 / (double) bitmap.getHeight();
                } else {
                    scale_w1 = AppConstants.UploadPictureDimens.uploadPictureWidth / (double) bitmap.getWidth();
                    scale_h1 = AppConstants.UploadPictureDimens.uploadPictureHeight / (double) bitmap.getHeight();
                }
                // 取最小的縮放比例
                scale = Math.min(scale_w1, scale_h1);
            }
            // Casting to int truncates, so a side may come out one pixel short of the exact
            // product.
            android.graphics.Bitmap smallBitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), false);
            smallBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, smallFileOutStream);

            smallFileOutStream.flush();
            smallFileOutStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            finishButton.setEnabled(false);
            Toast.makeText(this, getString( R.string.capture_create_temp_file_fail), Toast.LENGTH_SHORT).show();
            appendLog("圖片處理發生錯誤3");
            Logger.report("CaptureLog", logMessage);
            clearLog();
        }
    }

    /**
     * Maps the EXIF orientation to the clockwise rotation that makes the image upright. Missing
     * tags and orientations other than 3, 6 and 8, the mirrored ones included, give 0. A
     * non-numeric tag throws, which the callers catch.
     */
    private int getRotationAngle(ExifInterface exifInterface) throws Exception {
        if (exifInterface == null) {
            throw new Exception("exifInterface is null");
        }

        String orientString = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);   // 取得旋轉角度
        int orientation = (orientString != null) ? Integer.parseInt(orientString) :  ExifInterface.ORIENTATION_NORMAL;     // 如果沒有旋轉角度資訊，預設值 ORIENTATION_NORMAL: 正常0

        Logger.debug("CaptureActivity", "orientString:" + orientation);
        int rotationAngle = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:     // 資料值為 6,  取得影像旋轉角度 90
                rotationAngle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:    // 資料值為 3,  取得影像旋轉角度 180
                rotationAngle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:    // 資料值為 8,  取得影像旋轉角度 270
                rotationAngle = 270;
                break;
        }
        Logger.debug("CaptureActivity", "rotationAngle:" + rotationAngle);
        return rotationAngle;
    }


    /**
     * Recycles the previous bitmap before decoding a new one from the URI, so at most one
     * full-size preview bitmap is held in the field at a time.
     */
    private void loadBitmap(Uri uri) {
        try {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (IOException e) {
            finishButton.setEnabled(false);
            Toast.makeText(this, getString(R.string.capture_load_picture_fail), Toast.LENGTH_SHORT).show();
            appendLog("圖片讀取失敗2");
            Logger.report("CaptureLog", logMessage);
            clearLog();
        }
    }

    /**
     * The title is the last path segment, so "/x/camera/a.jpg" shows as "a.jpg". The bitmap is
     * reduced only for display; the full one stays in the field until onCleanup recycles it.
     */
    private void showPreview(Uri uri, String filePath) {
        String[] title_array = filePath.split("/");
        String title = "";
        if (title_array.length > 0) {
            title = title_array[title_array.length - 1];
        }
        setTitleText(title);

        loadBitmap(uri);
        Bitmap previewBitmap = BitmapUtils.downsampleIfLarge(this, bitmap);
        previewImage.setImageBitmap(previewBitmap);
    }

    /**
     * Binds the shared click listener to both the back and finish buttons, and limits preview zoom
     * to between 0.9x and 2x.
     */
    private void initTopBar() {
        setTitleText("");
        setNextVisible(false);
        setBackClickListener(clickListener);

        previewImage = findViewById(R.id.capture_iv_showPic);
        previewImage.setMaxScale(2.0f);
        previewImage.setMinScale(0.9f);
        finishLayout = findViewById(R.id.capture_rl_finishLayout);

        finishButton = findViewById(R.id.capture_btn_finish);
        finishButton.setEnabled(true);
        finishButton.setOnClickListener(clickListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setFullScreen(true);
        // A landscape configuration is rewritten as portrait before the base class receives it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
            newConfig.setTo(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Deletes the file if it exists. A null name makes the File constructor throw
     * NullPointerException, which is caught and logged, so callers may pass unset paths.
     */
    public static void removeFile(String fileFullName) {
        try {
            File file = new File(fileFullName);
            if (file.exists()) file.delete();
        } catch (Exception e) {
            Logger.info("Warn", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Entries build up until Logger.report flushes them under "CaptureLog" and clearLog resets the
     * buffer, so each record holds only what followed the last flush.
     */
    private void appendLog(String message) {
        logMessage += message;
    }
}
