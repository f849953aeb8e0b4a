package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VipCardTest extends StartJob {
    @Test
    public void theVipCardShowsItsTracksAndExplainsTheSpinTrack() throws Exception {
        reachLobby();
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> texts().contains("VIP"));
        phone.step("click:VIP");
        waitFor(() -> texts().contains("0 / 20000"));
        phone.step("wait:600");
        phone.step("click:member_vip_iv_upgradeInfo");
        waitFor(() -> texts().contains("The spin track counts the points you play: ten times the next level's stored points."));
    }
}
