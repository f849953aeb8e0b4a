/*
 * From the lobby, opens settings and then the About page, long-presses the logo, and waits for
 * GameVersionCheckActivity on top.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.settings.GameVersionCheckActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutLogoTest extends StartJob {
    @Test
    public void aLongPressOnTheAboutPagesLogoOpensTheGameDownloads() throws Exception {
        reachLobby();
        // The 600 ms waits keep taps apart, since the app's click guard drops taps that come too
        // close.
        for (String step : "click:newGameMenu_btn_settings;wait:600;click:fragment_settings_ll_about;wait:600".split(";")) {
            phone.step(step);
        }
        phone.step("longclick:about_iv_logo");
        waitFor(() -> phone.top() instanceof GameVersionCheckActivity);
    }
}
