package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.website.WebsiteState;
import sgt.o8app.ui.member.TableGameDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class GameRecordsTest extends StartJob {
    @Test
    public void theRoundsPlayedAreListedAndASlotRoundAndATableGamesRoundOpenTheirDetails() throws Exception {
        member.records.add(new WebsiteState.Record(System.currentTimeMillis() - 500_000, 6, 40, 90)); // a round of Poker, a table game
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
        waitFor(() -> texts().contains("Poker"));
        phone.step("wait:600");
        phone.step("click:Poker");
        waitFor(() -> phone.top() instanceof TableGameDetailActivity && texts().contains("50.00"));
    }
}
