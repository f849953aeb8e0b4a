package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameMenuFragment;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.o8app.ui.settings.NewRankActivity;

@RunWith(RobolectricTestRunner.class)
public class RankListTest extends StartJob {
    @Test
    public void aRankedGamesIconOpensTheRanksWhereTheMembersWinsStand() throws Exception {
        phone.other("mika22", "pwmika22", "Mika", 100); // another member, whose welcome rounds won as much as Erin's
        reachLobby();
        playSlotRound(); // 100 more won
        // the slot hall (1-100), which nobody has played, has no rank mark: Erin's first round there gives it one with the
        // website's next heartbeat, no new log-in
        phone.step("click:outsideMenu1to100");
        phone.step("wait:600");
        assertEquals(0, shown("gameMenuItem_iv_rank_icon"));
        phone.step("click:gameMenuItem_iv_download#1");
        waitFor(() -> GameMenuManager.getInstance().getOne2HundredItems().get(0).layoutType == GameMenuFragment.MenuType.SINGLE_BUTTON);
        slotHallRound(); // 100 lost
        waitFor(() -> GameMenuManager.getInstance().getOne2HundredItems().get(0).gameRankFlag > 0);
        phone.step("click:outsideMenu1to1"); // the cells drawn anew
        phone.step("wait:600");
        phone.step("click:outsideMenu1to100");
        phone.step("wait:600");
        assertEquals(1, shown("gameMenuItem_iv_rank_icon"));
        slotHallRound(); // 100 won back
        // the win runs in the lobby's marquee, whose list the website pushed (1002) with that heartbeat
        for (int i = 0; i < 30 && !texts().contains("Erin won 200 in Slot Hall"); i++) {
            phone.step("wait:2000");
        }
        assertTrue(texts().toString(), texts().contains("Erin won 200 in Slot Hall"));
        phone.step("click:gameMenuItem_iv_rank_icon#1");
        waitFor(() -> phone.top() instanceof NewRankActivity);
        phone.step("click:newRank_btn_win");
        waitFor(() -> texts().contains("Top winners") && texts().contains("Erin") && texts().contains("Mika"));
        // the winnings over the bets of all games: Erin's welcome rounds' 140 and the slot's 100 above Mika's 140
        List<String> ranks = texts();
        assertTrue(ranks.toString(), ranks.indexOf("Erin") < ranks.indexOf("240") && ranks.indexOf("240") < ranks.indexOf("Mika")
                && ranks.indexOf("Mika") < ranks.indexOf("140"));
    }

    /** A round of the slot hall's first cell (100 points), back in the lobby until the website's next heartbeat. */
    private void slotHallRound() throws Exception {
        int rounds = member.records.size();
        phone.step("wait:600");
        phone.step("click:gameMenuItem_iv_icon#1");
        waitFor(() -> phone.top() instanceof GameActivity && member.records.size() > rounds);
        phone.step("back"); // the game leaves for the lobby, where the website's next heartbeat comes
        waitFor(() -> phone.top() instanceof NewMainActivity);
        phone.step("later:1");
        while (phone.dialog() != null) {
            phone.step("back"); // the offer the lobby shows after a game
        }
    }
}
