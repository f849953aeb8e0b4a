package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.settings.ChangePasswordActivity;

@RunWith(RobolectricTestRunner.class)
public class MemberPasswordTest extends StartJob {
    @Test
    public void aWrongOldPasswordIsRefusedAndTheRightOneChangesIt() throws Exception {
        reachLobby();
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> texts().contains("erin001"));
        phone.step("wait:600");
        phone.step("click:member_data_account_btn_psd");
        waitFor(() -> phone.top() instanceof ChangePasswordActivity);
        phone.step("type:change_psd_et_old_psd=wrongpw1");
        phone.step("type:change_psd_et_new_psd=newpass88");
        phone.step("type:change_psd_et_new_psd_again=newpass88");
        phone.step("click:change_psd_btn_commit");
        waitFor(() -> texts().contains("The old password is wrong"));
        phone.step("click:dialog_btn_single");
        phone.step("type:change_psd_et_old_psd=secret1");
        phone.step("click:change_psd_btn_commit");
        waitFor(() -> texts().contains("Password changed."));
        assertEquals("newpass88", member.password);
    }
}
