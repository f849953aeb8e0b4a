/*
 * Logs in a member whose start flags ask for the reel game and whose event flags are 2 | 16,
 * expects the draw page at vipLevel=16, and has the page send the app back to the lobby. An end
 * and relaunch must then land in the lobby.
 */
package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.main.StartupFlags;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.common.ReelGameWebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class MonthlyDrawTest extends StartJob {
    @Test
    public void theMonthlyDrawOpensOnceAtTheMembersAwardLevelAndReturnsToTheLobby() throws Exception {
        member.startFlags = StartupFlags.REEL_GAME;
        member.eventFlags = 2 | 16;
        phone.launch();
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        logIn("erin001", "secret1");
        waitFor(() -> phone.top() instanceof ReelGameWebViewActivity && String.valueOf(pageUrl()).equals(
                phone.website.baseUrl() + "/Html/GameFlash/cocos/MarioCard_aspx/index.aspx?vipLevel=16"));
        pageCalls("MonthlyDrawToLobby", "{\"event\":\"MonthlyDrawBackToLobby\"}");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        // The wait below accepts either screen, so a second draw fails the assert with its message
        // rather than timing out.
        phone.step("endprocess"); // the app opened again: a token log-in, the draw done
        phone.step("launch");
        waitFor(() -> phone.top() instanceof NewMainActivity || phone.top() instanceof ReelGameWebViewActivity);
        assertTrue("the draw came again", phone.top() instanceof NewMainActivity);
    }
}
