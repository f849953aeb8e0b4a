/*
 * Runs the game-module jobs of the facade's updater against a local WebsiteServer that also serves
 * module endpoints. setUp attaches the endpoints, starts the server, points URL slot 2 at it and
 * takes the updater from the facade. checkVersions runs initialize and waits on a latch. download
 * starts a fresh download or an update, then pumps the main looper until a completion or error
 * callback arrives. The tests follow the module through unavailable, noDownloads, newest and
 * needUpdate. tearDown removes the module so no installed files carry over into the next test.
 */
package sgt.utils.website.updator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.website.GameModuleEndpoints;
import server.website.WebsiteServer;
import sgt.utils.loader.GameLoader;
import sgt.utils.website.WebsiteFacade;

/** The game module jobs through the website facade's updater, against the stand-in website. */
@RunWith(RobolectricTestRunner.class)
public class GameFileManagerTest {
    private static final String MODULE = "1";

    private WebsiteServer server;
    private GameModuleEndpoints modules;
    private GameFileManager updator;

    @Before
    public void setUp() throws Exception {
        server = new WebsiteServer();
        // The handle returned here lets a test offer a newer version later.
        modules = GameModuleEndpoints.register(server);
        server.start();
        WebsiteFacade.create(RuntimeEnvironment.getApplication()).setUrl(2, server.baseUrl());
        updator = WebsiteFacade.getInstance().getUpdator();
    }

    @After
    public void tearDown() {
        // The module is removed before the server stops, so every test starts with nothing
        // installed.
        updator.removeModule(MODULE);
        server.stop();
    }

    @Test
    public void moduleIsCheckedDownloadedLoadedAndRemoved() throws Exception {
        checkVersions();
        assertEquals(ModuleVersionState.noDownloads, updator.getModuleState(MODULE));
        // An id the endpoints do not serve is unavailable, not merely not downloaded.
        assertEquals(ModuleVersionState.unavailable, updator.getModuleState("999"));

        List<String> events = download(true);
        // Start comes first, a 100 percent progress event appears somewhere, and complete comes
        // last.
        assertEquals("start " + MODULE, events.get(0));
        assertTrue(events.contains("progress " + MODULE + " 100"));
        assertEquals("complete " + MODULE, events.get(events.size() - 1));
        assertEquals(ModuleVersionState.newest, updator.getModuleState(MODULE));
        // The version and display name match what the endpoints serve before any offer call.
        assertEquals("1.0.0", updator.checkGameVersion(MODULE));
        assertEquals("Slot", updator.getGameDisplayName(MODULE));
        assertTrue(updator.isModuleEnabled(MODULE));
        // This JVM is 64-bit: its package holds the 64-bit library only.
        assertTrue(GameLoader.load(updator.getSoPath64(MODULE)));
        assertFalse(GameLoader.load(updator.getSoPath(MODULE)));

        updator.removeModule(MODULE);
        // Removal returns the module to noDownloads, disables it, and makes its version null.
        assertEquals(ModuleVersionState.noDownloads, updator.getModuleState(MODULE));
        assertFalse(updator.isModuleEnabled(MODULE));
        assertNull(updator.checkGameVersion(MODULE));
    }

    @Test
    public void forcedOrNewerModuleNeedsUpdate() throws Exception {
        checkVersions();
        download(true);
        // forceUpdateAll marks an installed module as needing an update. An update over the
        // existing folder then brings it back to newest.
        updator.forceUpdateAll();
        assertEquals(ModuleVersionState.needUpdate, updator.getModuleState(MODULE));
        download(false);
        assertEquals(ModuleVersionState.newest, updator.getModuleState(MODULE));

        // Offering 1.1.0 and rechecking makes the installed 1.0.0 need an update. A fresh download
        // then installs 1.1.0.
        modules.offer(MODULE, "1.1.0", "Slot");
        checkVersions();
        assertEquals(ModuleVersionState.needUpdate, updator.getModuleState(MODULE));
        download(true);
        assertEquals(ModuleVersionState.newest, updator.getModuleState(MODULE));
        assertEquals("1.1.0", updator.checkGameVersion(MODULE));
    }

    @Test
    public void failedDownloadReportsErrorAndLeavesNothing() throws Exception {
        checkVersions();
        // The server is stopped after the version check succeeds, so the download itself fails.
        server.stop();

        List<String> events = download(true);
        assertEquals("error " + MODULE, events.get(events.size() - 1));
        assertEquals(ModuleVersionState.noDownloads, updator.getModuleState(MODULE));
        assertFalse(updator.isModuleEnabled(MODULE));
        // The module's folder, the parent of its 64-bit library path, must not be left behind.
        assertFalse(new File(updator.getSoPath64(MODULE)).getParentFile().exists());
    }

    private void checkVersions() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] complete = {false};
        updator.initialize(new ModuleInitListener() {
            @Override
            public void onComplete() {
                // complete is set only on success. onException releases the latch without setting
                // it, so the second assert fails instead of the wait hanging.
                complete[0] = true;
                done.countDown();
            }

            @Override
            public void onException() {
                done.countDown();
            }
        });
        // The wait for the version check is bounded at 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(complete[0]);
    }

    /** Downloads the module (afresh, or over its folder) and returns the events it reported. */
    private List<String> download(boolean fresh) throws InterruptedException {
        final List<String> events = new ArrayList<String>();
        final CountDownLatch done = new CountDownLatch(1);
        ModuleUpdateListener listener = new ModuleUpdateListener() {
            @Override
            public void onUpdateStart(String id) {
                events.add("start " + id);
            }

            @Override
            public void onUpdateProgress(String id, int percent) {
                events.add("progress " + id + " " + percent);
            }

            @Override
            public void onUpdateComplete(String id) {
                events.add("complete " + id);
                done.countDown();
            }

            @Override
            public void onUpdateError(String id, int errorCode) {
                events.add("error " + id);
                done.countDown();
            }
        };
        // fresh chooses downloadModule, otherwise startUpdate. Either must return true for the job
        // to count as started.
        assertTrue(fresh ? updator.downloadModule(MODULE, listener) : updator.startUpdate(MODULE, listener));
        // the callbacks come through the main looper
        for (int i = 0; i < 400 && done.getCount() > 0; i++) {
            // Each pass sleeps 50 ms and then runs the tasks posted to the main looper. 400 passes
            // bound the wait at about 20 seconds.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A zero count means either onUpdateComplete or onUpdateError arrived.
        assertEquals(0, done.getCount());
        return events;
    }
}
