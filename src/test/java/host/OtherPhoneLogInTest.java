/*
 * Checks that after the account logs in elsewhere, the app shows the 303 notice and returns to the
 * preload screen once it is dismissed.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.PreloadActivity;

@RunWith(RobolectricTestRunner.class)
public class OtherPhoneLogInTest extends StartJob {
    @Test
    public void theAccountLoggedInOnAnotherPhoneLogsThisOneOutAtItsNextHeartbeat() throws Exception {
        reachLobby();
        phone.step("otherphone:erin001");
        // One idle minute moves the phone's clock so its alarms fire.
        phone.step("later:1");
        waitFor(() -> texts().contains("Your account logged in on another device (303)."));
        phone.step("click:dialog_btn_single");
        waitFor(() -> phone.top() instanceof PreloadActivity);
    }
}
