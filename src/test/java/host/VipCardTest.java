package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameMenuFragment;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;

@RunWith(RobolectricTestRunner.class)
public class VipCardTest extends StartJob {
    @Test
    public void theVipCardsTracksFollowWhatTheMemberBoughtAndBetAndItExplainsTheSpinTrack() throws Exception {
        reachLobby();
        phone.step("click:outsideMenu1to1");
        phone.step("wait:600");
        phone.step("click:gameMenuItem_iv_download#1");
        waitFor(() -> GameMenuManager.getInstance().getOne2OneItems().get(0).layoutType == GameMenuFragment.MenuType.SINGLE_BUTTON);
        phone.step("wait:600");
        tapGame(1); // a round of 100 points, won: the welcome rounds bet 170
        waitFor(() -> phone.top() instanceof GameActivity && member.records.size() == 4);
        phone.step("back");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        phone.step("wait:600");
        if (phone.dialog() != null) {
            phone.step("back"); // the offer the lobby shows after a game
        }
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> texts().contains("VIP"));
        phone.step("click:VIP");
        waitFor(() -> texts().contains("270 / 20000")); // the points bet
        waitFor(() -> texts().contains("0 / 2000")); // bought: nothing, whatever the round won
        phone.step("wait:600");
        phone.step("click:member_vip_iv_upgradeInfo");
        waitFor(() -> texts().contains("The spin track counts the points you play: ten times the next level's stored points."));
    }
}
