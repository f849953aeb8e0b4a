/*
 * Changes the member's password from the member page, first with a wrong old password and then the
 * right one. It then edits the player data form, first with a malformed email. Each refusal shows
 * as a dialog or as the field's hint, and the website's stored member is read afterwards to check
 * what was saved.
 */
package host;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.sgt.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sgt.o8app.ui.member.MemberPortfolioActivity;
import sgt.o8app.ui.settings.ChangePasswordActivity;

@RunWith(RobolectricTestRunner.class)
public class MemberPasswordTest extends StartJob {
    @Test
    public void aWrongOldPasswordIsRefusedTheRightOneChangesItAndThePlayerDataIsSaved() throws Exception {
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
        // Only the old password is retyped; both new-password fields keep newpass88 from the
        // refused try.
        phone.step("type:change_psd_et_old_psd=secret1");
        phone.step("click:change_psd_btn_commit");
        waitFor(() -> texts().contains("Password changed."));
        assertEquals("newpass88", member.password);

        phone.step("click:dialog_btn_single");
        waitFor(() -> phone.top() instanceof MemberPortfolioActivity);
        phone.step("click:Player data");
        phone.step("type:member_data_info_tv_email=erin@@mail");
        phone.step("type:member_data_info_tv_name=Erin Wu");
        phone.step("type:member_data_info_tv_phone=0912345678");
        phone.step("wait:600");
        phone.step("click:member_data_info_btn_modify");
        // The malformed email is refused in place: the field's hint, not a dialog, carries the
        // message.
        waitFor(() -> "Enter a valid email address".equals(String.valueOf(
                ((TextView) phone.top().findViewById(R.id.member_data_info_tv_email)).getHint())));
        phone.step("type:member_data_info_tv_email=erin.wu@mail.example");
        phone.step("wait:600");
        phone.step("click:member_data_info_btn_modify");
        waitFor(() -> "Saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("erin.wu@mail.example", member.email);
        // The typed name lands in details[0] and the phone in details[2]; the nickname reads Erin,
        // not the typed Erin Wu, so saving the form does not set it.
        assertEquals("Erin Wu", member.details[0]);
        assertEquals("0912345678", member.details[2]);
        assertEquals("Erin", member.nickname);
    }
}
