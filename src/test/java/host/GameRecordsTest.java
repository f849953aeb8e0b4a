package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.member.TableGameDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class GameRecordsTest extends StartJob {
    @Test
    public void theRoundsPlayedAreListedAndASlotRoundAndATableGamesRoundPlayedOnItsPageOpenTheirDetails() throws Exception {
        phone.addRounds(member, "6:40:90,7:30:0"); // -Drounds: rounds of Poker and Bingo, table games played on their web pages
        reachLobby();
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> texts().contains("Records"));
        phone.step("click:Records");
        waitFor(() -> texts().contains("Fishing") && texts().contains("Slot"));
        phone.step("wait:600");
        phone.step("click:Slot");
        waitFor(() -> texts().contains("Game: Slot") && texts().contains("100.00"));
        phone.step("back");
        phone.step("wait:600");
        phone.step("click:Records"); // the profile comes back on its first tab
        waitFor(() -> texts().contains("Poker") && texts().contains("Bingo"));
        phone.step("wait:600");
        phone.step("click:Poker");
        waitFor(() -> phone.top() instanceof TableGameDetailActivity && texts().contains("50.00"));
    }
}
