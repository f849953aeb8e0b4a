/*
 * Checks the environment picker on the start screen. It opens the chooser, drags the wheel and
 * closes it, then expects "Staging" and the second entry of GlobalModel.ENVIRONMENTS on screen.
 * After confirming, the stored environment must be index 1, and a login must still reach the
 * lobby.
 */
package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentPickerTest extends StartJob {
    @Test
    public void theChosenEnvironmentAnswersTheLogIn() throws Exception {
        phone.launch();
        phone.step("click:btnEnvironment");
        phone.step("click:environment_ll_choose");
        // The negative drag must leave the wheel on index 1, which the later assertEquals(1, ...)
        // confirms.
        phone.step("drag:wheel_wv_left=-200");
        phone.step("click:wheel_rl_closeLayout");
        waitFor(() -> texts().contains("Staging") && texts().contains(GlobalModel.ENVIRONMENTS[1][1]));
        // The pause keeps taps apart; GiftRecordsTest notes that taps closer than the app's click
        // guard allows are dropped.
        phone.step("wait:600");
        phone.step("click:topbar_btn_next");
        waitFor(() -> phone.top() instanceof PreloadActivity);
        assertEquals(1, ModelHelper.getInt(GlobalModel.GameFields.ENVIRONMENT));
        logIn("erin001", "secret1");
        waitFor(() -> phone.top() instanceof NewMainActivity);
    }
}
