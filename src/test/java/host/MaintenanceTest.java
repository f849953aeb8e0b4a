package host;

import static org.junit.Assert.assertTrue;

import com.sgt.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.common.LabelAtlasText;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest extends StartJob {
    @Test
    public void theSitesMaintenanceCountsDownInTheLobbyThenLogsOutAndRefusesLogInsUntilItEnds() throws Exception {
        reachLobby();
        phone.step("maintain:0:0:3:5"); // the whole site's, three minutes ahead, five minutes long
        phone.step("later:1");
        waitFor(() -> texts().contains("System maintenance starts in"));
        String left = ((LabelAtlasText) phone.top().findViewById(R.id.maintainSwipeLayout_lat_countDownTime)).getText();
        assertTrue(left, left.matches("01:[45]\\d|02:00")); // of the three minutes, one gone
        phone.step("later:3");
        waitFor(() -> texts().contains("The system is under maintenance."));
        phone.step("click:dialog_btn_single");
        // the start screen's log-in with the kept token is refused while it lasts
        waitFor(() -> phone.top() instanceof PreloadActivity && texts().contains("The site is under maintenance"));
        phone.step("click:dialog_btn_single");
        phone.step("later:4");
        logIn("erin001", "secret1");
        waitFor(() -> phone.top() instanceof NewMainActivity);
    }
}
