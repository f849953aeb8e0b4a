package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameRecordsTest extends StartJob {
    @Test
    public void theRoundsPlayedAreListedAndASlotRoundOpensItsDetails() throws Exception {
        reachLobby();
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> texts().contains("Records"));
        phone.step("click:Records");
        waitFor(() -> texts().contains("Fishing") && texts().contains("Slot"));
        phone.step("wait:600");
        phone.step("click:Slot");
        waitFor(() -> texts().contains("Game: Slot") && texts().contains("100.00"));
    }
}
