/*
 * From settings, opens the chat options and backs out, then opens logout and cancels it. It then
 * reads the events recorded by the FirebaseAnalytics instance. After filtering to these names, the
 * list must be exactly settings_option and then event_label_logout_cancel, in that order.
 */
package host;

import static org.junit.Assert.assertEquals;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends StartJob {
    @Test
    public void theOptionsAndALogoutLeftUndoneAreRecorded() throws Exception {
        reachLobby();
        for (String step : ("click:newGameMenu_btn_settings;wait:600;click:fragment_settings_ll_chat_option;wait:600;back;wait:600;"
                + "click:fragment_settings_ll_logout;wait:600;click:swipeBox_btn_cancel;wait:600").split(";")) {
            phone.step(step);
        }
        // Each entry's first is its event name; filtering drops every other event so only these
        // two kinds are compared.
        List<String> names = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).loggedEvents.stream()
                .map(e -> e.first).filter(n -> n.equals("settings_option") || n.startsWith("event_label_logout")).toList();
        assertEquals(List.of("settings_option", "event_label_logout_cancel"), names);
    }
}
