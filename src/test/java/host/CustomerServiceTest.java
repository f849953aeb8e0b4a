/*
 * Drives a customer-service exchange from the lobby's chat tab to the website's inbox. A
 * customer-service peer is added to the other phones and a phone number is bound to the member,
 * then the test enters the service chat and fills in its form. It checks that the newest inbox
 * entry carries the typed message and the bound number. The first send uses an address without
 * "@", so the form's email check must stop it before the valid address goes through.
 */
package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.chat.ChatActivity;
import sgt.o8app.ui.chat.CsFillInTheFormViewActivity;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest extends StartJob {
    @Test
    public void customerServicesMessageIsAnsweredThroughItsForm() throws Exception {
        // Set before reachLobby so that the member info, and later the form, already hold this
        // number.
        member.phone = "0912000111";
        others.add(OtherPhone.customerService(phone.website, phone.chat));
        reachLobby();
        phone.step("click:newGameMenu_iv_headIcon"); // the member's page: its member info holds the bound phone
        waitFor(() -> texts().contains("Change nickname"));
        phone.step("wait:1000");
        phone.step("back");
        waitFor(() -> phone.dialog() != null); // the lobby's top-up offer on the return
        phone.step("back");
        phone.step("wait:600");
        phone.step("click:toolBarItem_iv_icon#4");
        waitFor(() -> phone.dialog() == null && texts().contains("hello im10001, Customer service here"));
        phone.step("click:chatMsg_iv_iconLeft");
        waitFor(() -> phone.top() instanceof ChatActivity && texts().contains("How can we help you?"));
        phone.step("click:chat_btn_csForm");
        waitFor(() -> texts().contains("0912000111")); // the form starts with the bound phone
        phone.step("type:cs_from_et_mail=erin.example.com");
        phone.step("type:cs_from_et_message=Where is my gift?");
        phone.step("click:cs_from_btn_send");
        // An address without "@" must be refused with this message, and the form must stay open
        // for a corrected retry.
        waitFor(() -> texts().contains("The email address is not valid."));
        phone.step("type:cs_from_et_mail=erin@example.com");
        phone.step("click:cs_from_btn_send");
        // A valid address opens a view of the filled form; only that view's own send button
        // submits it.
        waitFor(() -> phone.top() instanceof CsFillInTheFormViewActivity);
        phone.step("wait:600");
        phone.step("click:cs_fromview_btn_send");
        waitFor(() -> phone.top() instanceof ChatActivity);
        // Reading the last entry means earlier inbox entries from the run cannot affect the check.
        assertEquals("Where is my gift?", phone.website.state().inbox.get(phone.website.state().inbox.size() - 1).get("Content"));
        assertEquals("0912000111", phone.website.state().inbox.get(phone.website.state().inbox.size() - 1).get("Phone"));
    }
}
