/*
 * Binds the member's phone and gives another member a phone number, then fills the address book
 * with two contacts. The first holds that number with dashes and the second matches no member. It
 * runs the friend sync from the chat options. Exactly one friend must be reported, and the other
 * member's id must appear among the member's friends.
 */
package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.website.WebsiteState;

@RunWith(RobolectricTestRunner.class)
public class ContactsImportTest extends StartJob {
    @Test
    public void theAddressBooksMembersBecomeFriends() throws Exception {
        member.phone = "0912000111";
        WebsiteState.Member pal = phone.other("pal02", "pal12345", "Pally", 500);
        pal.phone = "0911222333";
        // The dashes differ from the stored 0911222333, yet this contact is the one counted.
        phone.contacts.add(new String[] {"Pally", "0911-222-333"});
        // This number belongs to no member, so the count stays at one.
        phone.contacts.add(new String[] {"Bob", "(09)87654321"});
        reachLobby();
        phone.step("click:newGameMenu_btn_settings");
        phone.step("wait:600"); // taps closer together than the app's click guard allows are dropped
        phone.step("click:fragment_settings_ll_chat_option");
        phone.step("wait:600");
        phone.step("click:option_btn_friendOption");
        phone.step("wait:600");
        phone.step("click:synchronous_btn_sumbit"); // asks for READ_CONTACTS: the host grants it as the user
        waitFor(() -> texts().contains("1 friends added"));
        // The website's member record itself now holds the friendship.
        assertTrue(member.friends.containsKey(pal.id));
    }
}
