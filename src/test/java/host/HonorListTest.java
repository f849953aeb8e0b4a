package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HonorListTest extends StartJob {
    @Test
    public void theBestWinsAndMultipliersOfTheRoundsPlayedAreListed() throws Exception {
        reachLobby();
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> texts().contains("Honors"));
        phone.step("click:Honors");
        waitFor(() -> texts().containsAll(java.util.List.of("Slot", "150", "Scratch", "40")));
        phone.step("wait:600");
        phone.step("click:Multiplier");
        waitFor(() -> texts().contains("Bet") && texts().contains("20"));
    }
}
