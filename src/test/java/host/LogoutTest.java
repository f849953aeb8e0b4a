/*
 * Logs out from the lobby's settings and checks both sides: the app is back on the start screen
 * with its stored token emptied, and the website has nobody logged in. Every logged website answer
 * to the app's logouts must carry Code 1. A fresh launch then stays on the start screen instead of
 * logging in again.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.more.laozi.MyApp;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import sgt.o8app.ui.PreloadActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends StartJob {
    @Test
    public void loggingOutReturnsToTheStartScreenAndTheNextStartAsksForLogIn() throws Exception {
        reachLobby();
        phone.step("click:newGameMenu_btn_settings");
        phone.step("wait:600");
        phone.step("click:fragment_settings_ll_logout");
        phone.step("wait:600");
        phone.step("click:swipeBox_btn_01");
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.website.state().loggedInMember() == null);
        assertEquals("", ModelHelper.getString(GlobalModel.GameFields.TOKEN));
        // the website answers the logout the lobby sends as it closes (after its own) as done, not refused
        waitFor(() -> logoutAnswers().size() > 0);
        // Lists only the answers lacking "Code":1, so a failure prints the refused ones; at least
        // one answer was waited for above, so an empty list cannot pass vacuously.
        assertEquals(List.of(), logoutAnswers().stream().filter(answer -> !answer.contains("\"Code\":1")).collect(Collectors.toList()));

        MyApp.setCurrentPageTag("");
        phone.launch();
        phone.step("wait:500");
        assertTrue(phone.top() instanceof PreloadActivity);
        assertNull(phone.website.state().loggedInMember());
    }

    /** What the app logged of the website's answers to its logouts sent without a listener. */
    private static List<String> logoutAnswers() {
        return ShadowLog.getLogs().stream().map(log -> log.msg).filter(msg -> msg.startsWith("LogoutRequest: "))
                .collect(Collectors.toList());
    }
}
