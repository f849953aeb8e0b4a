/*
 * Downloads an APK update through the system DownloadManager and reports its progress and failures
 * on behalf of a PreloadActivity, which is held only weakly. showProgressDialog builds the
 * progress dialog, calls startDownload, and then schedules RetryDownloadTask to restart the
 * download while the reported total size stays zero. startDownload creates an ApkUpdater and reads
 * back its download id, which progressRunnable and showDownloadError then share. progressRunnable
 * polls every 500 ms while the download runs and checks for errors on each tick. Error dialogs go
 * through showMessageDialog, and their confirm button calls back into the activity.
 */
package sgt.o8app.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Handler;
import android.text.Html;

import app.base.ApkUpdater;
import app.base.DownloadProgressDialog;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.lang.ref.WeakReference;

import sgt.o8app.main.ConfigSource;
import sgt.o8app.receivers.DownloadReceiver;
import sgt.o8app.ui.common.CommonDialog;

public class ApkDownloadController {

    private DownloadProgressDialog progressDialog;

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that constructs the
     * controller, and every posted runnable runs on that thread.
     */
    private Handler handler = new Handler();
    private DownloadManager downloadManager = null;
    private ApkUpdater downloadTask = null;

    /**
     * Stays 0 until startDownload reads a non-empty id from the ApkUpdater; after that it keys
     * every status, reason and size query.
     */
    private long downloadId = 0;

    /**
     * -1 marks the total as not yet known, so the next progress tick reads it instead of computing
     * a percentage.
     */
    private int totalSeconds = -1;
    private final int MAX_RETRIES = 3;
    /**
     * A weak reference lets the activity be collected while callbacks are still queued, so each
     * use re-reads it and stops if it is gone.
     */
    private WeakReference<Activity> activityRef;

    public ApkDownloadController(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Casts the activity to PreloadActivity, so the controller must only be created for that
     * activity type.
     */
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onSingleClick() {
            Activity activity = activityRef.get();
            if (activity == null) return;
            ((PreloadActivity) activity).onUpdateErrorConfirmed();
        }
    };

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The first tick only stores the total (in thousands of bytes). If the size is still
            // unknown (0), later ticks read it again. Example: a 5,000,000-byte total gives 5000,
            // and 2,500,000 bytes so far gives 2500 * 100 / 5000 = 50.
            if(totalSeconds <= 0){
                totalSeconds = downloadTask.getTotalSize(downloadId) / 1000;
            }else {
                int downloadedSeconds = downloadTask.getBytesSoFar(downloadId) / 1000;
                int progress = downloadedSeconds * 100 / totalSeconds;
                progressDialog.setProgress(progress);
            }

