/*
 * Opens the package installer when the APK download registered through setDownloadId finishes.
 * onReceive ignores any download id other than the stored one and reads that download's status
 * from DownloadManager. A failed download is removed; a successful one gets a Uri resolved by
 * platform level and is started with an ACTION_VIEW intent. setDownloadId must be called before
 * the download completes, because the id lives in a static field that every receiver instance
 * reads.
 */
package sgt.o8app.receivers;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.base.ApkUpdater;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {
	/**
	 * Static so that the id stored at enqueue time is still there in the new receiver instance the
	 * system creates for each broadcast; it stays 0 until it is set.
	 */
	private static long downloadId;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// A missing extra reads as 0, which is also this field's value before setDownloadId is
		// called.
		long referenceId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		if (downloadId != referenceId)
			return;

		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri downloadUri = downloadManager.getUriForDownloadedFile(downloadId);

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor c = downloadManager.query(query);
		// The query is filtered to the single stored id, so only the first row is read; an empty
		// cursor goes straight to closing it.
		if (c.moveToFirst()) {
			int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
			int status = c.getInt(columnIndex);
			if (status == DownloadManager.STATUS_SUCCESSFUL) {
				DownloadManager.Query query2 = new DownloadManager.Query();
				query2.setFilterById(downloadId);
				Cursor c2 = downloadManager.query(query2);
				if (c2.moveToFirst()) {
					int column = c2.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

					// From N onward the Uri comes from ApkUpdater for the fixed file name in the
					// update directory, not from the cursor; earlier versions take the location
					// from the cursor's columns.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						File f = new File(ApkUpdater.getUpdateDirPath(context), "08App_WebApk.apk");
						downloadUri = ApkUpdater.getFileUri(context, f);
					}
					else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
						downloadUri = Uri.parse(c2.getString(column));
					}
					else {
						column = c2.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
						String downloadFileLocalUri = c2.getString(column);
						downloadUri = Uri.fromFile(new File(downloadFileLocalUri));
					}
				}
				c2.close();
				String action = intent.getAction();
				// The status lookup above runs for any action, but only the download-complete
				// action opens the installer.
				if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// 7.0以後開始，只能讀取應用內部檔案，若想讀取外部檔案，需透過FileProvider
						File apkFile = new File(ApkUpdater.getUpdateDirPath(context), "08App_WebApk.apk");
						// The read grant lets the installer open the FileProvider content Uri,
						// which is rebuilt here the same way as above.
						i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						downloadUri = ApkUpdater.getFileUri(context, apkFile);
					}

					// The APK MIME type sends the view intent to a package installer.
					i.setDataAndType(downloadUri, "application/vnd.android.package-archive");
					try {
						context.startActivity(i);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			} else {
				// DownloadManager.remove also deletes any partial or complete file belonging to
				// the entry.
				downloadManager.remove(downloadId);
			}
		}
		c.close();
	}

	/**
	 * Must receive the id returned when the APK download was enqueued, or the completion broadcast
	 * is ignored.
	 */
	public static void setDownloadId(long newDownloadId) {
		downloadId = newDownloadId;
	}
}
