package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.game.fishLobby.FishKingLobbyActivity;
import sgt.o8app.ui.game.GameWebViewActivity;
import sgt.o8app.ui.game.H5GameWebViewActivity;
import sgt.o8app.ui.game.seriesHall.SeriesHallWebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class WebGamesTest extends StartJob {
    @Test
    public void eachWebGameOpensItsPageFromTheLobbysMenu() throws Exception {
        reachLobby();
        phone.step("click:outsideMenu1to1");
        phone.step("wait:600");
        filterGames("Elec");
        tapGame(6);
        waitFor(() -> phone.top() instanceof H5GameWebViewActivity
                && (phone.website.baseUrl() + "/Html/Games/6/index.html?Version=1").equals(pageUrl()));
        assertEquals(0, shown("evo_backToLobby_btn") + shown("evo_goToBank_mask") + shown("goto_game_btn")); // shown and wired for EVO games (types 22, 23) alone
        pageCalls("Game08ToLobby", "{\"type\":\"Game08ToLobbyLeaveGame\",\"data\":{\"Code\":0}}");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        phone.step("wait:600");
        if (phone.dialog() != null) {
            phone.step("back"); // the page the lobby shows after a web game
            phone.step("wait:600");
        }
        tapGame(7);
        waitFor(() -> phone.top() instanceof GameWebViewActivity
                && (phone.website.baseUrl() + "/Html/Games/7/index.html?Version=1").equals(pageUrl()));
        assertEquals(0, shown("evo_backToLobby_btn") + shown("evo_goToBank_mask"));
        phone.step("back");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        phone.step("wait:600");
        if (phone.dialog() != null) {
            phone.step("back");
            phone.step("wait:600");
        }
        tapGame(9);
        waitFor(() -> phone.top() instanceof SeriesHallWebViewActivity
                && (phone.website.baseUrl() + "/Html/Games/9/index.html?Version=1&GroupID=1&JoinType=0").equals(pageUrl()));
        phone.step("back");
        phone.step("wait:600");
        filterGames("All"); // Fish King, a hall of its own, is under All alone
        tapGame(1272);
        waitFor(() -> phone.top() instanceof FishKingLobbyActivity);
    }
}
