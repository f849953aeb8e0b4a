/*
 * Runs ConnectivityManager2 against an in-process WebsiteServer and watches the broadcasts it
 * sends. A fake member is registered and the app is marked as logged in before the observer is
 * registered. The test expects a connected broadcast, then a maintenance broadcast while the
 * server's "Maintain" setting is on. After the server stops, it expects a connection-error
 * broadcast only at the fourth 30-second interval. Broadcasts are never cleared during the test,
 * so sent() reports anything sent since setUp.
 */
package sgt.o8app.main;

import static org.junit.Assert.assertTrue;
import static sgt.utils.website.WebsiteExchangeTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.website.WebsiteServer;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

/** The keep-online heartbeat of the push connection, as ConnectivityManager2 turns it into broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class KeepOnlineTest {
    /**
     * A fresh server for each test, stopped in tearDown, so state such as settings and registered
     * members never carries over.
     */
    private WebsiteServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new WebsiteServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        ModelHelper.init(app);
        // The login state is set before ConnectivityManager2 is initialised, and tearDown resets
        // it to 0 so later tests start logged out.
        ModelHelper.setInt(GlobalModel.MemberFields.LOGIN_STATE, 1);
        WebsiteFacade.create(app).setUrl(1, server.baseUrl());
        server.state().register("erin001", "secret1");
        // init must come before registerObserver, and tearDown undoes both with release().
        ConnectivityManager2.init(app);
        ConnectivityManager2.registerObserver();
    }

    @After
    public void tearDown() {
        ConnectivityManager2.release();
        ModelHelper.setInt(GlobalModel.MemberFields.LOGIN_STATE, 0);
        server.stop();
    }

    @Test
    public void heartbeatReportsConnectionMaintenanceAndLostWebsite() {
        // Set before the request queue starts, so the maintenance flag is already there on the
        // first exchange.
        server.state().settings.put("Maintain", "1");
        RequestQueueManager.getInstance().init();
        await(() -> sent(AppConstants.BroadcastActions.fdsConnectedAction));
        await(() -> sent(AppConstants.BroadcastActions.serverMaintainAction));

        // Three failed heartbeats are tolerated; the fourth reports the connection error.
        server.stop();
        // Each round advances virtual time 30 seconds, then lets the network threads post their
        // results through awaitIdle. After three rounds no error may have been broadcast yet.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            awaitIdle();
        }
        assertTrue(!sent(AppConstants.BroadcastActions.connectionErrorAction));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The fourth 30-second step is the one expected to produce the error broadcast, and await
        // polls until it arrives.
        await(() -> sent(AppConstants.BroadcastActions.connectionErrorAction));
    }

    /**
     * Scans every broadcast the shadow application has recorded, and returns true if any one
     * carries the action.
     */
    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs 50 rounds of draining the main looper and sleeping 10 ms, about half a second in all,
     * so background requests can finish and post their results. If interrupted, it restores the
     * flag and stops early.
     */
    private static void awaitIdle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

}
