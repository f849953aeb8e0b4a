/*
 * Gets a new password by e-mail after an unknown phone number is refused first. The member's own
 * number and account then send the password to the stored address. The test checks that the
 * account and nickname choices both show before either is picked. It also checks that the flow
 * ends on the login screen and that the website now marks the member as having to change the
 * password.
 */
package host;

import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.sgt.apk.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.PreloadActivity;
import sgt.o8app.ui.login.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class RetrievePasswordTest extends StartJob {
    @Test
    public void aNewPasswordGoesToTheMembersEmail() throws Exception {
        // Set on the website's record before launch, so the number and e-mail typed later match
        // this member.
        member.phone = "0912345678";
        member.email = "erin@example.com";
        phone.launch();
        waitFor(() -> phone.top() instanceof PreloadActivity && phone.dialog() == null);
        phone.step("click:btnAccountLogin");
        phone.step("click:newLogin_tv_retrievePassword");
        phone.step("type:retrievePassword_et_phoneNumber=0900000000");
        phone.step("click:retrievePassword_btn_retrievePassword");
        waitFor(() -> texts().contains("No member matches these details"));
        phone.step("click:dialog_btn_single");
        phone.step("click:retrievePassword_btn_chooseReclaimPasswordWay");
        phone.step("click:By e-mail");
        phone.step("type:retrievePassword_et_phoneNumber=0912345678");
        // a shared phone: account or nickname, each shown with its word before either is chosen
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Account", "Nickname"))
                && ((ImageView) phone.top().findViewById(R.id.retrievePassword_iv_inputNickName)).getDrawable() != null);
        // Picks the account over the nickname before typing it.
        phone.step("click:retrievePassword_ll_inputAccountLayout");
        phone.step("type:retrievePassword_et_account=erin001");
        phone.step("click:retrievePassword_btn_retrievePassword");
        waitFor(() -> texts().contains("A new password was sent to erin@example.com"));
        phone.step("click:dialog_btn_single");
        waitFor(() -> phone.top() instanceof LoginActivity);
        assertTrue(member.mustChangePassword);
    }
}
