package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.GameMenuFragment;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends StartJob {
    static final String TABLE_LINK = "link:com.sgt.apk://game?params=joinTableGame&gameid=3&groupid=2&shareLinkParamsString=table7";

    @Test
    public void aTableLinkStartsTheAppAndFetchesItsGameThenALinkToTheRunningLobbyJoinsIt() throws Exception {
        phone.step(TABLE_LINK);
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        logIn("erin001", "secret1");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        closeStartUpDialogs();
        // the game menu took the link up: the linked game's module is fetched
        waitFor(() -> GameMenuManager.getInstance().getItem(3, 2).layoutType == GameMenuFragment.MenuType.SINGLE_BUTTON);
        phone.step("link:com.sgt.apk://game?params=joinTableGame&gameid=abc"); // a link with no game's number: the lobby stays up
        waitFor(() -> phone.top() instanceof NewMainActivity);
        phone.step(TABLE_LINK); // the lobby is up: the link comes to the running lobby, which joins the game
        waitFor(() -> phone.top() instanceof GameActivity);
    }
}
