/*
 * Drives the LINE sign-in twice: first with a user id no member is joined to, which ends on the
 * start screen with a refusal. Then it uses the id set as the member's externalId, which reaches
 * the lobby as that member.
 */
package host;

import static org.junit.Assert.assertEquals;

import line.LineLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.PreloadActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class LineLogInTest extends StartJob {
    @Test
    public void aLineUserWithoutAnAccountIsRefusedAndOneJoinedToAnAccountReachesTheLobbyUnderItsAccount() throws Exception {
        anotherMemberLogsInAndOut();
        LineLoginActivity.signIn("U-stranger");
        phone.step("click:btnLineLogin");
        phone.step("click:Allow");
        waitFor(() -> phone.top() instanceof PreloadActivity && texts().contains("No account is joined to this sign-in"));
        phone.step("click:dialog_btn_single");

        // The externalId joins the provider name and the id that signIn hands the app.
        member.externalId = "Line:U-erin";
        LineLoginActivity.signIn("U-erin");
        // 600 ms lets the app's click guard pass after the dialog's tap.
        phone.step("wait:600");
        phone.step("click:btnLineLogin");
        phone.step("click:Allow");
        waitFor(() -> phone.top() instanceof NewMainActivity);
        assertEquals(member.id, ModelHelper.getInt(GlobalModel.MemberFields.MEMBER_ID));
        closeStartUpDialogs();
        memberPageNamesErinNotTheOneBefore();
    }
}
