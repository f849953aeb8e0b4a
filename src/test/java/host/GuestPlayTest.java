/*
 * Plays a guest from the start screen through binding a phone number and choosing account details,
 * then reads the website's stored member. A wrong input comes first each time (a made-up code, an
 * account already taken), and its dialog is dismissed before the right one, so both the refusal
 * and the retry run.
 */
package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.website.WebsiteState;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.login.ProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class GuestPlayTest extends StartJob {
    @Test
    public void aGuestBindsAPhoneAndLinksAnAccountOfItsOwn() throws Exception {
        phone.launch();
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        phone.step("click:btnGuestLogin");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        closeStartUpDialogs();
        phone.step("click:newGameMenu_iv_headIcon");
        phone.step("wait:1500");
        phone.step("click:member_data_account_bind_btn");
        phone.step("click:dialog_btn_right");
        phone.step("type:register_et_phoneNumber=0912345678");
        phone.step("click:register_btn_submit");
        phone.step("click:dialog_btn_right");
        // The code is typed only once the website holds one for this number and the sending dialog
        // is gone; the six zeros are expected to be refused.
        waitFor(() -> phone.website.state().phoneCodes.containsKey("0912345678") && phone.dialog() == null);
        phone.step("type:register_et_authenticateCode=000000");
        phone.step("click:topbar_btn_next");
        waitFor(() -> texts().contains("The verification code is wrong."));
        phone.step("click:dialog_btn_single");
        // The sms step names the number whose code the website stored under that key in
        // phoneCodes.
        phone.step("sms:register_et_authenticateCode=0912345678");
        phone.step("click:topbar_btn_next");
        waitFor(() -> phone.top() instanceof ProfileActivity);
        phone.step("type:profile_et_account=erin001");
        phone.step("type:profile_et_password=guest2024");
        phone.step("type:profile_et_checkPassword=guest2024");
        phone.step("click:topbar_btn_next");
        waitFor(() -> texts().contains("The account is already taken"));
        phone.step("click:dialog_btn_single");
        // Only the account field is retyped; both password fields keep guest2024 from the refused
        // try.
        phone.step("type:profile_et_account=gina07");
        phone.step("click:topbar_btn_next");
        // The guest had already reached the lobby, so the wait also needs the website's logged-in
        // member to be gina07.
        waitFor(() -> phone.top() instanceof NewMainActivity && phone.website.state().loggedInMember() != null
                && "gina07".equals(phone.website.state().loggedInMember().account));
        WebsiteState.Member gina = phone.website.state().find("gina07");
        assertEquals("0912345678", gina.phone);
        assertEquals("guest2024", gina.password);
    }
}
