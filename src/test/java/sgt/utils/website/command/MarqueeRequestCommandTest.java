/*
 * Checks that MarqueeRequestCommand fetches members' recent wins from a local WebsiteServer and
 * hands them to a MarqueeListObserver registered on the WebsiteFacade singleton. setUp points URL
 * slots 0 through 8 at the server. The test then seeds each member's records, registers the
 * observer, and runs the command. It pumps the Robolectric main looper until items arrive or ten
 * seconds pass, and it removes the observer in a finally block.
 */
package sgt.utils.website.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.MarqueeData;
import server.website.WebsiteServer;
import server.website.WebsiteState;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.observer.MarqueeListObserver;

/** The lobby's marquee request: the website's current wins reach the marquee observers as a push would. */
@RunWith(RobolectricTestRunner.class)
public class MarqueeRequestCommandTest {

    private WebsiteServer server;

    @Before
    public void setUp() throws Exception {
        server = new WebsiteServer();
        server.start();
        WebsiteFacade.create(RuntimeEnvironment.getApplication());
        // All nine slots, 0 to 8 inclusive, go to the same server, so whichever slot the command
        // uses reaches it.
        for (int slot = 0; slot <= 8; slot++) {
            WebsiteFacade.getInstance().setUrl(slot, server.baseUrl());
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theWinsShownNowReachTheMarqueeObserversNewestFirst() throws Exception {
        WebsiteState.Member alice = server.state().register("marq001", "secret1");
        // A registered member starts with records of its own, so clearing them leaves exactly the
        // rows seeded here.
        alice.records.clear(); // without the rounds a new account has played
        alice.records.add(new WebsiteState.Record(1000L, 2, 10, 0));
        alice.records.add(new WebsiteState.Record(2000L, 2, 10, 300));
        WebsiteState.Member bob = server.state().register("marq002", "secret2");
        bob.records.clear(); // without the rounds a new account has played
        bob.records.add(new WebsiteState.Record(3000L, 5, 10, 4500));

        // Of the three seeded records, only the two whose last value is non-zero come back (4500
        // and 300), and the one with amount 4500 comes first.
        final List<MarqueeData.Item> got = new ArrayList<>();
        MarqueeListObserver observer = new MarqueeListObserver(got::addAll);
        WebsiteFacade.getInstance().addObserver(observer);
        try {
            new MarqueeRequestCommand().execute();
            long deadline = System.currentTimeMillis() + 10000;
            // The observer is called through the main looper, so each pass idles it and then
            // sleeps 20 ms; if 10000 ms pass with nothing, the size assertion below fails.
            while (got.isEmpty() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            // Runs even if the wait throws, so the observer does not stay registered on the
            // singleton.
            WebsiteFacade.getInstance().removeObserver(observer);
        }

        assertEquals(2, got.size());
        assertEquals(5, got.get(0).gameId);
        assertEquals(4500L, got.get(0).amount);
        assertEquals(2, got.get(0).type);
        // params begins with the winner's nickname followed by a comma.
        assertTrue(got.get(0).params.startsWith(bob.nickname + ","));
        assertEquals(300L, got.get(1).amount);
    }
}
