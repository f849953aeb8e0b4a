package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.login.ProfileActivity;
import sgt.o8app.ui.login.RosterImportActivity;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends StartJob {
    @Test
    public void aNewMemberRegistersWithAPhoneAndReachesTheLobby() throws Exception {
        phone.launch();
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        phone.step("click:btnRegister");
        phone.step("type:register_et_phoneNumber=0987654321");
        phone.step("click:register_btn_submit");
        phone.step("click:dialog_btn_right");
        waitFor(() -> phone.website.state().phoneCodes.containsKey("0987654321") && phone.dialog() == null);
        phone.step("sms:register_et_authenticateCode=0987654321");
        phone.step("click:topbar_btn_next");
        waitFor(() -> phone.top() instanceof ProfileActivity);
        phone.step("type:profile_et_account=newbie01");
        phone.step("type:profile_et_password=abc");
        waitFor(() -> texts().contains("The password is too short."));
        phone.step("type:profile_et_password=play2024x");
        phone.step("type:profile_et_checkPassword=play2024x");
        phone.step("click:topbar_btn_next");
        waitFor(() -> phone.top() instanceof RosterImportActivity);
        phone.step("click:Import from contacts");
        phone.step("click:rosterImport_btn_submit");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        assertEquals("0987654321", phone.website.state().find("newbie01").phone);
    }
}
