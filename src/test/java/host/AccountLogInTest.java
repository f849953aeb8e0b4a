/*
 * Logs in from a fresh launch in three tries. A too-short password leaves submit disabled, and a
 * wrong one brings an error dialog. The right one opens NewMainActivity, which shows the points,
 * and the head icon then opens the profile showing the nickname.
 */
package host;

import static org.junit.Assert.assertFalse;

import com.sgt.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountLogInTest extends StartJob {
    @Test
    public void shortAndWrongInputIsRefusedThenTheLogInOpensTheLobbyWithTheMembersNicknameAndPoints() throws Exception {
        phone.launch();
        waitFor(() -> phone.dialog() == null);
        logIn("erin001", "12345");
        // With the five-character password "12345" the submit button must be disabled.
        assertFalse(phone.top().findViewById(R.id.newLogin_btn_submit).isEnabled());

        phone.step("type:newLogin_edit_password=wrong-pass");
        phone.step("click:newLogin_btn_submit");
        waitFor(() -> texts().contains("Wrong account or password"));

        // The error dialog is closed before the password is typed again.
        phone.step("click:btnDialogSingle");
        phone.step("type:newLogin_edit_password=secret1");
        phone.step("click:newLogin_btn_submit");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        closeStartUpDialogs();
        // Points appear grouped with two decimals, as 1,234.50.
        waitFor(() -> texts().contains("1,234.50"));
        // the lobby's head icon opens the member's profile, which shows the nickname
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> texts().contains("Erin"));
    }
}
