package host;

import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreasureBoxTest extends StartJob {
    @Test
    public void oneBoxIsOpenedFromItsRowAndTheOtherByOpenAll() throws Exception {
        reachLobby();
        phone.step("click:toolBarItem_iv_icon#2");
        waitFor(() -> texts().contains("New rewards")); // the welcome items reached the bag
        phone.step("click:egg_btn_ok");
        waitFor(() -> texts().contains("Bronze box"));
        phone.step("click:Bronze box");
        waitFor(() -> texts().contains("Rewards received"));
        phone.step("click:egg_btn_ok");
        waitFor(() -> phone.dialog() == null && !texts().contains("Bronze box"));
        phone.step("wait:600"); // taps closer together than the app's click guard allows are dropped
        phone.step("click:bag_btn_openAll");
        phone.step("click:dialog_btn_right");
        waitFor(() -> texts().contains("Rewards received"));
        phone.step("click:egg_btn_ok");
        waitFor(() -> phone.dialog() == null && !texts().contains("Silver box"));
        assertTrue(member.bag.stream().noneMatch(item -> item.type == 2));
        phone.step("later:1"); // the website's next heartbeat brings the member's points
        waitFor(() -> texts().contains(String.format(Locale.getDefault(), "%.2f", member.points))); // the bag's coins are the points
    }
}
