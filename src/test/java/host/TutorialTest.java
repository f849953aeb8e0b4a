/*
 * A member with startFlags 1 logs in and goes through the teaching screens and the video, where
 * Skip is first cancelled and then confirmed. The member must come out in the lobby with more
 * points than before. Logging out and in again must then land in the lobby rather than in the
 * guide.
 */
package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.teach.TeachingActivity;
import sgt.o8app.ui.teach.TeachingVideoActivity;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest extends StartJob {
    @Test
    public void aNewMemberGoesThroughTheGuideOnceAndGetsItsBonus() throws Exception {
        member.startFlags = 1;
        double before = member.points;
        phone.launch();
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        logIn("erin001", "secret1");
        waitFor(() -> phone.top() instanceof TeachingActivity);
        phone.step("tap:step1");
        phone.step("wait:1500");
        phone.step("tap:step2");
        waitFor(() -> phone.top() instanceof TeachingVideoActivity);
        phone.step("click:teachingVideo_btn_skip");
        phone.step("click:ivCancelBtn"); // watches on after all
        phone.step("wait:600");
        phone.step("click:teachingVideo_btn_skip");
        phone.step("click:ivEnterBtn");
        waitFor(() -> phone.top() instanceof TeachingActivity);
        phone.step("tap:step13");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        // The bonus is checked on the member's record held by the website, not on the screen.
        waitFor(() -> member.points > before);
        // the guide is done: the next log-in comes to the lobby
        closeStartUpDialogs();
        logOut();
        logIn("erin001", "secret1");
        // Waiting for either activity makes the assertion below fail plainly if the guide opens
        // again, instead of the wait timing out.
        waitFor(() -> phone.top() instanceof NewMainActivity || phone.top() instanceof TeachingActivity);
        assertTrue(phone.top() instanceof NewMainActivity);
    }
}
