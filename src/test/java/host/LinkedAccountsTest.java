/*
 * Opens the member page's linked-accounts screen and registers a second account there, first with
 * mismatched passwords and then matching ones. The website's member group is checked at the end.
 */
package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkedAccountsTest extends StartJob {
    @Test
    public void aMemberWithABoundPhoneRegistersALinkedAccount() throws Exception {
        // Set before reachLobby, so the logged-in member already has a phone.
        member.phone = "0912000111";
        reachLobby();
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> texts().contains("Linked accounts"));
        phone.step("wait:600");
        phone.step("click:Linked accounts");
        waitFor(() -> phone.dialog() == null && texts().contains("Accounts of Lv. 500 and above can link up to 3 accounts."));
        phone.step("click:ivBindNewAccount");
        phone.step("type:accountInput=erin002");
        phone.step("type:passwordInput=secret22");
        phone.step("type:confirmPasswordInput=secret23");
        phone.step("click:agreeButton");
        phone.step("click:submitButton"); // the passwords differ: nothing is sent
        // Only the confirm field is retyped; the account, the password and the agreement tick stay
        // as entered, and agreeButton is not clicked again.
        phone.step("type:confirmPasswordInput=secret22");
        phone.step("wait:600");
        phone.step("click:submitButton");
        waitFor(() -> texts().contains("\u65b0\u589e\u7d81\u5b9a\u5e33\u865f\u6210\u529f")); // linked
        phone.step("click:dialog_btn_single");
        waitFor(() -> texts().contains("\u5e33\u865f: erin002")); // the linked account's row
        // The new account is the first entry of the member's group.
        assertEquals("erin002", member.group.get(0).account);
    }
}
