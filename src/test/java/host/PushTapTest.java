package host;

import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.website.WebsiteState;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.chat.ChatActivity;
import sgt.o8app.xmpp.XmppManager;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class PushTapTest extends StartJob {
    @Test
    public void aTapOnAServerPushOnTheStartScreenIsCountedAndOnAChatPushOpensItsChatWithTheAppRunningAndClosed() throws Exception {
        WebsiteState.Member frank = phone.website.state().register("frank01", "secret2");
        frank.nickname = "Frank";
        WebsiteState.Member gina = phone.website.state().register("gina01", "secret3");
        gina.nickname = "Gina";
        // a server push tapped with the start screen up: the start screen stays, the tap is counted
        phone.launch();
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        phone.step("push:title=Weekend bonus&message=Triple points tonight&msgid=90");
        phone.step("notification");
        waitFor(() -> phone.website.state().inbox.stream()
                .anyMatch(form -> "90".equals(form.get("PushID")) && "1".equals(form.get("IsClick"))));
        logIn("erin001", "secret1");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        closeStartUpDialogs();
        // a user must open the options once: only their reading of the member's push setting lets chat pushes show
        phone.step("click:newGameMenu_btn_settings");
        phone.step("wait:600");
        phone.step("click:fragment_settings_ll_chat_option");
        phone.step("wait:1500");
        phone.step("back");
        phone.step("wait:600");
        phone.step("back");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        String domain = "@" + ModelHelper.getChatDomain(), to = ModelHelper.getSelfJid();
        // the app running: the tap opens the push's chat, even where the new lobby's chat connection comes before its chat page listens
        android.app.Application.ActivityLifecycleCallbacks slowPage = new android.app.Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostResumed(android.app.Activity a) { // the lobby's page is laid out only after the connection
                for (int i = 0; i < 200 && a instanceof NewMainActivity && !XmppManager.getInstance().isConnected(); i++) java.util.concurrent.locks.LockSupport.parkNanos(50_000_000); }
            @Override public void onActivityCreated(android.app.Activity a, android.os.Bundle b) {}
            @Override public void onActivityStarted(android.app.Activity a) {}
            @Override public void onActivityResumed(android.app.Activity a) {}
            @Override public void onActivityPaused(android.app.Activity a) {}
            @Override public void onActivityStopped(android.app.Activity a) {}
            @Override public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) {}
            @Override public void onActivityDestroyed(android.app.Activity a) {}
        };
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(slowPage);
        phone.step("push:title=Frank&message=are you there?&msgid=91&from_jid=" + frank.imAccount + domain + "&to_jid=" + to);
        phone.step("notification");
        waitFor(() -> phone.top() instanceof ChatActivity && texts().contains("Frank"));
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(slowPage);
        phone.step("back");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        // the push's log-in opened the new lobby on its channel tab: its bag shows the member's points
        phone.step("click:toolBarItem_iv_icon#2");
        waitFor(() -> texts().contains("New rewards"));
        phone.step("click:egg_btn_ok");
        waitFor(() -> texts().contains(String.format(Locale.getDefault(), "%.2f", member.points)));
        phone.step("click:toolBarItem_iv_icon#4");
        // a push for another account opens no chat: the lobby stays
        phone.step("push:title=Frank&message=not for you&msgid=92&from_jid=" + frank.imAccount + domain + "&to_jid=im99999" + domain);
        phone.step("notification");
        waitFor(() -> phone.top() instanceof NewMainActivity && texts().contains("Channel"));
        phone.step("wait:3000");
        assertTrue(phone.top() instanceof NewMainActivity);
        // the app closed: the push starts its messaging service, the tap starts the app and opens the push's chat
        phone.step("endprocess");
        phone.step("push:title=Gina&message=rematch?&msgid=93&from_jid=" + gina.imAccount + domain + "&to_jid=" + to);
        phone.step("notification");
        waitFor(() -> phone.top() instanceof ChatActivity && texts().contains("Gina"));
        assertTrue(phone.website.state().inbox.toString(), phone.website.state().inbox.stream()
                .anyMatch(form -> "93".equals(form.get("PushID")) && "1".equals(form.get("IsClick"))));
    }
}
