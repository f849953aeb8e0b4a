package host;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.sgt.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.chat.ChatActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatBackgroundPictureTest extends StartJob {
    @Test
    public void aPicturePickedShowsBehindTheChannelAndTheChatAndACancelledOneChangesNothing() throws Exception {
        member.phone = "0912000111";
        other("pal02", "Pally");
        reachLobby();
        pickBackground("click:chatBg_btn_camera;wait:600;picture:480x800;wait:600;click:capture_btn_finish");
        phone.step("click:toolBarItem_iv_icon#4");
        waitFor(() -> texts().contains("Pally"));
        assertBackground(R.id.realTime_rl_content, 480, 800);

        phone.step("click:toolBarItem_iv_icon#3");
        pickBackground("click:chatBg_btn_album;wait:600;picture:640x480;wait:600;click:capture_btn_finish;wait:600;"
                + "click:chatBg_btn_album;wait:600;cancel"); // the user backs out of the album: the picture stays
        phone.step("click:toolBarItem_iv_icon#4");
        waitFor(() -> texts().contains("Pally"));
        assertBackground(R.id.realTime_rl_content, 640, 480);
        phone.step("click:chatMsg_iv_iconLeft");
        phone.step("wait:600");
        phone.step("click:memberInfoDialog_iv_leftImage");
        waitFor(() -> phone.top() instanceof ChatActivity);
        assertBackground(R.id.chat_rl_content, 640, 480);
        // the picture stays after the app's process ends (the next start logs in with the token) and after a new log-in
        phone.step("endprocess");
        phone.step("launch");
        assertChannelBackground(640, 480);
        phone.step("click:toolBarItem_iv_icon#3");
        logOut();
        logIn("erin001", "secret1");
        assertChannelBackground(640, 480);
    }

    /** In the lobby again past its bulletin page (the VIP card was seen at the first log-in), the channel's background. */
    private void assertChannelBackground(int width, int height) throws Exception {
        waitFor(() -> phone.top() instanceof NewMainActivity && phone.dialog() != null);
        phone.step("back");
        phone.step("wait:600");
        phone.step("click:toolBarItem_iv_icon#4");
        waitFor(() -> texts().contains("Pally"));
        assertBackground(R.id.realTime_rl_content, width, height);
    }

    /** Settings, the chat options, their background entry, the steps; then back to the lobby (past the offer it shows on return). */
    private void pickBackground(String steps) throws Exception {
        for (String step : ("wait:600;click:newGameMenu_btn_settings;wait:600;click:fragment_settings_ll_chat_option;wait:600;"
                + "click:option_btn_textbg;wait:600;" + steps + ";wait:600;back;wait:600;back;wait:600;back;wait:600;back;wait:600").split(";")) {
            phone.step(step);
        }
    }

    /** The view behind the chat's rows shows the picture taken, at its size. */
    private void assertBackground(int id, int width, int height) {
        Bitmap shown = ((BitmapDrawable) phone.top().findViewById(id).getBackground()).getBitmap();
        assertEquals(width + "x" + height, shown.getWidth() + "x" + shown.getHeight());
    }
}
