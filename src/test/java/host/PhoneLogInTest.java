/*
 * Drives the app's phone-number log-in where two members share one number and the first must
 * change her password. A wrong code is rejected, then the phone's texted code lists both accounts,
 * and choosing the second logs Fay in. After logging out, a password log-in for the first member
 * opens the forced change, which another texted code confirms.
 */
package host;

import static org.junit.Assert.assertEquals;

import com.sgt.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.website.WebsiteState;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.login.ForceChangePasswordActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class PhoneLogInTest extends StartJob {
    @Test
    public void theSmsCodeListsThePhonesAccountsAndOneLogsInThenTheOtherChangesHerPasswordByTheNextCode() throws Exception {
        member.phone = "0912345678";
        // Set before launch, so the later password log-in opens the forced change screen instead
        // of the lobby.
        member.mustChangePassword = true;
        WebsiteState.Member fay = phone.other("fay002", "secret2", "Fay", 0);
        // Giving Fay the same number makes the code's answer list two accounts, which the wait
        // below checks by both names.
        fay.phone = member.phone;
        phone.launch();
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        phone.step("click:btnPhoneLogin");
        phone.step("type:register_et_phoneNumber=0912345678");
        phone.step("click:register_btn_submit");
        phone.step("click:dialog_btn_right");
        waitFor(() -> texts().contains("The code was sent by SMS"));
        phone.step("click:dialog_btn_single");
        phone.step("type:register_et_authenticateCode=000000");
        phone.step("click:topbar_btn_next");
        // The code 000000 is expected to fail, so its dialog must be closed before the real code
        // goes in.
        waitFor(() -> texts().contains("The code is wrong"));
        phone.step("click:dialog_btn_single");
        phone.step("sms:register_et_authenticateCode=0912345678");
        phone.step("click:topbar_btn_next");
        waitFor(() -> texts().contains("Erin") && texts().contains("Fay"));
        // The #2 picks the second account in the list, and the assertion below holds only if that
        // account is Fay.
        phone.step("click:login_btn#2");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        assertEquals(fay.id, ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
        closeStartUpDialogs();
        logOut();
        logIn("erin001", "secret1"); // her forced change texts a new code to the phone they share: the log-in's code is used
        waitFor(() -> phone.top() instanceof ForceChangePasswordActivity);
        phone.step("type:forceChangePassword_et_newPassword=secret9");
        phone.step("type:forceChangePassword_et_checkPassword=secret9");
        phone.step("wait:600");
        phone.step("click:forceChangePassword_btn_submit");
        waitFor(() -> !phone.top().findViewById(R.id.forceChangePassword_et_newPassword).isEnabled()); // sent: the passwords locked, the countdown on
        phone.step("sms:forceChangePassword_et_smsCheck=0912345678");
        phone.step("wait:600"); // the app's click guard
        phone.step("click:topbar_btn_next");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        // Checked on the website's member record, so the new password must have reached the host's
        // state, not only the screen.
        assertEquals("secret9", member.password);
    }
}
