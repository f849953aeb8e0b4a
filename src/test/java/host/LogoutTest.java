package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.more.laozi.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.PreloadActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends StartJob {
    @Test
    public void loggingOutReturnsToTheStartScreenAndTheNextStartAsksForLogIn() throws Exception {
        reachLobby();
        phone.step("click:newGameMenu_btn_settings");
        phone.step("wait:600");
        phone.step("click:fragment_settings_ll_logout");
        phone.step("wait:600");
        phone.step("click:swipeBox_btn_01");
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.website.state().loggedInMember() == null);
        assertEquals("", ModelHelper.getString(GlobalModel.GameFields.TOKEN));

        MyApp.setCurrentPageTag("");
        phone.launch();
        phone.step("wait:500");
        assertTrue(phone.top() instanceof PreloadActivity);
        assertNull(phone.website.state().loggedInMember());
    }
}
