package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sgt.o8app.ui.settings.ChatBackgroundActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatBackgroundPictureTest extends StartJob {
    @Test
    public void aPicturePickedBecomesTheChatBackgroundAndACancelledOneChangesNothing() throws Exception {
        reachLobby();
        for (String step : ("click:newGameMenu_btn_settings;wait:600;click:fragment_settings_ll_chat_option;wait:600;"
                + "click:option_btn_textbg;wait:600;click:chatBg_btn_album;wait:600;picture:640x480;wait:600;click:capture_btn_finish").split(";")) {
            phone.step(step);
        }
        assertEquals("Settings updated.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        for (String step : "wait:600;click:chatBg_btn_album;wait:600;cancel".split(";")) {
            phone.step(step);
        }
        assertEquals(ChatBackgroundActivity.class, phone.top().getClass());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
