/*
 * Registers two members one after the other on the same phone and checks each one's member page.
 * The test launches to the start screen and runs register for the first number and account. It
 * then checks the website kept that number against the account, leaves the member page, closes the
 * lobby's offer and logs out through the settings before registering the second. register walks
 * the whole path: phone number, SMS code, profile, roster import, lobby and member page.
 * shownNickname reads from whatever screen is on top, so it only makes sense once register has
 * ended on the member page.
 */
package host;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.sgt.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.login.ProfileActivity;
import sgt.o8app.ui.login.RosterImportActivity;
import sgt.o8app.ui.member.MemberPortfolioActivity;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends StartJob {
    @Test
    public void twoMembersRegisterOnOnePhoneEachWithANicknameOfTheirOwn() throws Exception {
        phone.launch();
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        register("0987654321", "newbie01", "abc");
        // The website's record, found by account, holds the number typed on the first page.
        assertEquals("0987654321", phone.website.state().find("newbie01").phone);
        assertEquals("newbie01", shownNickname());

        // Leaves the member page for the lobby.
        phone.step("back");
        // back in the lobby, its top-up offer opens over it
        waitFor(() -> phone.top() instanceof NewMainActivity && phone.dialog() != null);
        // Closes the offer, then takes the same settings logout steps as StartJob.logOut, ending
        // on the start screen.
        phone.step("back");
        phone.step("wait:600");
        phone.step("click:newGameMenu_btn_settings");
        phone.step("wait:600");
        phone.step("click:fragment_settings_ll_logout");
        phone.step("wait:600");
        phone.step("click:swipeBox_btn_01");
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        register("0987654322", "newbie02", "ab1");
        assertEquals("newbie02", shownNickname());
    }

    /** Registers the account with the phone number (a too short password typed first) and opens its member page. */
    private void register(String number, String account, String shortPassword) throws Exception {
        phone.step("click:btnRegister");
        phone.step("type:register_et_phoneNumber=" + number);
        phone.step("click:register_btn_submit");
        phone.step("click:dialog_btn_right");
        // The sms step can only fill a code the website has issued, so this waits until phoneCodes
        // holds this number and the confirm dialog has closed.
        waitFor(() -> phone.website.state().phoneCodes.containsKey(number) && phone.dialog() == null);
        phone.step("sms:register_et_authenticateCode=" + number);
        phone.step("click:topbar_btn_next");
        waitFor(() -> phone.top() instanceof ProfileActivity);
        phone.step("type:profile_et_account=" + account);
        phone.step("type:profile_et_password=" + shortPassword);
        waitFor(() -> texts().contains("The password is too short."));
        phone.step("type:profile_et_password=play2024x");
        phone.step("type:profile_et_checkPassword=play2024x");
        phone.step("click:topbar_btn_next");
        waitFor(() -> phone.top() instanceof RosterImportActivity);
        phone.step("click:Import from contacts");
        phone.step("click:rosterImport_btn_submit");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        closeStartUpDialogs();
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> phone.top() instanceof MemberPortfolioActivity && texts().contains(account));
    }

    private String shownNickname() {
        return ((TextView) phone.top().findViewById(R.id.member_portfolio_rtv_nickname)).getText().toString();
    }
}
