package host;

import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.website.WebsiteState;
import sgt.o8app.ui.chat.ChatActivity;
import sgt.o8app.xmpp.XmppManager;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class PushTapTest extends StartJob {
    @Test
    public void aTapOnAChatPushOpensItsChatAndIsCounted() throws Exception {
        WebsiteState.Member frank = phone.website.state().register("frank01", "secret2");
        frank.nickname = "Frank";
        reachLobby();
        phone.step("click:newGameMenu_btn_settings"); // the options read the member's push setting
        phone.step("wait:600");
        phone.step("click:fragment_settings_ll_chat_option");
        phone.step("wait:1500");
        String from = frank.imAccount + "@" + ModelHelper.getChatDomain(), to = ModelHelper.getSelfJid();
        XmppManager.getInstance().disconnect(); // the app's process ends in the background, its chat connection with it
        phone.step("wait:300");
        endProcess();
        phone.step("push:title=Frank&message=are you there?&msgid=92&from_jid=" + from + "&to_jid=" + to);
        phone.step("notification");
        // the lobby opens on its chat, which opens the push's chat when the chat connection comes up
        waitFor(() -> phone.top() instanceof ChatActivity && texts().contains("Frank"));
        assertTrue(phone.website.state().inbox.toString(), phone.website.state().inbox.toString().contains("IsClick=1"));
    }
}
