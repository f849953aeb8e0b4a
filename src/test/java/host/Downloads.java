package host;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.LongStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The phone's download manager, as far as the app sees it: an enqueued download is fetched in the background into its
 * destination file, then it is done and DOWNLOAD_COMPLETE goes to the app. As Android's: a server that can't be reached
 * pauses it to retry (PAUSED_WAITING_TO_RETRY); an HTTP error fails it with that status as its reason. Its status
 * changes on the main thread, where the app polls it.
 */
@Implements(DownloadManager.class)
public class Downloads {
    /** One download: where from, the file it goes to, its state. */
    static final class Download {
        final long id;
        final Uri uri;
        final File file;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile int reason;
        volatile long totalSize;
        volatile long bytesSoFar;

        Download(long id, Uri uri, File file) {
            this.id = id;
            this.uri = uri;
            this.file = file;
        }
    }

    private static final Map<Long, Download> downloads = new ConcurrentHashMap<>();
    private static final AtomicLong lastId = new AtomicLong();

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowDownloadManager.ShadowRequest asked = Shadow.extract(request);
        Download download = new Download(lastId.incrementAndGet(), asked.getUri(), new File(asked.getDestination().getPath()));
        downloads.put(download.id, download);
        new Thread(() -> fetch(download), "download " + download.id).start();
        return download.id;
    }

    private static void fetch(Download download) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(download.uri.toString()).openConnection();
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                end(download, DownloadManager.STATUS_FAILED, http.getResponseCode());
                return;
            }
            download.totalSize = http.getContentLengthLong();
            download.status = DownloadManager.STATUS_RUNNING;
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(download.file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; download.bytesSoFar += n) {
                    out.write(buffer, 0, n);
                    Thread.sleep(10); // a phone's network: some 800 KB a second
                }
            }
            end(download, DownloadManager.STATUS_SUCCESSFUL, 0);
        } catch (IOException | InterruptedException e) {
            end(download, DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_WAITING_TO_RETRY);
        }
    }

    /** The download's last state; a finished one (done or failed) is broadcast to the app that asked for it. */
    private static void end(Download download, int status, int reason) {
        new Handler(Looper.getMainLooper()).post(() -> {
            download.status = status;
            download.reason = reason;
            if (status != DownloadManager.STATUS_PAUSED) {
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.id));
            }
        });
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds();
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_LOCAL_FILENAME});
        for (Download download : downloads.values()) {
            if (ids == null || LongStream.of(ids).anyMatch(id -> id == download.id)) {
                cursor.addRow(new Object[] {download.id, download.status, download.reason, download.totalSize, download.bytesSoFar,
                        download.uri.toString(), Uri.fromFile(download.file).toString(), download.file.getPath()});
            }
        }
        return cursor;
    }

    /** Drops the downloads and their files. */
    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Download download = downloads.remove(id);
            if (download != null) {
                download.file.delete();
                removed++;
            }
        }
        return removed;
    }
}
