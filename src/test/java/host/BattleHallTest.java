package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.game.BattleNewHallActivity;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameMenuFragment;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;

@RunWith(RobolectricTestRunner.class)
public class BattleHallTest extends StartJob {
    @Test
    public void theMahjongHallsRoomIsJoinedFromTheMenuAndAgainOnTheNextStartWhenLeavingItFailed() throws Exception {
        reachLobby();
        phone.step("click:outsideMenu1to1");
        phone.step("wait:600");
        filterGames("Battle");
        // the menu has checked the modules: the hall's cell offers its download (a slow start still shows it loading)
        waitFor(() -> GameMenuManager.getInstance().getItem(1013, 4).layoutType == GameMenuFragment.MenuType.DOWNLOAD_BUTTON);
        phone.step("wait:600");
        phone.step("click:gameMenuItem_iv_download#1"); // the hall's game module first
        waitFor(() -> GameMenuManager.getInstance().getItem(1013, 4).layoutType == GameMenuFragment.MenuType.SINGLE_BUTTON);
        phone.step("wait:600");
        tapGame(1013);
        waitFor(() -> phone.top() instanceof BattleNewHallActivity && texts().contains("Think time: 15 s")
                && texts().contains("Minimum points: 100"));
        assertEquals(1, shown("new_battle_hall_item_iv_background"));
        BattleNewHallActivity hall = BattleNewHallActivity.getInstance();
        int rounds = member.records.size();
        phone.step("click:new_battle_hall_item_iv_background#1");
        waitFor(() -> phone.top() instanceof GameActivity && member.records.size() == rounds + 1);
        assertEquals(1013, member.records.get(rounds).gameId);
        // the network drops as the member leaves the table: the game server keeps the seat
        phone.step("offline");
        phone.step("back");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        phone.step("online");
        assertEquals(1013, member.roomGameId);
        // the next start takes the member back to the room through the hall
        phone.step("endprocess");
        phone.step("launch");
        waitFor(() -> phone.top() instanceof GameActivity && member.records.size() == rounds + 2);
        assertNotSame(hall, BattleNewHallActivity.getInstance());
        phone.step("back");
        waitFor(() -> phone.top() instanceof NewMainActivity && member.roomGameId == 0);
    }
}
