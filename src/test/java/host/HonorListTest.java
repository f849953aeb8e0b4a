package host;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HonorListTest extends StartJob {
    @Test
    public void theBestWinsAndMultipliersOfTheRoundsPlayedAreListed() throws Exception {
        reachLobby();
        playSlotRound(); // 100 won over its bet of 100
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> texts().contains("Honors"));
        phone.step("click:Honors");
        // the wins over the bet, best first: the welcome Slot's 150, the round's 100, the welcome scratch card's 40
        waitFor(() -> texts().containsAll(List.of("Slot", "150", "100", "Scratch", "40")));
        List<String> wins = texts();
        assertTrue(wins.toString(), wins.indexOf("150") < wins.indexOf("100") && wins.indexOf("100") < wins.indexOf("40"));
        phone.step("wait:600");
        phone.step("click:Multiplier");
        // by win over bet: the scratch card's 3x (bet 20), then the welcome Slot's 2.5x and the round's 2x (bet 100 each)
        waitFor(() -> texts().contains("Bet") && texts().contains("20") && Collections.frequency(texts(), "100") == 2);
    }
}