            // The loop reposts itself only while the download runs, and it still checks for errors
            // on the final tick.
            if (downloadTask.isDownloadRunning()) {
                handler.postDelayed(this, 500);
            }
            showDownloadError();
        }
    };

    /**
     * Reads the current status and reason and maps them to a dialog. Nothing is shown when the
     * activity is gone or has error handling disabled, or for pending, running, successful or
     * unlisted reasons. A RuntimeException from any lookup is reported and shown as the generic
     * message with code 99.
     */
    private void showDownloadError(){
        try{
            int status = downloadTask.getStatus(downloadId);
            int reason = downloadTask.getReason(downloadId);
            Activity activity = activityRef.get();
            if (activity == null) return;
            if(((PreloadActivity) activity).isErrorHandlingDisabled()) return;

            Logger.debug("###",status + " ### "+reason);

            switch(status){
                case DownloadManager.STATUS_FAILED:
                    switch (reason) {
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            showMessageDialog(activity.getString(R.string.version_update_hint_sd_error));
                            break;
                        case DownloadManager.ERROR_UNKNOWN:
                        case DownloadManager.ERROR_FILE_ERROR:
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        case DownloadManager.ERROR_CANNOT_RESUME:
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            // The generic message embeds the numeric DownloadManager reason code
                            // between its two text parts.
                            showMessageDialog(activity.getString(R.string.version_update_hint_other_error_1)+" : "+reason+"\n"
                                    +activity.getString(R.string.version_update_hint_other_error_2));
                            break;
                        default:
                            break;
                    }
                    break;
                case DownloadManager.STATUS_PAUSED:
                    switch(reason){
                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        case DownloadManager.PAUSED_UNKNOWN:
                            showMessageDialog(activity.getString(R.string.version_update_hint_other_error_1)+" : "+reason+"\n"
                                    +activity.getString(R.string.version_update_hint_other_error_2));
                            break;
                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            showMessageDialog(activity.getString(R.string.version_update_hint_internet_error));
                            break;
                    }
                    break;
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_SUCCESSFUL:
                    break;
            }
        }catch (RuntimeException error){
            Activity activity = activityRef.get();
            if (activity == null) return;
            Logger.report("APK Download Error","error: "+error.getMessage());
            showMessageDialog(activity.getString(R.string.version_update_hint_other_error_1)
                              +" : "+99+"\n"
                              +activity.getString(R.string.version_update_hint_other_error_2));
        }
    }

    boolean canDismiss() {
        return true;
    }

    /**
     * Runs every 10 s and restarts the download at most MAX_RETRIES times while the total size is
     * still 0. Once the size is known or the count is reached it stops reposting, which ends the
     * chain.
     */
    private class RetryDownloadTask implements Runnable {
        int retryCount = 0;

        RetryDownloadTask() {
        }

        @Override
        public void run() {
            if (retryCount < MAX_RETRIES &&
                    downloadTask.getTotalSize(downloadId) == 0) {
                startDownload();
                retryCount++;
                handler.postDelayed(this, 10000);
            }
        }
    }

    void dismissProgressDialog() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    void showMessageDialog(String errorMessage) {
        Activity activity = activityRef.get();
        if (activity == null) return;

        if (!activity.isFinishing()) {
            CommonDialog dialog = ((PreloadActivity) activity).showCommonDialog(activity, CommonDialog.Style.SINGLE);
            dialog.setTitleHtml(errorMessage);
            dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
            dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
            dialog.setListener(dialogListener);
            dialog.show();
        }
    }

    void showProgressDialog(String title, String message, String buttonText) {
        Activity activity = activityRef.get();
        if (activity == null) return;

        progressDialog = new DownloadProgressDialog(activity, ScreenScale.getScale());
        progressDialog.setTitleText(title);
        progressDialog.setMessageText(message);
        progressDialog.setDescription(Html.fromHtml(buttonText));
        // The download starts before the dialog is shown, but after progressDialog is assigned,
        // because startDownload may set the progress to 100.
        startDownload();

        progressDialog.show();
        RetryDownloadTask retryDownloadTask = new RetryDownloadTask();
        handler.postDelayed(retryDownloadTask, 10000);
    }

    private void startDownload() {
        Activity activity = activityRef.get();
        if (activity == null) return;

        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The current time is appended as a query parameter, so each call requests a distinct URL.
        String url = ConfigSource.getString("playstore_url", "https://cdn.example/MobileApp/App.apk") + "?r=" + System.currentTimeMillis();
        downloadTask = new ApkUpdater(activity, downloadManager, "08App_WebApk.apk", url);
        downloadTask.installUpdate();

        String downloadTaskId = downloadTask.readDownloadId();

        if (downloadTaskId != null && downloadTaskId.length() > 0) {
            downloadId = Long.parseLong(downloadTask.readDownloadId());
        }

        if (downloadTask.isDownloadRunning()) {
            DownloadReceiver.setDownloadId(downloadId);
            // Removing any queued copy first keeps a single polling loop alive when startDownload
            // runs again from a retry.
            handler.removeCallbacks(progressRunnable);
            handler.post(progressRunnable);
        }

        try{
            // An update that is already downloaded, or a successful status, fills the bar and
            // finishes the activity. A RuntimeException from this check is ignored, and the error
            // check below still runs.
            if (downloadTask.hasNewerVersionDownloaded() || downloadTask.getStatus(downloadId) == DownloadManager.STATUS_SUCCESSFUL) {
                progressDialog.setProgress(100);
                activity.finish();
            }
        } catch (RuntimeException e){

        }

        showDownloadError();
    }
}
