/*
 * Drives ApkUpdater against Robolectric's shadow DownloadManager. One updater enqueues the
 * download, its id is read back as a string, and the matching shadow request is set to running
 * with 500 of 2000 bytes. A second updater for the same file name, built with another URL, must
 * then reuse that id and enqueue nothing. The two updaters share only the activity and the
 * manager, so the remembered id has to reach the second one through them.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/** The app update download: started once, remembered across screens, not started again while it runs. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {

    @Test
    public void anUpdateDownloadStartsOnceAndIsRemembered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The port is unreachable and nothing is fetched; the shadow manager only records the
        // request.
        ApkUpdater updater = new ApkUpdater(activity, manager, "08App_WebApk.apk", "http://127.0.0.1:1/App.apk?r=1");
        assertFalse(updater.isDownloadRunning());

        updater.installUpdate();
        String id = updater.readDownloadId();
        assertFalse(id.isEmpty());
        // The id is stored as text and parsed here to find the shadow request, so an empty id
        // would make parseLong throw.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(Long.parseLong(id)));
        assertEquals("http://127.0.0.1:1/App.apk?r=1", request.getUri().toString());
        // The system's download service takes it up.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(2000);
        request.setBytesSoFar(500);
        assertTrue(updater.isDownloadRunning());
        // The byte count is read back by id from the shadow request, giving the 500 set above.
        assertEquals(500, updater.getBytesSoFar(Long.parseLong(id)));

        // Another screen's updater finds the running download and starts no second one.
        ApkUpdater again = new ApkUpdater(activity, manager, "08App_WebApk.apk", "http://127.0.0.1:1/App.apk?r=2");
        // The URL differs (r=2), yet the id read back is the first one's and the shadow still
        // holds one request.
        again.installUpdate();
        assertEquals(id, again.readDownloadId());
        assertEquals(1, shadowOf(manager).getRequestCount());
    }
}
