package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.settings.NewRankActivity;

@RunWith(RobolectricTestRunner.class)
public class RankListTest extends StartJob {
    @Test
    public void aRankedGamesIconOpensTheRanksWhereTheMembersWinsStand() throws Exception {
        reachLobby();
        phone.step("click:outsideMenu1to1");
        phone.step("wait:600");
        phone.step("click:gameMenuItem_iv_rank_icon#1");
        waitFor(() -> phone.top() instanceof NewRankActivity);
        phone.step("click:newRank_btn_win");
        waitFor(() -> texts().contains("Top winners") && texts().contains("Erin"));
    }
}
