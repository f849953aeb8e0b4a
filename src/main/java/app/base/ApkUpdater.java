package app.base;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;

/**
 * Downloads a new version of the app (an APK) through the system's DownloadManager into the app's
 * own download folder, remembers the download's id across restarts and tells its state.
 */
public class ApkUpdater {
    private static final String PREFS = "ApkUpdater";
    private static final String KEY_ID = "DownloadId";

    private final Activity activity;
    private final DownloadManager downloadManager;
    private final String fileName;
    private final String url;

    public ApkUpdater(Activity activity, DownloadManager downloadManager, String fileName, String url) {
        this.activity = activity;
        this.downloadManager = downloadManager;
        this.fileName = fileName;
        this.url = url;
    }

    /** The folder the update is downloaded to. */
    public static String getUpdateDirPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** A content Uri for the file that an installer may read (the app's FileProvider). */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Starts downloading the update unless a download of it is already running or a newer version
     * was downloaded before; a stale file is removed first.
     */
    public void installUpdate() {
        if (isDownloadRunning() || hasNewerVersionDownloaded()) {
            return;
        }
        File target = new File(getUpdateDirPath(activity), fileName);
        if (target.exists()) {
            target.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.fromFile(target));
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long id = downloadManager.enqueue(request);
        prefs().edit().putString(KEY_ID, String.valueOf(id)).apply();
    }

    /** The id of the last download started, "" for none. */
    public String readDownloadId() {
        return prefs().getString(KEY_ID, "");
    }

    public int getTotalSize(long id) {
        return (int) column(id, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, true);
    }

    public int getBytesSoFar(long id) {
        return (int) column(id, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, true);
    }

    /** DownloadManager.STATUS_*, or 0 when the download is unknown. */
    public int getStatus(long id) {
        return (int) column(id, DownloadManager.COLUMN_STATUS, false);
    }

    /** DownloadManager's reason of a failed or paused download. */
    public int getReason(long id) {
        return (int) column(id, DownloadManager.COLUMN_REASON, false);
    }

    /** Whether the last download started is still pending, running or paused. */
    public boolean isDownloadRunning() {
        String id = readDownloadId();
        if (id.isEmpty()) {
            return false;
        }
        int status = getStatus(Long.parseLong(id));
        return status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED;
    }

    /** Whether the downloaded file is there and is a newer version of this app. */
    public boolean hasNewerVersionDownloaded() {
        File file = new File(getUpdateDirPath(activity), fileName);
        if (!file.exists()) {
            return false;
        }
        PackageManager pm = activity.getPackageManager();
        PackageInfo downloaded = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(downloaded) > PackageInfoCompat.getLongVersionCode(installed);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A column of the download (sizes are longs, status and reason ints); 0 when it's unknown. */
    private long column(long id, String name, boolean isLong) {
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(name);
                return isLong ? cursor.getLong(index) : cursor.getInt(index);
            }
        }
        return 0;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
