/*
 * Makes the fake website's IM-info handler throw, then logs in. The test expects the start screen
 * to remain, with a dialog holding the IM-info failure string.
 */
package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sgt.apk.R;

import sgt.o8app.ui.PreloadActivity;

@RunWith(RobolectricTestRunner.class)
public class FailingStartUpTest extends StartJob {
    @Test
    public void aFailingStartUpStepEndsOnTheStartScreenWithItsErrorMessage() throws Exception {
        // The handler throws instead of answering, so the app's IM-info request fails during
        // startup.
        phone.website.handle("/MobileApp/GetIMInfo.ashx", call -> {
            throw new IllegalStateException("the IM service is down");
        });
        phone.launch();
        // The login waits until no dialog from the launch is showing.
        waitFor(() -> phone.dialog() == null);
        logIn("erin001", "secret1");
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() != null);
        // The on-screen texts serve as the assertion message, so a failure shows what was
        // displayed.
        assertTrue(texts().toString(), texts().contains(phone.top().getString(R.string.network_error_400_get_im_info_fail)));
    }
}
