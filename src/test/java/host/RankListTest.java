package host;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.settings.NewRankActivity;

@RunWith(RobolectricTestRunner.class)
public class RankListTest extends StartJob {
    @Test
    public void aRankedGamesIconOpensTheRanksWhereTheMembersWinsStand() throws Exception {
        phone.other("mika22", "pwmika22", "Mika", 100); // another member, whose welcome rounds won as much as Erin's
        reachLobby();
        playSlotRound(); // 100 more won
        phone.step("click:gameMenuItem_iv_rank_icon#1");
        waitFor(() -> phone.top() instanceof NewRankActivity);
        phone.step("click:newRank_btn_win");
        waitFor(() -> texts().contains("Top winners") && texts().contains("Erin") && texts().contains("Mika"));
        // the winnings over the bets of all games: Erin's welcome rounds' 140 and the round's 100 above Mika's 140
        List<String> ranks = texts();
        assertTrue(ranks.toString(), ranks.indexOf("Erin") < ranks.indexOf("240") && ranks.indexOf("240") < ranks.indexOf("Mika")
                && ranks.indexOf("Mika") < ranks.indexOf("140"));
    }
}
