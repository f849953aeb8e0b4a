package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.game.GameMenuFragment;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;

@RunWith(RobolectricTestRunner.class)
public class GameDownloadTest extends StartJob {
    @Test
    public void aGameDownloadedFromTheLobbysMenuBecomesPlayable() throws Exception {
        reachLobby();
        phone.step("click:outsideMenu1to1");
        phone.step("wait:600");
        phone.step("click:gameMenuItem_iv_download#1");
        waitFor(() -> GameMenuManager.getInstance().getOne2OneItems().get(0).layoutType
                != GameMenuFragment.MenuType.DOWNLOAD_PROGRESS);
        assertEquals(GameMenuFragment.MenuType.SINGLE_BUTTON, GameMenuManager.getInstance().getOne2OneItems().get(0).layoutType);
    }
}
