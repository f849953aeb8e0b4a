package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;

@RunWith(RobolectricTestRunner.class)
public class ReserveSeatReminderTest extends StartJob {
    @Test
    public void seatsKeptBeforeTheLogInRaiseTheirReminderOnceTheSwitchIsOnAfterALogInAndATokenLogIn() throws Exception {
        phone.keepSeats(member, "1:1:3:30,2:1:5:45"); // -Dseats: kept by game servers before the member logs in
        reachLobby();
        assertTrue(shadowOf((AlarmManager) phone.top().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        phone.step("click:newGameMenu_btn_settings");
        phone.step("wait:1000");
        phone.step("click:fragment_settings_ll_chat_option");
        phone.step("wait:600");
        phone.step("click:option_btn_reseat_notification");
        phone.step("back");
        phone.step("wait:600");
        phone.step("back");
        waitFor(() -> phone.top() instanceof NewMainActivity && phone.dialog() != null);
        phone.step("back"); // the page the lobby shows on its return
        phone.step("wait:600");
        logOut();
        logIn("erin001", "secret1"); // a new session: the seats come with its first heartbeat
        waitFor(() -> phone.top() instanceof NewMainActivity && phone.dialog() != null);
        phone.step("back"); // the lobby's start-up page
        phone.step("wait:600");
        phone.step("endprocess"); // a token log-in: the app's icon tapped after its process ended, the seats come again
        phone.step("launch");
        waitFor(() -> phone.top() instanceof NewMainActivity && phone.dialog() != null);
        phone.step("back");
        phone.step("wait:600");
        phone.step("endprocess"); // the app closed: the phone raises each seat's reminder, 15 minutes apart
        phone.step("later:45");
        List<Notification> shown = shadowOf((NotificationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(2, shown.size());
        assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Slot"));
        assertTrue(shown.get(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Fishing"));
    }
}
