/*
 * Checks the app's self-update with the website offering version code 2. The start screen shows
 * the update prompt, and its button downloads the package into the updater's directory and hands
 * an ACTION_VIEW intent for that file out of the app. On a second start the network drops during
 * the download. The error then shows its retry count, and its button finishes the start screen.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.sgt.apk.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.base.ApkUpdater;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest extends StartJob {
    @Test
    public void aNewerVersionIsDownloadedAndItsInstallerOpens() throws Exception {
        phone.website.state().appVersionCode = 2;
        phone.launch();
        waitFor(() -> texts().contains(phone.top().getString(R.string.version_update_hint_head)));
        phone.step("click:dialog_btn_single");
        // phone.outside collects intents the app sent out of itself, and the first one is taken as
        // the installer.
        waitFor(() -> !phone.outside.isEmpty());
        Intent installer = phone.outside.get(0);
        File apk = new File(ApkUpdater.getUpdateDirPath(phone.top()), "08App_WebApk.apk");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(ApkUpdater.getFileUri(phone.top(), apk), installer.getData());
        assertTrue(new String(Files.readAllBytes(apk.toPath())).startsWith("APK, version code 2"));

        // not installed: the next start offers the update again, and the network drops as it downloads
        phone.step("endprocess");
        phone.step("launch");
        waitFor(() -> texts().contains(phone.top().getString(R.string.version_update_hint_head)));
        phone.step("offline");
        phone.step("click:dialog_btn_single");
        // The retry count, 1 here, sits between the two error strings, joined as "error_1 : 1
        // error_2".
        waitFor(() -> texts().contains(phone.top().getString(R.string.version_update_hint_other_error_1) + " : 1 " // waiting to retry
                + phone.top().getString(R.string.version_update_hint_other_error_2)));
        Activity start = phone.top();
        phone.step("click:dialog_btn_single");
        assertTrue(start.isFinishing());
    }
}
