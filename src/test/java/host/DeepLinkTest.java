package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.game.GameMenuFragment;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends StartJob {
    static final String TABLE_LINK = "link:com.sgt.apk://game?params=joinTableGame&gameid=1&groupid=1&shareLinkParamsString=table7";

    @Test
    public void aTableLinkStartsTheAppAndThenJoinsTheGame() throws Exception {
        phone.step(TABLE_LINK);
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        logIn("erin001", "secret1");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        closeStartUpDialogs();
        waitFor(() -> GameMenuManager.getInstance().getOne2OneItems().get(0).layoutType == GameMenuFragment.MenuType.SINGLE_BUTTON);
        phone.step(TABLE_LINK); // the lobby is up: the link joins the table (the menu's own point rule answers)
        waitFor(() -> texts().contains("One-to-one games need at least 1000 points."));
    }
}
