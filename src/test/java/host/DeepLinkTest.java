package host;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.common.ShareLinkHelper;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends StartJob {
    static final String TABLE_LINK = "link:com.sgt.apk://game?params=joinTableGame&gameid=1&groupid=1&shareLinkParamsString=table7";

    @Test
    public void aTableLinkStartsTheAppAndTheGameMenuTakesItUp() throws Exception {
        phone.step(TABLE_LINK);
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        logIn("erin001", "secret1");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        closeStartUpDialogs();
        assertFalse(ShareLinkHelper.INSTANCE.getData().isPending()); // the game menu took the link up
        phone.step(TABLE_LINK); // the lobby is up: the link comes to the running lobby
        waitFor(() -> phone.top() instanceof NewMainActivity && !ShareLinkHelper.INSTANCE.getData().isPending());
    }
}
