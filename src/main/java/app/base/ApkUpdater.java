package app.base;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The APK self-update: downloads the new APK with the DownloadManager into the app's external
 * download folder (the download id is kept in preferences, so a running download is taken up again),
 * reads the download's state, and gives the downloaded file to the installer through the manifest's
 * FileProvider.
 */
public class ApkUpdater {
    private static final String PREFS = "apk_update";
    private static final String KEY_DOWNLOAD_ID = "download_id";

    private final Context context;
    private final DownloadManager downloadManager;
    private final String fileName;
    private final String url;

    public ApkUpdater(Context context, DownloadManager downloadManager, String fileName, String url) {
        this.context = context;
        this.downloadManager = downloadManager;
        this.fileName = fileName;
        this.url = url;
    }

    public static String getUpdateDirPath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /** A content:// uri the installer may read (authority: package name + ".fileprovider"). */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** Starts the download unless one is running or a newer APK is already downloaded. */
    public void installUpdate() {
        if (isDownloadRunning() || hasNewerVersionDownloaded()) {
            return;
        }
        File old = new File(getUpdateDirPath(context), fileName);
        if (old.exists()) {
            old.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long id = downloadManager.enqueue(request);
        prefs().edit().putString(KEY_DOWNLOAD_ID, String.valueOf(id)).apply();
    }

    /** The id of the last download started, or null. */
    public String readDownloadId() {
        return prefs().getString(KEY_DOWNLOAD_ID, null);
    }

    public boolean isDownloadRunning() {
        String id = readDownloadId();
        if (id == null) {
            return false;
        }
        int status = getStatus(Long.parseLong(id));
        return status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED;
    }

    /** The downloaded APK is there and newer than the installed app. */
    public boolean hasNewerVersionDownloaded() {
        File apk = new File(getUpdateDirPath(context), fileName);
        if (!apk.exists()) {
            return false;
        }
        PackageInfo downloaded = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        try {
            PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return downloaded != null && downloaded.getLongVersionCode() > installed.getLongVersionCode();
        } catch (Exception e) {
            return false;
        }
    }

    public int getStatus(long id) {
        return queryInt(id, DownloadManager.COLUMN_STATUS);
    }

    public int getReason(long id) {
        return queryInt(id, DownloadManager.COLUMN_REASON);
    }

    public int getTotalSize(long id) {
        return queryInt(id, DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
    }

    public int getBytesSoFar(long id) {
        return queryInt(id, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
    }

    /** The column of the download, -1 when the download is unknown. */
    private int queryInt(long id, String column) {
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(column)) : -1;
        } finally {
            cursor.close();
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
